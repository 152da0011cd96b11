/*
 * Callback that is told when a download fails, with the causing error.
 */
package tv.tz.boot;

public interface DownloadListener {

    void handleDownloadError(Throwable e);

}
