/*
 * Static helpers for the boot stage: operating-system checks against the os.name property,
 * splitting and zero-padding version numbers, deriving names from update download URLs, and
 * recursive folder deletion.
 */
package tv.tz.boot;

import java.io.File;

public class BootHelper {
    /**
     * Read once when the class loads; the checks below are plain substring tests, case-sensitive
     * except in isLinux.
     */
    private static String osName = System.getProperty("os.name");

    public static boolean isWinXPAdministrator() {
	if(isWin()) {
	    String userName = System.getenv(System.getProperty("user.name"));
	    return !"privileged".equals(userName);
	}
	return false;
    }

    public static boolean isWinXp() {
	return osName.contains("XP");
    }

    public static boolean isWin() {
	return osName.contains("Win");
    }

    public static boolean isMac() {
	return osName.contains("Mac");
    }

    public static boolean isLinux() {
	return osName.toLowerCase().contains("linux");
    }

    public static String[] getVersion(String version) {
	return version.split("\\.");
    }

    public static int[] getLongVersion(String version) {
	String[] versions = getVersion(version);
	// Needs at least three dot-separated numeric parts: "5.3.12" gives {5, 3, 12}, and extra parts
	// are ignored. Fewer parts throw ArrayIndexOutOfBoundsException, and non-digits throw
	// NumberFormatException.
	return new int[] { Integer.parseInt(versions[0]), Integer.parseInt(versions[1]), Integer.parseInt(versions[2]) };
    }

    public static String getMajorVersion(Long[] version) {
	if(version != null && version.length >= 1) {
	    return version[0].toString();
	}
	return null;
    }

    public static String getMinorVersion(Long[] version) {
	if(version != null && version.length >= 2) {
	    return getMinorVersion(version[1]);
	}
	return null;
    }
    
    public static String getMinorVersion(Long version) {
	// Pads to two digits, so 3 becomes "03" and 12 stays "12".
	return String.format("%02d", version);
    }
    
    public static String getBuildVersion(Long[] version) {
	if(version != null && version.length >= 3) {
	    // Build numbers pad to three digits: 7 becomes "007".
	    return String.format("%03d", version[2]);
	}
	return null;
    }

    public static String getUpdateFileName(String downloadUrl) {
	// Keeps the part after the last slash, so ".../updates/5.03.zip" gives "5.03.zip"; with no
	// slash the whole string is returned.
	return downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
    }

    public static String getMinorVersionFromUpdateFile(String fileName) {
	int endIndex = fileName.lastIndexOf(".");
	// Drops everything from the last dot on; a name without a dot makes substring(0, -1) throw.
	return fileName.substring(0, endIndex);
    }
    
    public static void deleteFolder(File folder) {
        // Works depth-first so each directory is empty before its own delete, and delete results
        // are ignored. A plain file gives null here and is simply deleted at the end.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    f.delete();
                }
            }
        }
        folder.delete();
    }

}
