/*
 * Callbacks the update window invokes when the user presses download, accepts the permission
 * warning or exits.
 */
package tv.tz.boot;

public interface UpdateUIListener {
    /**
     * обработчки фунции закачки обновления
     */
    public void handleDownloadClicked();

    /**
     * обработчик подтверждения предупреждения о правах
     */
    public void handlePermissionAcceptClicked();

    /**
     * обработчки фунции эхита
     */
    public void handleExitClicked();
}
