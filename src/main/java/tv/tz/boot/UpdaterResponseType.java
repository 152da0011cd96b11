/*
 * Outcomes of an update check; UpdateDownloader maps download failures onto the first two.
 */
package tv.tz.boot;

public enum UpdaterResponseType {
    /**
     * Технические работы
     */
    TECHNICAL_WORKS,
    
    /**
     * Проблемы с сетью.
     */
    NETWORK_PROBLEMS,

    PING_OK,
    
    /**
     * Нужно перестартовать.
     */
    NEED_TO_RESTART

}
