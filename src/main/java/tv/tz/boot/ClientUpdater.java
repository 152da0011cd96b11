/*
 * Boot launcher that lets only one process run, brings the client up to date and then starts it. A
 * master process checks for updates, builds a class path from the newest jars in the home lib
 * folder followed by the installed lib folder, and runs tv.tz.client.Main from it. The check reads
 * app.properties through a ResourceReader and fetches news properties through the ranked news
 * providers. It follows their update URL to the server's update properties and compares the server
 * version with the built-in major version, the database version and the installed version. The
 * singleton's fields carry that state, so checkForUpdate must run before getNewsProperties or
 * JdbcManager read it.
 */
package tv.tz.boot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import tv.tz.client.news.INewsProvider;
import tv.tz.client.news.PropertyNewsProvider;
import tv.tz.client.news.URLConnectionReader;
import tv.tz.client.news.decode.NewsDecoder;

public class ClientUpdater {
    /**
     * Downloaded updates live under this folder in major and minor subfolders; see
     * getLibFromHomeFolder.
     */
    public static final String HOME_LIB_FOLDER = System.getProperty("user.home") + File.separator + "futuron" + File.separator + "lib";
    private static final String BOOT_LOG_FOLDER = System.getProperty("user.home") + File.separator + "futuron" + File.separator + "logs";
    /**
     * Assigned in the static block: the fixed bundle path on macOS, otherwise lib under the
     * working directory.
     */
    private static String PROGRAMM_LIB_FOLDER;
    private static final String WAIT_FLAG_STRING = "--shouldWait";
    // for further updates we should change major version in this fields
    private static final String BOOT_MAJOR_VERSION = "5";
    /**
     * Server update properties, filled by checkForUpdate and read by initUpdating.
     */
    private static Properties updateProperties;
    /**
     * Eager singleton; the constructor is private and does no work.
     */
    private static ClientUpdater clientUpdater = new ClientUpdater();
    private ResourceReader resourceReader;

    static {
	if (BootHelper.isMac()) {
	    PROGRAMM_LIB_FOLDER = "/Applications/Futuron.app/Contents/MacOS";
	} else {
	    PROGRAMM_LIB_FOLDER = System.getProperty("user.dir") + File.separator + "lib";
	}

    }
    /**
     * Set by initUpdating only when it returns a type other than NONE, then handed to
     * UpdateDownloader.
     */
    private List<String> filesForDownloading;
    private static final Logger log = Logger.getLogger("Bootlogger");
    private Properties appProperties;
    private Version currentVersion;
    private Version clientVersion;
    /**
     * A single default provider; setNewsProviders replaces the list.
     */
    private List<INewsProvider> providers = Arrays.asList(new PropertyNewsProvider());

    public static ClientUpdater getInstance() {
	return clientUpdater;
    }

    public void init(boolean waitFlag, String[] args) throws Exception {
	// Only the process that binds the instance port updates and launches the client. Any other
	// process forwards its first argument, or "*" when there is none, to the running master. A
	// process started with the wait flag that still fails to bind sends nothing and returns.
	boolean masterInstance = InstanceManager.createMasterInstance(waitFlag);
	if (masterInstance) {
	    ClientUpdater.initLogger();
	    log.info("Instance socket was bound successfuly. Initiating update process.");
	    if (waitFlag) {
		log.info("Restart flag is up!");
	    }
	    runStartupUpdate();

	    List<URL> jars = getApplicationLib();

	    // Home-folder jars come before installed ones, so after the parent loader, classes present
	    // in both are taken from the downloaded update. Making it the context loader lets the
	    // client find resources through it.
	    URLClassLoader updateClassLoader = new URLClassLoader(jars.toArray(new URL[jars.size()]), Thread.currentThread().getContextClassLoader());
	    Thread.currentThread().setContextClassLoader(updateClassLoader);

	    Class<?> appMain = updateClassLoader.loadClass("tv.tz.client.Main");
	    Object appInstance = appMain.newInstance();
	    // tv.tz.client.Main must have a public no-argument constructor and implement Runnable; the
	    // client runs on this thread.
	    Runnable runnable = (Runnable) appInstance;
	    runnable.run();
	} else {
	    if (!waitFlag) {
		if (args.length > 0) {
		    InstanceManager.sendInstanceMessage(args[0]);
		} else {
		    InstanceManager.sendInstanceMessage("*");
		}
	    }
	}
    }

    public void runStartupUpdate() {
	// Failures are logged and swallowed so the client still starts on whatever jars are already
	// present.
	try {
	    log.info("PROGRAMM_LIB_FOLDER: " + PROGRAMM_LIB_FOLDER);
	    log.info("HOME_LIB_FOLDER: " + HOME_LIB_FOLDER);
	    ClientUpdatingType updatingType = checkForUpdate();
	    if (ClientUpdatingType.NONE != updatingType) {
		UpdateDownloader updateDownloader = new UpdateDownloader(updatingType, filesForDownloading, currentVersion, clientVersion);
		updateDownloader.executeUpdate(null);
	    }
	} catch (Exception e) {
	    log.warning("Exception on check for update: " + e);
	}
    }

    public ClientUpdatingType checkForUpdate() throws Exception, CheckForUpdateException {
	// The reader must exist before initUpdateProperties, because getNewsProperties reads
	// app.properties through it. appProperties must be set before initUpdating, because
	// JdbcManager takes the database settings from it.
	resourceReader = new ResourceReader(getApplicationLib());
	appProperties = resourceReader.readPropertiesFile("app.properties");
	updateProperties = initUpdateProperties();
	if (updateProperties == null || updateProperties.isEmpty()) {
	    throw new CheckForUpdateException(UpdaterResponseType.TECHNICAL_WORKS);
	}
	return initUpdating();
    }

    public static void main(String[] args) throws Exception {
	boolean waitFlag = false;
	// Stops at the first "--shouldWait", in any position.
	for (int i = 0; i < args.length && !waitFlag; i++)
	    waitFlag = WAIT_FLAG_STRING.equals(args[i]);

	getInstance().init(waitFlag, args);
    }

    public void cancelDownloading() {
	// Ends the whole JVM, including any download in progress.
	System.exit(0);
    }

    public String getClientVersion() {
	try {
	    List<URL> jars = getLibFromHomeFolder();
	    if (jars.isEmpty()) {
		return null;
	    }
	    // A null parent limits the lookup to the home-folder jars, so a version.properties on the
	    // boot class path is not picked up. If none is found the stream is null, load throws, and
	    // the method returns null.
	    try (URLClassLoader updateClassLoader = new URLClassLoader(jars.toArray(new URL[jars.size()]), null);
		    InputStream resource = updateClassLoader.getResourceAsStream("version.properties")) {
		Properties properties = new Properties();
		properties.load(resource);
		return properties.getProperty(ResourceReader.CLIENT_VERSION);
	    }
	} catch (Exception e) {
	    log.warning("Exception reading version properties from home folder: " + e);
	    return null;
	}
    }

    private static void initLogger() {
	try {
	    File parentDir = new File(BOOT_LOG_FOLDER);
	    if (!parentDir.exists()) {
		parentDir.mkdirs();
	    }
	    // Appends to boot.log across runs; if setup fails the error is printed and logging
	    // continues through the default handlers.
	    FileHandler fh = new FileHandler(new File(BOOT_LOG_FOLDER, "boot.log").getAbsolutePath(), true);
	    log.addHandler(fh);
	    SimpleFormatter formatter = new SimpleFormatter();
	    fh.setFormatter(formatter);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private List<URL> getApplicationLib() throws MalformedURLException {
	List<URL> jars = new ArrayList<URL>();
	jars.addAll(getLibFromHomeFolder());
	jars.addAll(getLibFromAppFolder());
	return jars;
    }

    private List<URL> getLibFromHomeFolder() throws MalformedURLException {
	List<URL> jars = new ArrayList<URL>();
	String homeLibSubFolders = HOME_LIB_FOLDER + File.separator + BOOT_MAJOR_VERSION;
	File majorFolder = new File(homeLibSubFolders);
	// Each subfolder of the major folder holds one minor version's files; loose files directly in
	// the major folder are skipped.
	File[] minorFolders = majorFolder.listFiles();
	if (minorFolders != null) {
	    LinkedList<File> directories = new LinkedList<File>();
	    for (File minorFolder : minorFolders) {
		if (minorFolder.isDirectory()) {
		    directories.add(minorFolder);
		}
	    }
	    // Descending by path text, so with zero-padded names 12 sorts before 03 and the newest
	    // minor's files come first on the class path.
	    Collections.sort(directories, new Comparator<File>() {
		public int compare(File o1, File o2) {

		    return o2.toURI().toString().compareTo(o1.toURI().toString());

		}
	    });

	    for (File file : directories) {
		File[] listJarsFiles = file.listFiles();
		if (listJarsFiles != null) {
		    for (File jar : listJarsFiles) {
			// Every entry is added, not only files ending in .jar.
			jars.add(jar.toURI().toURL());
		    }
		}
	    }
	}
	log.info("HOME_LIB_FOLDER jars count: " + jars.size());
	return jars;
    }

    private List<URL> getLibFromAppFolder() throws MalformedURLException {
	List<URL> jars = new ArrayList<URL>();
	File programmsFolder = new File(PROGRAMM_LIB_FOLDER);
	File[] programmsJar = programmsFolder.listFiles();
	if (programmsJar != null) {
	    for (File file : programmsJar) {
		jars.add(file.toURI().toURL());
	    }
	}

	log.info("PROGRAMM_LIB_FOLDER jars count: " + jars.size());
	return jars;
    }

    private Properties initUpdateProperties() throws Exception {
	Properties newsProperties = getNewsProperties();
	// The news properties are stored even when null, before the update URL is looked up.
	StaticPropertiesStorage.getInstance().setProperties(newsProperties);
	String updateUrl = newsProperties == null ? null : newsProperties.getProperty(ResourceReader.UPDATE_URL);
	log.info("Getting update properties from: " + updateUrl);
	if (updateUrl == null) {
	    throw new Exception("Update url property not found");
	}
	return UpdateDownloader.downloadUpdateProperties(updateUrl);
    }

    private ClientUpdatingType initUpdating() throws Exception {
	// The server version, for example 5.04.010.
	currentVersion = new Version(updateProperties.getProperty(ResourceReader.SERVER_CLIENT_VERSION));
	log.info("Current version is: " + currentVersion);
	// Only the boot major version; minor and build come from the database or the installed files
	// below.
	clientVersion = new Version(Integer.parseInt(BOOT_MAJOR_VERSION));
	log.info("Client major version is: " + clientVersion.getMajor());
	// A newer server major needs the full major package, for example server 6 against boot 5.
	if (clientVersion.getMajor() < currentVersion.getMajor()) {
	    filesForDownloading = UpdateDownloader.buildMajorUrl(updateProperties);
	    return ClientUpdatingType.MAJOR_UPDATE;
	} else {
	    log.info("Reading client minor version from DB");
	    Version dbVersion = JdbcManager.getDBVersion();
	    log.info("Reading client minor version from version.properties");
	    Version appForlderVersion = new Version(getClientVersionFromAppFolder());
	    // The database version is used when it is at least the installed version. Otherwise the
	    // home lib folder is deleted so older downloads cannot shadow the installed jars, and the
	    // installed version is used.
	    if (dbVersion != null && dbVersion.compareTo(appForlderVersion) >= 0) {
		clientVersion = dbVersion;
	    } else {
		File libFolder = new File(HOME_LIB_FOLDER);
		if (libFolder.exists()) {
		    BootHelper.deleteFolder(libFolder);
		}
		clientVersion = appForlderVersion;
	    }

	    log.info("Client version is: " + clientVersion);
	    // With server 5.04.010, a client at 5.02.x downloads minors 3 to 4 as MINOR_UPDATE, a
	    // client at 5.04.007 fetches minor 4 again as SILENT_UPDATE, and a client at 5.04.010 gets
	    // NONE. The build is compared whenever the client minor is not below the server's.
	    if (clientVersion.getMinor() < currentVersion.getMinor()) {
		filesForDownloading = UpdateDownloader.buildMinorsUrls(updateProperties, clientVersion.getMajor(), clientVersion.getMinor() + 1, currentVersion.getMinor());
		return ClientUpdatingType.MINOR_UPDATE;
	    } else if (clientVersion.getBuild() < currentVersion.getBuild()) {
		filesForDownloading = UpdateDownloader.buildMinorsUrls(updateProperties, clientVersion.getMajor(), clientVersion.getMinor(), clientVersion.getMinor());
		return ClientUpdatingType.SILENT_UPDATE;
	    }
	}
	return ClientUpdatingType.NONE;
    }

    private String getClientVersionFromAppFolder() throws IOException {
	List<URL> jars = getLibFromAppFolder();
	// Returns null when the installed lib folder is missing or empty.
	if (!jars.isEmpty()) {
	    ResourceReader resourceReader = new ResourceReader(jars);
	    Properties versionProperties = resourceReader.readPropertiesFile("version.properties");
	    return versionProperties.getProperty(ResourceReader.CLIENT_VERSION);
	}
	return null;
    }

    private ClientUpdater() {
    }

    public Properties getAppProperties() {
	return appProperties;
    }

    public void setNewsProviders(List<INewsProvider> pProviders) {
	// Sorts the caller's list in place by descending priority, so getNewsProperties tries the
	// highest priority provider first.
	Collections.sort(pProviders, new Comparator<INewsProvider>() {

	    @Override
	    public int compare(INewsProvider o1, INewsProvider o2) {
		return Integer.compare(o2.getPriority(), o1.getPriority());
	    }
	});
	this.providers = pProviders;
    }

    public List<INewsProvider> getNewsProviders() {
	return providers;
    }

    public Properties getNewsProperties() {
	try {
	    // resourceReader is set only by checkForUpdate; calling this first fails with a
	    // NullPointerException that is not caught here.
	    Properties properties = resourceReader.readPropertiesFile("app.properties");
	    if(properties == null) {
		return null;
	    }
	    String urlPath = properties.getProperty(ResourceReader.PROPERTIES_URL);
	    // Providers are tried in list order and each of their URLs in turn. The first URL that
	    // loads and decodes wins, and a provider whose getURLs throws is skipped.
	    for (INewsProvider provider : providers) {
		log.log(Level.INFO, "reading news properties from provider " + provider.getPriority());
		List<String> urls = null;
		try {
		    urls = provider.getURLs();
		} catch (Exception e) {
		    log.log(Level.WARNING, "Exception reading news properties. Skip provider with priority: " + provider.getPriority(), e);
		}
		if (urls != null) {
		    int urlIndx = 0;
		    for (String url : urls) {
			try {
			    Properties newsProperties = decodeNews(new URL(new URL(url), urlPath).toString());
			    log.log(Level.INFO, "read news properties from provider " + provider.getPriority() + "/" + urlIndx);
			    return newsProperties;
			} catch (Exception e) {
			    log.log(Level.WARNING, "Exception reading news properties. Skip: " + provider.getPriority() + " / " + urlIndx, e);
			    // Counts only failures, so each skip is logged with the position of its URL within
			    // the provider.
			    urlIndx++;
			}
		    }
		}
	    }
	} catch (IOException e) {
	    // An IOException from reading app.properties ends the whole search.
	    log.log(Level.WARNING, "Exception reading news properties. Break", e);
	}
	log.log(Level.WARNING, "News properties not found. Return NULL");
	return null;
    }

    private Properties decodeNews(String url) throws Exception {
	Properties newsProperties = new Properties();
	String content = URLConnectionReader.load(url);
	// The downloaded text is decoded before being parsed as properties.
	String decoded = NewsDecoder.decode(content);
	newsProperties.load(new StringReader(decoded));
	return newsProperties;
    }
}
