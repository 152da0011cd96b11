/*
 * Drives UpdateDownloader and its UpdateWindow through Swing. It finds the live window by its
 * text, reads its button captions, and presses buttons with synthetic mouse events on the event
 * thread. It covers a failed minor download repeated from the window, the major-update window,
 * layout and one-shot handling of a repeat button added later, and resuming a partial download.
 * Before any test, startSite stores news properties whose base.url points at the site, as a
 * successful update check does.
 */
package tv.tz.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tv.tz.boot.view.UpdateWindow;

class UpdateDownloaderTest {
    private static String base;

    @BeforeAll
    static void startSite() throws Exception {
	base = UpdateSite.start();
	Properties news = new Properties();
	news.setProperty("base.url", base);
	StaticPropertiesStorage.getInstance().setProperties(news);
    }

    @Test
    void failedMinorDownloadIsRepeatedFromTheWindow() throws Exception {
	// The zip is not on the site yet, so the first download is expected to fail and offer
	// Повторить and Выход; the zip appears only after that, so the repeat can succeed.
	UpdateDownloader downloader = new UpdateDownloader(ClientUpdatingType.MINOR_UPDATE, Arrays.asList(base + "jars/5/05.zip"),
		new Version("5.05.000"), new Version(UpdateSite.INSTALLED));
	// executeUpdate is expected to run until the update ends, so it gets its own thread while this
	// one works the window.
	Thread update = new Thread(() -> downloader.executeUpdate(null));
	update.start();

	UpdateWindow window = showingWindow("Не удалось скачать обновление", 60);
	assertEquals(Arrays.asList("Повторить", "Выход"), buttons(window));
	UpdateSite.minorZip(5, "5.05.000");
	// Components are touched only on the event thread; a single MOUSE_PRESSED is all the asserts
	// below rely on to start the repeat.
	SwingUtilities.invokeAndWait(() -> {
	    JButton repeat = (JButton) components(window, JButton.class).get(0);
	    repeat.dispatchEvent(new MouseEvent(repeat, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
	});
	// Bounded wait, so a hang fails the test instead of blocking the run.
	update.join(30000);

	assertFalse(update.isAlive());
	assertFalse(window.isDisplayable());
	assertTrue(new File(UpdateSite.HOME, "lib/5/05/client.jar").isFile());
	assertFalse(new File(UpdateSite.HOME, "lib/5/05.zip").exists());
    }

    @Test
    void majorUpdateOnLinuxShowsTheDownloadLinkAndOnlyExit() throws Exception {
	UpdateDownloader downloader = new UpdateDownloader(ClientUpdatingType.MAJOR_UPDATE, Arrays.asList(base + "installer"),
		new Version("6.00.000"), new Version(5));
	Thread update = new Thread(() -> downloader.executeUpdate(null));
	// Daemon, because this test never waits for executeUpdate to return.
	update.setDaemon(true);
	update.start();

	UpdateWindow window = showingWindow("Доступна новая версия программы: 6.00.000", 20);
	assertTrue(text(window).contains(base + "installer"));
	assertEquals(Arrays.asList("Выход"), buttons(window));
	SwingUtilities.invokeAndWait(window::dispose);
    }

    @Test
    void repeatButtonShownLaterIsLaidOutAndStartsOneDownload() throws Exception {
	AtomicInteger downloads = new AtomicInteger();
	UpdateWindow[] window = new UpdateWindow[1];
	// A downloader whose handleDownloadClicked only counts calls, so the window runs with no
	// download behind it.
	SwingUtilities.invokeAndWait(() -> window[0] = new UpdateWindow(new UpdateDownloader() {
	    @Override
	    public void handleDownloadClicked() {
		downloads.incrementAndGet();
	    }
	}, null));
	// Waits until the window shows, then 500 ms more before its buttons change.
	for (int i = 0; i < 50 && !window[0].isShowing(); i++) {
	    Thread.sleep(100);
	}
	Thread.sleep(500);
	// Called off the event thread; the two empty invokeAndWait calls let events queued by
	// updateButtons, and any those queue in turn, run before the check.
	window[0].updateButtons(true, false, true);
	SwingUtilities.invokeAndWait(() -> {});
	SwingUtilities.invokeAndWait(() -> {});

	SwingUtilities.invokeAndWait(() -> {
	    Component repeat = components(window[0], JButton.class).get(0);
	    Component exit = components(window[0], JButton.class).get(1);
	    // Passes when repeat ends no further right than exit starts; both bounds go into the
	    // failure message.
	    assertTrue(window[0].isShowing() && repeat.getX() + repeat.getWidth() <= exit.getX(), repeat.getBounds() + " " + exit.getBounds());
	    // Two presses, but the expected count of one means the window acts on the first only.
	    for (int i = 0; i < 2; i++) {
		repeat.dispatchEvent(new MouseEvent(repeat, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
	    }
	    window[0].dispose();
	});
	assertEquals(1, downloads.get());
    }

    @Test
    void partialDownloadIsResumed() throws Exception {
	// 120000 of 300000 seeded bytes are already in the target; a request with Range: bytes=120000-
	// gets the remaining 180000 from the site with status 206.
	byte[] content = new byte[300000];
	new Random(7).nextBytes(content);
	UpdateSite.write("partial.bin", content);
	File target = new File(UpdateSite.SITE, "partial.download");
	Files.write(target.toPath(), Arrays.copyOf(content, 120000));

	assertTrue(new UpdateDownloader().downloadFile(base + "partial.bin", target));
	assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    /** the showing update window whose text has the given part, waited for up to the given seconds */
    private static UpdateWindow showingWindow(String textPart, int seconds) throws Exception {
	// seconds × 10 rounds of 100 ms; Window.getWindows also lists disposed windows, so isShowing
	// picks the live one.
	for (int i = 0; i < seconds * 10; i++) {
	    for (Window window : Window.getWindows()) {
		if (window instanceof UpdateWindow && window.isShowing() && text(window).contains(textPart)) {
		    return (UpdateWindow) window;
		}
	    }
	    Thread.sleep(100);
	}
	throw new AssertionError("No update window shows: " + textPart);
    }

    private static String text(Window window) throws Exception {
	StringBuilder text = new StringBuilder();
	// Joins the document text of every editor pane, so a match can span panes only if they sit
	// next to each other in tree order.
	for (Component pane : components(window, JEditorPane.class)) {
	    Document document = ((JEditorPane) pane).getDocument();
	    text.append(document.getText(0, document.getLength()));
	}
	return text.toString();
    }

    private static List<String> buttons(Window window) throws Exception {
	List<String> captions = new ArrayList<String>();
	// Captions in tree order, read on the event thread; this order makes index 0 the repeat button
	// in the presses above.
	SwingUtilities.invokeAndWait(() -> components(window, JButton.class).forEach(button -> captions.add(((JButton) button).getText())));
	return captions;
    }

    private static List<Component> components(Container container, Class<?> type) {
	List<Component> found = new ArrayList<Component>();
	// Depth-first in child order, with a container listed before its own children.
	for (Component component : container.getComponents()) {
	    if (type.isInstance(component)) {
		found.add(component);
	    }
	    if (component instanceof Container) {
		found.addAll(components((Container) component, type));
	    }
	}
	return found;
    }
}
