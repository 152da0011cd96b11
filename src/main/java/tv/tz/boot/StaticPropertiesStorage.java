/*
 * Process-wide single instance holding one Properties object; getProperties returns whatever
 * setProperties stored last, or null before any set.
 */
package tv.tz.boot;

import java.util.Properties;

/**
 * Хранит свойства новостей, прочитанные при проверке обновления.
 */
public class StaticPropertiesStorage {
    private static final StaticPropertiesStorage instance = new StaticPropertiesStorage();
    /**
     * Volatile, so other threads see the latest set.
     */
    private volatile Properties properties;

    public static StaticPropertiesStorage getInstance() {
	return instance;
    }

    public Properties getProperties() {
	return properties;
    }

    public void setProperties(Properties properties) {
	this.properties = properties;
    }
}
