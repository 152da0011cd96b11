/*
 * Single-instance guard built on a fixed loopback TCP port. The first process to bind the port
 * becomes the master and keeps the ServerSocket, and it can register a listener that receives each
 * message other processes send. A later process fails to bind and uses sendInstanceMessage to pass
 * a string to the master. Whether serverSocket is set decides a process's role, and the calls
 * check it.
 */
package tv.tz.boot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Helper class that detects running instances.
 */
public class InstanceManager {
    /**
     * Listener for receiving messages from other instances.
     */
    public interface InstanceListener {
        /**
         * Handle message from other instance.
         */
        public void handleInstanceMessage(String message);
    }

    private static final int INSTANCE_PORT = 54894;
    /**
     * With the wait flag, up to 30 tries one second apart, giving a restarted process about 30
     * seconds for the old one to release the port.
     */
    private static final int NUMBER_OF_ATTEMPS = 30, SLEEP_INTERVAL = 1000;
    /**
     * Non-null only in the master; volatile because the listener thread reads it.
     */
    private static volatile ServerSocket serverSocket;

    private static Thread thread;
    
    private static InstanceListener instanceListener;

    /**
     * Tries binding socket to port. If already bound, returns false, otherwise
     * returns true and stores ServerSocket instance.
     * 
     * @return true if port is succesfully bound
     */
    public static boolean createMasterInstance(boolean waitFlag) {
	boolean bound = false;

	for (int i = 0; i < (waitFlag ? NUMBER_OF_ATTEMPS : 1) && !bound; i++) {
	    
	    try {
		ServerSocket sSocket = new ServerSocket();
		try {
		    // Binding fails while another process holds the port.
		    sSocket.bind(new InetSocketAddress("127.0.0.1", INSTANCE_PORT));
		} catch (IOException e) {
		    // The unbound socket is closed before the next try so it does not stay open.
		    sSocket.close();
		    throw e;
		}
		if (sSocket.isBound()) {
		    serverSocket = sSocket;
		    bound = true;
		}
	    } catch (IOException e) {
		System.out.println(String.format("%s", e.toString()));
	    }
	    if (!bound) {
		if (waitFlag) {
		    try {
			// An interrupt only cuts this pause short; the loop still runs to its attempt limit.
			Thread.sleep(SLEEP_INTERVAL);
		    } catch (InterruptedException e) {
			System.out.println(String.format("%s", e.toString()));
		    }
		}
	    }
	}
	return bound;
    }

    public static boolean createMasterInstance() {
	return createMasterInstance(false);
    }

    /**
     * Sets InstanceListener that accepts messages from other instances.
     */
    public static void setInstanceListener(InstanceListener instanceListener) {
        // May be called only once, and only in the master.
        if (serverSocket == null) {
            throw new RuntimeException("Not a master instance !");
        }
        if (thread != null) {
            throw new RuntimeException("Already have listener !");
        }
        InstanceManager.instanceListener = instanceListener;
        // Serves one connection at a time on a thread that never ends; a failure on one connection
        // is printed, and the loop then accepts the next.
        thread = new Thread("Instance message thread") {
            @Override
            public void run() {
                byte[] message = new byte[4096];
                while (true) {
                    try {
                        Socket accept = serverSocket.accept();
                        try {
                            InputStream inputStream = accept.getInputStream();
                            // A single read of up to 4096 bytes, so a longer message is cut off;
                            // the bytes are decoded with the platform charset, as
                            // sendInstanceMessage encodes them. If the sender closes without data,
                            // read returns -1 and the resulting exception is caught below.
                            int read = inputStream.read(message);
                            if (read != 0) {
                                instanceListener.handleInstanceMessage(new String(message, 0, read));
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                            System.out.println(String.format("%s", t.toString()));
                        } finally {
                            // Closed after every message, so each sender connects anew.
                            accept.close();
                        }
                    } catch (IOException e) {
                        System.out.println(String.format("%s", e.toString()));
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Sends message to master instance.
     * 
     * @return true if message was sent, false otherwise
     */
    public static boolean sendInstanceMessage(String string) {
        // Only a process that did not become master may send.
        if (serverSocket != null) {
            throw new RuntimeException("Not a slave instance !");
        }
        try {
            // If no master is listening the connection is refused, and the method returns false.
            Socket sck = new Socket("127.0.0.1", INSTANCE_PORT);
            OutputStream outputStream = sck.getOutputStream();
            outputStream.write(string.getBytes());
            outputStream.close();
            sck.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
