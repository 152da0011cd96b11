/*
 * Supplies news URLs from the application properties by decrypting the stored news-links value
 * with NewsDecoder and splitting it on commas.
 */
package tv.tz.client.news;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import tv.tz.boot.ClientUpdater;
import tv.tz.boot.ResourceReader;
import tv.tz.client.news.decode.NewsDecoder;

public class PropertyNewsProvider implements INewsProvider {
    @Override
    public List<String> getURLs() throws Exception {
        Properties properties = ClientUpdater.getInstance().getAppProperties();

        String encodedLinks = properties.getProperty(ResourceReader.NEWS_LINKS);
        if (encodedLinks == null) {
            // An absent property yields null, not an empty list.
            return null;
        }

        String decoded = NewsDecoder.decode(encodedLinks);
        // Arrays.asList gives a fixed-size list, and spaces around commas are kept.
        return Arrays.asList(decoded.split(","));
    }

    @Override
    public int getPriority() {
        return Integer.MAX_VALUE;
    }
}
