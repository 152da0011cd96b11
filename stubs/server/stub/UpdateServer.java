/*
 * Stand-in for the update server, which cannot be had here. It serves a folder over HTTP on
 * 127.0.0.1: Content-Length set, "Range: bytes=N-" answered with 206 and the rest of the file,
 * 404 for a missing file. The news file (properties.url of app.properties) is sent encoded with
 * NewsDecoder.encode, as the launcher decodes it.
 *
 * Start: java -cp boot.jar stubs/server/stub/UpdateServer.java <port> <folder>
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import tv.tz.client.news.decode.NewsDecoder;

public class UpdateServer {

    public static HttpServer start(int port, File folder) throws IOException {
	Properties appProperties = new Properties();
	try (InputStream stream = UpdateServer.class.getResourceAsStream("/app.properties")) {
	    appProperties.load(stream);
	}
	String newsPath = "/" + appProperties.getProperty("properties.url");

	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
	server.createContext("/", exchange -> {
	    try {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path);
		if (!file.isFile()) {
		    exchange.sendResponseHeaders(404, -1);
		    return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		if (path.equals(newsPath)) {
		    body = NewsDecoder.encode(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
		int length = body.length - from;
		exchange.sendResponseHeaders(range == null ? 200 : 206, length == 0 ? -1 : length);
		exchange.getResponseBody().write(body, from, length);
	    } catch (Exception e) {
		System.out.println("Request failed: " + e);
	    } finally {
		exchange.close();
	    }
	});
	server.start();
	return server;
    }

    public static void main(String[] args) throws IOException {
	start(Integer.parseInt(args[0]), new File(args[1]));
	System.out.println("Update server stand-in on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }
}
