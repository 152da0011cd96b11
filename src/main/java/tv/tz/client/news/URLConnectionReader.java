/*
 * Fetches a URL as UTF-8 text into one string.
 */
package tv.tz.client.news;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Читает текст по заданной ссылке.
 */
public class URLConnectionReader {

    /**
     * @return содержимое по ссылке одной строкой, без переводов строк
     */
    public static String load(String url) throws Exception {
	StringBuilder content = new StringBuilder();
	try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
	    String line;
	    while ((line = reader.readLine()) != null) {
		// readLine strips each terminator and nothing is put back, so lines a=1 and b=2 come back
		// as a=1b=2.
		content.append(line);
	    }
	}
	return content.toString();
    }
}
