/*
 * Runs the launcher against the local HTTP site from UpdateSite. It checks installing minor
 * updates and starting the client, passing a second start's argument to the running client,
 * choosing news, choosing the update type, and classifying failed checks. The @Order tests run
 * first and in that order, because the second needs the client started by the first. The
 * unannotated tests run afterwards and change update.properties and the database row, so each one
 * sets both first.
 */
package tv.tz.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import tv.tz.client.news.INewsProvider;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientUpdaterTest {
    private static String base;

    @BeforeAll
    static void startSite() throws Exception {
	base = UpdateSite.start();
    }

    @Test
    @Order(1)
    void startUpdatesTheMinorVersionsAndRunsTheClient() throws Exception {
	// No database row, 5.04.000 offered against the installed 5.02.001, and zips for minors 03 and
	// 04 on the site; the asserts expect both unpacked under lib/5 and the zip removed.
	UpdateSite.dbVersion(null);
	UpdateSite.update("5.04.000");
	UpdateSite.minorZip(5, "5.03.000");
	UpdateSite.minorZip(5, "5.04.000");

	// Runs the launcher in this JVM; the client prints to System.out, which UpdateSite.start tees
	// into OUT, so output() sees it.
	ClientUpdater.main(new String[0]);

	assertTrue(UpdateSite.output().contains("Client started, version 5.04.000"), UpdateSite.output());
	assertTrue(new File(UpdateSite.HOME, "lib/5/03/client.jar").isFile());
	assertTrue(new File(UpdateSite.HOME, "lib/5/04/client.jar").isFile());
	assertFalse(new File(UpdateSite.HOME, "lib/5/04.zip").exists());
	assertTrue(new File(UpdateSite.HOME, "logs/boot.log").length() > 0);
    }

    @Test
    @Order(2)
    void secondStartSendsItsArgumentToTheMaster() throws Exception {
	// A second JVM with the same class path and one argument; it must exit with 0, and its
	// argument is expected to reach the client in this JVM.
	Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
		ClientUpdater.class.getName(), "second start").start();
	assertEquals(0, second.waitFor());
	// Delivery is asynchronous, so the output is polled for up to 50 × 100 ms.
	for (int i = 0; i < 50 && !UpdateSite.output().contains("instance message: second start"); i++) {
	    Thread.sleep(100);
	}
	assertTrue(UpdateSite.output().contains("Client got instance message: second start"));
    }

    @Test
    void newsComeFromTheFirstWorkingUrlOfTheHighestPriorityProvider() throws Exception {
	UpdateSite.update(UpdateSite.INSTALLED);
	List<Integer> asked = new ArrayList<Integer>();
	ClientUpdater updater = ClientUpdater.getInstance();
	List<INewsProvider> providers = updater.getNewsProviders();
	// Listed as 1, 9, 5. The expected [9, 5] means the highest priority is asked first: 9 fails
	// with no URLs, 5's first URL is a missing folder and its second works, so 1 is never asked.
	updater.setNewsProviders(new ArrayList<INewsProvider>(Arrays.asList(provider(1, asked, base), provider(9, asked), provider(5, asked, base + "missing/", base))));
	try {
	    updater.checkForUpdate();
	} finally {
	    // Puts the singleton's own providers back even on failure, for the tests after this one.
	    updater.setNewsProviders(providers);
	}
	assertEquals(Arrays.asList(9, 5), asked);
	assertEquals(base, StaticPropertiesStorage.getInstance().getProperties().getProperty("base.url"));
    }

    @Test
    void updateTypeFollowsTheServerTheDatabaseAndTheLibVersions() throws Exception {
	ClientUpdater updater = ClientUpdater.getInstance();
	// Without a database row the lib version 5.02.001 is compared: major 6 expects MAJOR_UPDATE,
	// minor 03 MINOR_UPDATE, build 007 in minor 02 SILENT_UPDATE, and an equal version NONE.
	UpdateSite.dbVersion(null);
	UpdateSite.update("6.00.000");
	assertEquals(ClientUpdatingType.MAJOR_UPDATE, updater.checkForUpdate());
	UpdateSite.update("5.03.000");
	assertEquals(ClientUpdatingType.MINOR_UPDATE, updater.checkForUpdate());
	UpdateSite.update("5.02.007");
	assertEquals(ClientUpdatingType.SILENT_UPDATE, updater.checkForUpdate());
	UpdateSite.update(UpdateSite.INSTALLED);
	assertEquals(ClientUpdatingType.NONE, updater.checkForUpdate());

	// the database's version counts when it is not older than the lib jars' one
	File homeLib = new File(UpdateSite.HOME, "lib");
	homeLib.mkdirs();
	UpdateSite.update("5.03.000");
	// 5.03.000 in the database equals the server, expecting NONE with lib kept; 5.01.000 is older
	// than the lib's 5.02.001, so 5.02.001 against 5.03.000 expects MINOR_UPDATE with lib removed.
	UpdateSite.dbVersion("5.03.000");
	assertEquals(ClientUpdatingType.NONE, updater.checkForUpdate());
	assertTrue(homeLib.exists());
	UpdateSite.dbVersion("5.01.000");
	assertEquals(ClientUpdatingType.MINOR_UPDATE, updater.checkForUpdate());
	assertFalse(homeLib.exists());
    }

    @Test
    void failedUpdateChecksTellNetworkFromServerProblems() throws Exception {
	int closedPort;
	// The port is released again at once, so connecting to it below is refused.
	try (ServerSocket socket = new ServerSocket(0)) {
	    closedPort = socket.getLocalPort();
	}
	// Expected split: a malformed URL or a refused connection is NETWORK_PROBLEMS, and a server
	// that answers 404 is TECHNICAL_WORKS.
	assertEquals(UpdaterResponseType.NETWORK_PROBLEMS, checkFailure("no url"));
	assertEquals(UpdaterResponseType.NETWORK_PROBLEMS, checkFailure("http://127.0.0.1:" + closedPort + "/update.properties"));
	assertEquals(UpdaterResponseType.TECHNICAL_WORKS, checkFailure(base + "missing.properties"));

	// An empty update.properties downloads but has no keys, and this is expected as
	// TECHNICAL_WORKS too.
	UpdateSite.write("update.properties", "");
	assertEquals(UpdaterResponseType.TECHNICAL_WORKS,
		assertThrows(CheckForUpdateException.class, () -> ClientUpdater.getInstance().checkForUpdate()).getResponseType());
    }

    private static UpdaterResponseType checkFailure(String updateUrl) {
	return assertThrows(CheckForUpdateException.class, () -> UpdateDownloader.downloadUpdateProperties(updateUrl)).getResponseType();
    }

    /** a provider that records that it was asked, and fails when it has no URLs */
    private static INewsProvider provider(int priority, List<Integer> asked, String... urls) {
	return new INewsProvider() {
	    @Override
	    public List<String> getURLs() throws Exception {
		// Recorded before failing, so providers that fail also appear in asked.
		asked.add(priority);
		if (urls.length == 0) {
		    throw new Exception("provider " + priority + " fails");
		}
		return Arrays.asList(urls);
	    }

	    @Override
	    public int getPriority() {
		return priority;
	    }
	};
    }
}
