/*
 * Unpacks a zip archive entry by entry into a folder, recreating directories and overwriting files
 * that already exist.
 */
package tv.tz.boot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Распаковка zip-архивов обновления.
 */
public class ZipUtilites {

    /**
     * Распаковать все элементы архива в outputFolder, сохраняя их пути.
     */
    public static void unZipIt(File zip, File outputFolder) throws IOException {
	try (ZipInputStream zipStream = new ZipInputStream(new FileInputStream(zip))) {
	    ZipEntry entry;
	    while ((entry = zipStream.getNextEntry()) != null) {
		File file = new File(outputFolder, entry.getName());
		if (entry.isDirectory()) {
		    file.mkdirs();
		} else {
		    // Parent folders are made first because an archive need not list a directory entry
		    // before its files.
		    file.getParentFile().mkdirs();
		    // Copies only the current entry, since the zip stream reports its end at the entry's
		    // end.
		    Files.copy(zipStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	    }
	}
    }
}
