// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.plugins.ipc;

public class IPCException extends Exception {
	public IPCException(String message) {
		super(message);
	}

	public IPCException(Throwable cause) {
		super(cause);
	}
}
