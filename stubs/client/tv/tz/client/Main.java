/*
 * Stand-in for the client application, which cannot be had here: ClientUpdater loads it from the
 * lib jars and runs it. It prints each message another start sends, and the client version read
 * from ~/futuron/lib.
 */
package tv.tz.client;

import tv.tz.boot.ClientUpdater;
import tv.tz.boot.InstanceManager;

public class Main implements Runnable {

    @Override
    public void run() {
	InstanceManager.setInstanceListener(new InstanceManager.InstanceListener() {
	    @Override
	    public void handleInstanceMessage(String message) {
		System.out.println("Client got instance message: " + message);
	    }
	});
	System.out.println("Client started, version " + ClientUpdater.getInstance().getClientVersion());
    }
}
