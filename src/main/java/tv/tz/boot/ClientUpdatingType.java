/*
 * The outcomes of ClientUpdater.initUpdating; NONE means nothing to download.
 */
package tv.tz.boot;

public enum ClientUpdatingType {
    MAJOR_UPDATE,
    MINOR_UPDATE,
    SILENT_UPDATE,
    NONE;

}
