package tv.tz.client.news;

import java.util.List;

/**
 * Supplies news URLs; getPriority gives its order among providers.
 */
public interface INewsProvider {
    /**
     * Return list of URLs to fetch
     */
    List<String> getURLs() throws Exception;

    /**
     * Return priority in List
     */
    int getPriority();
}
