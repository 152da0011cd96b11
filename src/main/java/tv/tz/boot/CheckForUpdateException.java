/*
 * Checked exception for a failed update check that carries an UpdaterResponseType, so the caller
 * can tell which outcome to report.
 */
package tv.tz.boot;

public class CheckForUpdateException extends Exception {
    private final UpdaterResponseType responseType;
    
    public CheckForUpdateException(String message, Throwable cause, UpdaterResponseType responseType) {
	super(message,cause);
	this.responseType = responseType;
    }
    
    public CheckForUpdateException(Throwable cause, UpdaterResponseType responseType) {
	super(cause);
	this.responseType = responseType;
    }
    
    /**
     * Used when only the response type matters, with no message or cause.
     */
    public CheckForUpdateException(UpdaterResponseType responseType) {
	this.responseType = responseType;
    }

    public UpdaterResponseType getResponseType() {
        return responseType;
    }
}
