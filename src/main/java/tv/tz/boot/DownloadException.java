/*
 * Checked exception that carries a message and the underlying cause.
 */
package tv.tz.boot;

public class DownloadException extends Exception {
    public DownloadException(String message, Throwable cause) {
	super(message, cause);
    }
}
