/*
 * Drives a client update through an UpdateWindow. A major update downloads one full installer,
 * launches it and exits the process; a minor update downloads a list of zip archives into the
 * per-major library folder, then unpacks and deletes each one. executeUpdate blocks its caller on
 * two latches: first until the window is built on the Swing thread, then until minor downloading
 * finishes. Downloads run on a separate thread started by runDownloading, either at once for minor
 * updates or after the user presses download, which arrives through UpdateUIListener. Static
 * helpers fetch the update-server properties and build the download URLs for the current operating
 * system.
 */
package tv.tz.boot;

import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import tv.tz.boot.view.UpdateWindow;

/**
 * Обновление минор или мажор версии приложения.
 */
public class UpdateDownloader implements UpdateUIListener {
    private static final Logger log = Logger.getLogger("Bootlogger");
    
    private ClientUpdatingType updatingType;
    /**
     * For a major update only the first entry is used; for a minor update every entry is
     * downloaded in order.
     */
    private List<String> filesForDownloading;
    /**
     * Assigned on the Swing event thread inside executeUpdate and read from the download thread.
     * It is checked for null because downloadFile is public and can run without a window.
     */
    private UpdateWindow updateWindow;

    /**
     * Released only by downloadJarFiles, after every archive is unpacked; executeUpdate waits on
     * it before disposing the window.
     */
    private CountDownLatch updateLatch;

    /**
     * currentVersion supplies the major number for the library folder and the version text shown
     * for a major update.
     */
    private Version currentVersion;
    private Version clientVersion;

    /**
     * конструктор.
     *
     * @param updatingType       способ обновления.
     * @param filesForDownloading список ссылок для закачки файлов
     */
    public UpdateDownloader(ClientUpdatingType updatingType, List<String> filesForDownloading,
                            Version currentVersion, Version clientVersion) {
        this.updatingType = updatingType;
        this.filesForDownloading = filesForDownloading;
        this.currentVersion = currentVersion;
        this.clientVersion = clientVersion;
    }

    /**
     * запуск процедуры обновления
     */
    public void executeUpdate(final Window mainView ) {

        // инициализация окна обновления
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // Must be called off the Swing event thread: the window is built by a task queued on that
        // thread, and the await below would block that thread forever.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                updateWindow = new UpdateWindow(UpdateDownloader.this, mainView);
                if (updatingType == ClientUpdatingType.MAJOR_UPDATE) {
                    // On Linux the major-update text also receives the first download URL, and the
                    // button flags differ from those used on other systems.
                    if (BootHelper.isLinux()) {
                        updateWindow.showLinuxMajorUpdateText(currentVersion.getVersionStr(),
                                filesForDownloading.get(0));
                        updateWindow.updateButtons(true, false, false);
                    } else {
                        updateWindow.showMajorUpdateText(currentVersion.getVersionStr());
                        updateWindow.updateButtons(true, true, false);
                    }
                } else {
                    updateWindow.updateButtons(true, false, false);
                }
                // Counting down only after the buttons are set lets the caller continue knowing
                // that updateWindow is assigned.
                countDownLatch.countDown();
            }
        });

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            // ignore
        }

        // Created before the minor download starts, because downloadJarFiles counts this latch
        // down when it finishes.
        updateLatch = new CountDownLatch(1);

        // если это не обновление всей версии, то закачка/распаковка обновления запускается без подтверждения
        if (updatingType != ClientUpdatingType.MAJOR_UPDATE) {
            // For a major update the download starts later, from handleDownloadClicked or
            // handlePermissionAcceptClicked.
            runDownloading();
        }

        try {
            // Only downloadJarFiles releases this latch; a successful major update ends the
            // process through System.exit instead.
            updateLatch.await();
        } catch (InterruptedException e) {
            // ignore
        }

        if(updateWindow != null) {
            updateWindow.dispose();
        }
    }

    /**
     * Загрузка файлов обновления, распаковка, выполнение полной установки
     */
    public void runDownloading() {

        // Each call starts a fresh thread, so the calling thread, which may be the Swing thread in
        // a button handler, returns at once.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                if (updateWindow != null) {
                    updateWindow.updateProgressBar(0);
                    updateWindow.showMainText();
                }

                try {
                    if (ClientUpdatingType.MAJOR_UPDATE == updatingType) {
                        // загружаем и запускаем полный установщик приложения
                        downloadAnRunFullInstalation(updateWindow);
                    } else {
                        downloadJarFiles();
                    }
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Error:", e);
                    if (updateWindow != null) {
                        updateWindow.showErrorMessage();
                    }
                }
            }
        });
        th.start();
    }

    /**
     * Загружаем и запускаем полный установщик последней версии приложения
     */
    private void downloadAnRunFullInstalation(UpdateWindow updateWindow) {

        File targetFile;
        try {
            targetFile = createTargetMajorUpdateFile();
        } catch (IOException e2) {
            updateWindow.showErrorMessage();
            return;
        }
        // Only the first URL is downloaded; it is the single installer link built by
        // buildMajorUrl.
        if (downloadFile(filesForDownloading.get(0), targetFile)) {
            log.info("App update downloaded");
            log.info("Run App update");
            try {
                runUpdate(targetFile.getAbsolutePath());
            } catch (IOException e) {
                log.log(Level.SEVERE, "Error:", e);
            }

            // and close myself application
            log.info("Close Application");
            // Exits whether or not the installer launched, since a launch failure is only logged
            // above.
            System.exit(0);
        } else {
            updateWindow.showErrorMessage();
            updateWindow.updateButtons(true, false, true);
        }
    }

    /**
     * Загрузить файл с заданного url и сохранить по заданному пути.
     * В процессе загрузки обновляется прогрессбар.
     * В случае ошибки повторяет попытку несколько раз.
     *
     * @return true в случае успеха, false если не произошло скачивание файла после 
     *                   предустановленного количества попыток.
     */
    public boolean downloadFile(String url, File targetFile) {
        // Declared outside the loop so that finally can reach it; it is closed after every
        // attempt, successful or not.
        FileDownloader downloader = null;

        if (updateWindow != null) {
            updateWindow.updateProgressBar(0);
        }
        
        // Up to three attempts. Each attempt builds a fresh FileDownloader on the same target
        // file.
        for(int tryCount = 3; tryCount > 0; tryCount--) {
            try {
                downloader = new FileDownloader(new URL(url), targetFile);
                do {
                    downloader.downloadNextRange();
                    // Progress is in tenths of a percent, so the bar receives 0 to 1000. For
                    // example, 250 of 1000 bytes gives 250*1000/1000 = 250. Multiplying before
                    // dividing keeps precision in long arithmetic.
                    long percent = downloader.getCurrentPosition()*1000 / downloader.getTotalSize();
                    if (updateWindow != null) {
                        updateWindow.updateProgressBar((int) percent);
                    }
                } while (downloader.getCurrentPosition() < downloader.getTotalSize());
                
                return true;
            } catch(Exception e) {
                log.log(Level.WARNING, "Timeout downloading update for client. Try count "+tryCount, e);
                try {
                    // Waits 7 seconds after every failed attempt, including the last, before
                    // retrying or returning false.
                    Thread.sleep(7000);
                } catch (InterruptedException e1) {
                    // ignore
                }
            } finally {
                if (downloader != null) {
                    downloader.close();
                }
            }
        }
        return false;
    }

    /**
     * Закачать список файлов обновления минорной версии клиента
     * в папку HOME_LIB_FOLDER/<major>, распаковать *.zip и удалить.
     */
    private void downloadJarFiles() throws Exception {
        // A 1-based index, shown in the window as file N of the list size.
        int fileIndex = 1;

        // закачка файлов обновления
        for (String downloadUrl : filesForDownloading) {

            // Each archive is saved in the folder for the current major version and unpacked next
            // to itself; only its contents remain there after the delete.
            File updateFile = getTargetMinorUpdateFile(currentVersion.getMajor(), downloadUrl);
            if(updateWindow != null) {
                updateWindow.showMinorUpdateText(false, fileIndex, filesForDownloading.size());
            }

            if (downloadFile(downloadUrl, updateFile)) {
                // unzip jar file
                ZipUtilites.unZipIt(updateFile, updateFile.getParentFile());
                updateFile.delete();
            } else {
                if (updateWindow != null) {
                    updateWindow.showErrorMessage();
                    updateWindow.updateButtons(true, false, true);
                }
                // Returns without releasing updateLatch, so executeUpdate keeps waiting while the
                // window shows the error.
                return;
            }
            fileIndex++;
        }

        // Reached only when every archive has been downloaded and unpacked, which lets
        // executeUpdate dispose the window and return.
        updateLatch.countDown();
    }

    /**
     * папка для jar файлов. ~/futuron/lib
     */
    public static final String HOME_LIB_FOLDER = System.getProperty("user.home") + File.separator
                                                    + "futuron" + File.separator + "lib";


    /**
     * Builds HOME_LIB_FOLDER/<major>/<name>: for major 2, the folder is lib/2 inside the futuron
     * folder in the user's home. The folder is created here even before anything is downloaded,
     * and the name comes from BootHelper.getUpdateFileName.
     */
    public static final File getTargetMinorUpdateFile(int majorVersion, String url) {

        String outputFolderName = HOME_LIB_FOLDER + File.separator + majorVersion;
        File folder = new File(outputFolderName);
        folder.mkdirs();

        
        String zipFileName = BootHelper.getUpdateFileName(url);
        return new File(folder, zipFileName);
    }

    /**
     * @return новый временный файл для загрузки update'а.
     *      Окончание файла зависит операционной системы.
     * @throws IOException
     */
    private File createTargetMajorUpdateFile() throws IOException {
        File updateFile;
        // A Mac gets a .dmg suffix and every other system gets .exe, matching how runUpdate opens
        // the file.
        if(BootHelper.isMac()) {
            updateFile = File.createTempFile("futuron_update", ".dmg");
        }
        else {
            updateFile = File.createTempFile("futuron_update", ".exe");
        }
        return updateFile;
    }

    /**
     * Закачка файла с параметрами обновления.
     * В случае ошибки повторяет попытку несколько раз.
     */
    public static Properties downloadUpdateProperties(String updateUrl) throws CheckForUpdateException {
        // The catch chain maps failures to responses. An unresolved host, a bad URL or a refused
        // connection means NETWORK_PROBLEMS; a missing resource, other I/O errors and anything
        // else mean TECHNICAL_WORKS. The subclasses are listed before IOException, which would
        // otherwise catch them first.
        try {
            Properties updateProperties = new Properties();

            Exception lastExc = null;
            // Three attempts with no pause between them. lastExc always holds the newest failure,
            // so after three failures that exception is rethrown into the mapping below.
            for(int n = 0; n < 3; n++) {

                URL url;
                try {
                    url = new URL(updateUrl);
                    URLConnection openConnection = url.openConnection();
                    openConnection.connect();
                    try (InputStream inputStream = openConnection.getInputStream()) {
                        updateProperties.load(inputStream);
                    }
                    return updateProperties;
                }
                catch (Exception e) {
                    log.log(Level.WARNING, "Unable to load update properties:",e);
                    lastExc = e;
                }
            }
            throw lastExc;
        } catch (UnknownHostException e) {
            throw new CheckForUpdateException(e, UpdaterResponseType.NETWORK_PROBLEMS);
        } catch (FileNotFoundException e) {
            throw new CheckForUpdateException(e, UpdaterResponseType.TECHNICAL_WORKS);
        } catch (MalformedURLException e) {
            throw new CheckForUpdateException(e, UpdaterResponseType.NETWORK_PROBLEMS);
        } catch (ConnectException e) {
            throw new CheckForUpdateException(e, UpdaterResponseType.NETWORK_PROBLEMS);
        } catch (IOException e) {
            throw new CheckForUpdateException(e, UpdaterResponseType.TECHNICAL_WORKS);
        } catch (Exception e) {
            throw new CheckForUpdateException(e, UpdaterResponseType.TECHNICAL_WORKS);
        }
    }

    /**
     * Сформировать ссылку для скачки полного установщика приложения
     */
    public static List<String> buildMajorUrl(Properties updateProperties)
                                                        throws CheckForUpdateException {

        String property = null;
        if(BootHelper.isMac()) {
            property = updateProperties.getProperty(ResourceReader.UPDATE_URL_MAC);
        } else if(BootHelper.isLinux()) {
            property = updateProperties.getProperty(ResourceReader.UPDATE_URL_LINUX);
        } else {
            property = updateProperties.getProperty(ResourceReader.UPDATE_URL_WIN);
        }

        // A missing key means the server properties have no installer link for this system.
        // Otherwise a one-element list is returned for use as filesForDownloading.
        if (property != null) {
            return Arrays.asList(property);
        } else {
            throw new CheckForUpdateException(UpdaterResponseType.TECHNICAL_WORKS);
        }
    }

    public static String getBaseMinorUpdateUrl(Properties updateProperties) throws CheckForUpdateException {
        String updateUrlPattern =  null;
        // Unlike buildMajorUrl, there is no fallback here: a system that is none of Windows, Mac
        // and Linux leaves the pattern null and gets TECHNICAL_WORKS.
        if (BootHelper.isWin()) {
            updateUrlPattern = updateProperties.getProperty(ResourceReader.UPDATE_URL_JAR_WIN);
        } else if(BootHelper.isMac()) {
            updateUrlPattern = updateProperties.getProperty(ResourceReader.UPDATE_URL_JAR_MAC);
        } else if(BootHelper.isLinux()) {
            updateUrlPattern = updateProperties.getProperty(ResourceReader.UPDATE_URL_JAR_LINUX);
        }

        if(updateUrlPattern == null) {
            throw new CheckForUpdateException(UpdaterResponseType.TECHNICAL_WORKS);
        } else {
            // Ensures a trailing slash so that callers can append path parts; for example, a base
            // ending in jar becomes jar/.
            if(!updateUrlPattern.endsWith("/")) {
                updateUrlPattern += "/";
            } 
        }
        return updateUrlPattern;
    }

    /**
     * Вернуть список ссылок для скачки списка файлов обновлений минорной версии приложения.
     */
    public static List<String> buildMinorsUrls(Properties updateProperties, int majorVersion,
                                        int minorFrom, int minorTo) throws CheckForUpdateException {

        String updateUrlPattern = getBaseMinorUpdateUrl(updateProperties);
        // Files sit under base/<major>/. With major 2 and minors 3 to 5, the list holds three
        // URLs: base/2/ followed by getMinorVersion(3), (4) and (5), each ending in .zip. Both
        // ends of the range are inclusive, and a minorFrom greater than minorTo gives an empty
        // list.
        String filePattern = updateUrlPattern + majorVersion + "/";

        ArrayList<String> arrayList = new ArrayList<String>();
        for(long minorVersion = minorFrom; minorVersion <= minorTo; ++minorVersion) {
            arrayList.add(filePattern+ BootHelper.getMinorVersion(minorVersion)+".zip");
        }
        return arrayList;
    }

    /**
     * Запустить процесс установки заданного файла.
     */
    private void runUpdate(String absolutePath) throws IOException {
        log.info("Path to full install: " + absolutePath);

        if(BootHelper.isMac()) {
            // like "hdiutil attach -autoopen $file"
            Runtime.getRuntime().exec(new String[] {"hdiutil", "attach", "-autoopen", absolutePath});

            // wait for mounting dmg.
            try {
                Thread.sleep(3000L + 7000L);
            } catch (InterruptedException e) {
                log.warning("exception on waiting mounting dmg" + e);
            }
        }
        else {
            // On other systems the downloaded file is started directly, without waiting for it.
            Runtime.getRuntime().exec(new String[] {absolutePath});
        }
    }

    /**
     * Leaves every field null; executeUpdate and the download methods rely on the constructor with
     * arguments.
     */
    public UpdateDownloader() {
    }

    @Override
    public void handleDownloadClicked() {
        // On Windows XP the download waits until the user accepts the permission warning, which
        // arrives as handlePermissionAcceptClicked.
        if(BootHelper.isWinXp()) {
            if(updateWindow != null) {
                updateWindow.showPermissionWarning();
            }
        }
        else {
            runDownloading();
        }
    }

    @Override
    public void handlePermissionAcceptClicked() {
        runDownloading();
    }

    @Override
    public void handleExitClicked() {
        // Ends the whole process at once, without disposing the window or releasing the latches.
        System.exit(0);
    }
}
