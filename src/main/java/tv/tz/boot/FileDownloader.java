/*
 * Resumable HTTP download of one URL into a local file, advanced by the caller one buffer at a
 * time. The constructor works out the resume offset and the total size and opens both streams. The
 * caller then calls downloadNextRange until getCurrentPosition equals getTotalSize, at which point
 * everything is closed. Each read runs on a one-thread executor so it can be abandoned after five
 * seconds.
 */
package tv.tz.boot;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class FileDownloader {

    private ExecutorService executor;
    private FileOutputStream outputStream;
    private InputStream inputStream;
    private long currentPosition;
    private long totalSize;
    private URLConnection connection;

    public FileDownloader(URL downloadUrl, File destination) throws DownloadException {
	
	// The length of a partial file already on disk is the resume offset.
	if(destination.isFile() && destination.exists()) {
	    currentPosition = destination.length();
	}
	
	executor = Executors.newFixedThreadPool(1);
	try {
	    HttpURLConnection firstConnection = (HttpURLConnection) downloadUrl.openConnection();
	    // The length is -1 when the server sends none. A local file already as long as the remote
	    // one counts as complete: no streams are opened, and the first downloadNextRange just
	    // closes.
	    int contentLength = firstConnection.getContentLength();
	    firstConnection.disconnect();
	    if (contentLength == currentPosition) {
		totalSize = contentLength;
		return;
	    }
	    connection = downloadUrl.openConnection();
	    // Asks only for the missing tail, for example bytes=4000- after a 4000-byte partial file.
	    connection.setRequestProperty("Range", "bytes=" + currentPosition + "-");
	    connection.setDoInput(true);
	    connection.setDoOutput(true);
	    if (((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK) {
		currentPosition = 0; // сервер не поддерживает Range и отдаёт файл целиком
	    }
	    // Remaining length plus offset: a 206 reply of 6000 bytes after 4000 already saved gives
	    // 10000.
	    totalSize = connection.getContentLength() + currentPosition;
	    inputStream = connection.getInputStream();
	    // Appends when resuming and overwrites when starting from 0.
	    outputStream = new FileOutputStream(destination, currentPosition > 0);
	} catch (IOException e) {
	    throw new DownloadException("Error", e);
	}
    }

    public void downloadNextRange() throws DownloadException {
	// One read of at most 10 KB per call; a timeout, an early end of stream or an I/O error is
	// wrapped in DownloadException.
	if (currentPosition < totalSize) {
	    int readBytes;
	    try {
		readBytes = readBytes();
            } catch (Throwable e) {
		throw new DownloadException("Error", e);
            }
	    currentPosition += readBytes;
	}
	if (currentPosition == totalSize) {
	    System.out.println("Closing downloading stream");
	    close();
	    System.out.println("Finished closing downloading stream");
	}
    }

    private int readBytes() throws InterruptedException, ExecutionException, TimeoutException {
	Future<Integer> future = executor.submit(new Callable<Integer>() {

	    // Each call submits a fresh task, so each read gets a new buffer.
	    byte[] buf = new byte[10 * 1024];

	    @Override
	    public Integer call() throws Exception {
		int read = inputStream.read(buf);
		// A read of 0 writes nothing and leaves the position unchanged.
		if (read > 0) {
		    outputStream.write(buf, 0, read);
		} else if (read < 0) {
		    // End of stream before totalSize is reached is an error, which reaches the caller
		    // through the Future as ExecutionException.
		    throw new EOFException();
		}
		return read;
	    }
	});
	return future.get(5000, TimeUnit.MILLISECONDS);
    }

    public void close() {
	// The null checks let this run after the constructor's early return, when no streams were
	// opened; close failures are only printed.
	if (executor != null) {
	    executor.shutdown();
	}
	if (outputStream != null) {
	    try {
		outputStream.close();
            } catch (IOException e1) {
		System.out.println(String.format("Exception closing file output stream: %s", e1.toString()));
            }
	}
	try {
	    if (inputStream != null) {
		inputStream.close();
	    }
        } catch (IOException e1) {
	    System.out.println(String.format("Exception closing url connection input stream: %s", e1.toString()));
        }

    }

    public long getCurrentPosition() {
	return currentPosition;
    }

    public long getTotalSize() {
	return totalSize;
    }
}
