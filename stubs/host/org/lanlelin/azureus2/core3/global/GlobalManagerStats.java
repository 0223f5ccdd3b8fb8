// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.global;

public interface GlobalManagerStats {
	int getDataReceiveRate();

	int getProtocolReceiveRate();

	int getDataSendRate();

	int getProtocolSendRate();

	long getTotalDataBytesReceived();
}
