/*
 * Builds a class loader over a given list of jar URLs and reads named properties resources from
 * those jars only. A missing resource becomes an IOException. The public string constants are the
 * property keys that other code looks up: in the client's properties, in the properties the update
 * server returns, and in the datasource settings.
 */
package tv.tz.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Properties;

/**
 * Чтение properties-файлов из заданных jar-архивов.
 */
public class ResourceReader {

    public static String CLIENT_VERSION = "client.version";
    public static String UPDATE_URL = "app.update.url";

    /**
     * Keys of the update-server properties. buildMajorUrl in UpdateDownloader picks one of the
     * three UPDATE_URL_* keys by operating system.
     */
    public static String SERVER_CLIENT_VERSION = "CLIENT_NEW_VERSION";
    public static String UPDATE_URL_WIN = "UPDATE_URL_WIN";
    public static String UPDATE_URL_MAC = "UPDATE_URL_MAC";
    public static String UPDATE_URL_LINUX = "UPDATE_URL_LINUX";

    public static String DB_DIR = "datasource.data_file";
    public static String DB_DRIVER = "datasource.driverClassName";
    public static String DB_URL = "datasource.url";
    public static String DB_USER = "datasource.username";
    public static String DB_PASSWD = "datasource.password";
    public static String DB_PATCHES_FOLDER = "db.path.folder";

    /**
     * Per-system base addresses for minor-update archives, read by getBaseMinorUpdateUrl in
     * UpdateDownloader.
     */
    public static final String UPDATE_URL_JAR_WIN = "UPDATE_URL_JAR_WIN";
    public static final String UPDATE_URL_JAR_MAC = "UPDATE_URL_JAR_MAC";
    public static final String UPDATE_URL_JAR_LINUX = "UPDATE_URL_JAR_LINUX";

    public static final String NEWS_LINKS = "news.links";
    public static final String BASE_URL = "base.url";
    public static final String PROPERTIES_URL = "properties.url";


    /**
     * Created once in the constructor and reused by every readPropertiesFile call.
     */
    private URLClassLoader updateClassLoader;

    /**
     * Конструктор.
     * В run-time конструирует URLClassLoader, который загружает ресурсы из заданных
     * jar-архивов и не загружает ресурсы из родительских classloader-ов,
     * т.е. из application-classloader из системных classloader-ов и пр.
     * @param jars список jar-архивов
     */
    public ResourceReader(List<URL> jars) {

        // toArray copies the list, so changing the list afterwards does not change where resources
        // are looked up.
        updateClassLoader = new URLClassLoader(jars.toArray(new URL[jars.size()]), null);
    }

    /**
     * Читает properties-файл из заданных jar-архивов.
     * @param filename имя ресурса в jar-архиве
     * @return загруженные свойства
     * @throws IOException если файл не найден или не читается
     */
    public Properties readPropertiesFile(String filename) throws IOException {

        InputStream stream = updateClassLoader.getResourceAsStream(filename);
        try {
            // getResourceAsStream returns null when no jar holds the resource, and that case is
            // reported as an IOException with the file name rather than failing later on the null.
            if (stream == null) {
                throw new IOException("Property file not found: " + filename);
            }
            Properties properties = new Properties();
            properties.load(stream);
            return properties;
        } finally {

            // The null check is needed because finally also runs after the not-found throw, when
            // there is no stream to close.
            if (stream != null) {
                stream.close();
            }
        }
    }
}
