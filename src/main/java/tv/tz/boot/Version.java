/*
 * Three-part version number ordered part by part, major first: parts {5,3,0} sort after {5,2,12}
 * because minor 3 beats 2 before build is looked at.
 */
package tv.tz.boot;

/**
 * Версия клиента вида major.minor.build, например 5.03.012.
 */
public class Version implements Comparable<Version> {
    private final Long[] version;

    public Version(String version) {
	int[] versions = BootHelper.getLongVersion(version);
	this.version = new Long[] { (long) versions[0], (long) versions[1], (long) versions[2] };
    }

    /**
     * Minor and build are zero, so Version(5) sorts below every 5.x.y with a non-zero part.
     */
    public Version(int major) {
	this.version = new Long[] { (long) major, 0L, 0L };
    }

    public int getMajor() {
	return version[0].intValue();
    }

    public int getMinor() {
	return version[1].intValue();
    }

    public int getBuild() {
	return version[2].intValue();
    }

    public String getVersionStr() {
	return BootHelper.getMajorVersion(version) + "." + BootHelper.getMinorVersion(version) + "." + BootHelper.getBuildVersion(version);
    }

    @Override
    public int compareTo(Version other) {
	// Both constructors make three parts, so other.version always has index i.
	for (int i = 0; i < version.length; i++) {
	    int compare = version[i].compareTo(other.version[i]);
	    if (compare != 0) {
		return compare;
	    }
	}
	return 0;
    }

    @Override
    public String toString() {
	return getVersionStr();
    }
}
