/*
 * start does its setup once per JVM under a lock and returns the same base URL on later calls, so
 * both test classes share one server and one set of files. The other helpers rewrite a single site
 * file or the database row, so each test sets what it needs before checking. Every archive is
 * built in memory by zip from an ordered name-to-bytes map. A client jar is the compiled client
 * classes plus a version.properties that holds the given version.
 */
package tv.tz.boot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import stub.UpdateServer;
import tv.tz.client.news.decode.NewsDecoder;

/**
 * Test fixture: the update-server stand-in on a free port serving target/site, the program's lib
 * folder (target/app/lib) with app.properties pointing at it and the client stand-in at
 * {@link #INSTALLED}, and the client database of the test home.
 */
class UpdateSite {
    static final String INSTALLED = "5.02.001";
    static final File HOME = new File(System.getProperty("user.home"), "futuron");
    static final File SITE = new File(System.getProperty("basedir"), "target/site");
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static String base;
    static Properties appProperties = new Properties();
    private static File clientClasses = new File(System.getProperty("basedir"), "target/stub-client");

    static synchronized String start() throws Exception {
	if (base == null) {
	    // Site files and unpacked lib folders from earlier runs are removed first, so no minor
	    // update starts out installed.
	    BootHelper.deleteFolder(SITE);
	    BootHelper.deleteFolder(new File(HOME, "lib"));
	    // Port 0 lets the OS pick a free port; the URL ends in a slash so paths can be appended.
	    base = "http://127.0.0.1:" + UpdateServer.start(0, SITE).getAddress().getPort() + "/";
	    // news.properties points app.update.url at this site's update.properties and base.url at
	    // the site itself.
	    write("news.properties", "app.update.url=" + base + "update.properties\nbase.url=" + base);

	    // Compiles the client Main against the test class path into clientClasses, whose class
	    // files go into every client jar.
	    ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", clientClasses.getPath(), "-cp", System.getProperty("java.class.path"),
		    System.getProperty("basedir") + "/stubs/client/tv/tz/client/Main.java");
	    appProperties.load(UpdateSite.class.getResourceAsStream("/app.properties"));
	    // news.links carries this run's base URL, encoded with NewsDecoder.encode.
	    appProperties.setProperty("news.links", NewsDecoder.encode(base));
	    Map<String, byte[]> app = clientJarEntries(INSTALLED);
	    StringWriter text = new StringWriter();
	    appProperties.store(text, null);
	    app.put("app.properties", text.toString().getBytes(StandardCharsets.ISO_8859_1));
	    // app.jar goes to lib under the working directory, not under HOME.
	    File lib = new File(System.getProperty("user.dir"), "lib");
	    lib.mkdirs();
	    Files.write(new File(lib, "app.jar").toPath(), zip(app));

	    // System.out is wrapped once: every byte goes to OUT for output() and also to the original
	    // stream, with autoflush on.
	    PrintStream out = System.out;
	    System.setOut(new PrintStream(new OutputStream() {
		@Override
		public void write(int b) {
		    OUT.write(b);
		    out.write(b);
		}
	    }, true));
	}
	return base;
    }

    static void write(String path, String content) throws Exception {
	write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    static void write(String path, byte[] content) throws Exception {
	File file = new File(SITE, path);
	file.getParentFile().mkdirs();
	Files.write(file.toPath(), content);
    }

    /** update.properties with the new version, all update URLs at this site */
    static void update(String newVersion) throws Exception {
	// UPDATE_URL_JAR_LINUX points at the jars folder, where minorZip puts
	// jars/<major>/<minor>.zip.
	write("update.properties", "CLIENT_NEW_VERSION=" + newVersion + "\nUPDATE_URL_LINUX=" + base + "installer\nUPDATE_URL_JAR_LINUX=" + base + "jars");
    }

    /** the zip of a minor update: NN/client.jar */
    static void minorZip(int major, String version) throws Exception {
	// For 5.04.000 the minor part is 04, so the archive is jars/5/04.zip holding 04/client.jar.
	String minor = BootHelper.getVersion(version)[1];
	Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
	// The client jar is itself zipped inside the update zip.
	entries.put(minor + "/client.jar", zip(clientJarEntries(version)));
	write("jars/" + major + "/" + minor + ".zip", zip(entries));
    }

    /** DB_TEXT_VERSION of the client database, or no such row for null */
    static void dbVersion(String version) throws Exception {
	// The JDBC URL joins datasource.url, the home path and datasource.data_file from the bundled
	// app.properties.
	String url = appProperties.getProperty("datasource.url") + HOME + appProperties.getProperty("datasource.data_file");
	try (Connection connection = DriverManager.getConnection(url, "SA", ""); Statement statement = connection.createStatement()) {
	    // Creates the table on first use and empties it, so at most one row is left after each
	    // call.
	    statement.execute("create table if not exists properties (id int, prop_name varchar(64), prop_value varchar(64))");
	    statement.execute("delete from properties");
	    if (version != null) {
		try (PreparedStatement insert = connection.prepareStatement("insert into properties values (1, 'DB_TEXT_VERSION', ?)")) {
		    insert.setString(1, version);
		    insert.execute();
		}
	    }
	}
    }

    static String output() {
	// Everything written to System.out since start, decoded as UTF-8.
	return new String(OUT.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> clientJarEntries(String version) throws Exception {
	Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
	// Takes every file directly in the compiled tv/tz/client folder, including the class of Main's
	// anonymous listener.
	for (File file : new File(clientClasses, "tv/tz/client").listFiles()) {
	    entries.put("tv/tz/client/" + file.getName(), Files.readAllBytes(file.toPath()));
	}
	entries.put("version.properties", ("client.version=" + version).getBytes(StandardCharsets.UTF_8));
	return entries;
    }

    private static byte[] zip(Map<String, byte[]> entries) throws Exception {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	// Closing the ZipOutputStream writes the central directory, so the bytes are taken only after
	// the try block.
	try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
	    for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
		zip.putNextEntry(new ZipEntry(entry.getKey()));
		zip.write(entry.getValue());
	    }
	}
	return bytes.toByteArray();
    }
}
