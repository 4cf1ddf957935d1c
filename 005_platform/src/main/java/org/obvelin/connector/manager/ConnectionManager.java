package org.obvelin.connector.manager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.serial.SerialConnection;

/**
 * Holds the active connection: the serial port named by the setting {@value #PORT} (baud rate {@value #BAUD}, default
 * 115200), opened when the connection is first asked for and again after it was lost. Tells its listeners when the
 * connection opens (connected, activeConnectionChanged), and after it was closed or lost (unconnectioned,
 * activeConnectionChanged).
 */
public class ConnectionManager {
	/** System property: the serial port of the active connection, e.g. /dev/ttyUSB0 or /dev/pts/3 */
	public static final String PORT = "hitool.serial.port";
	/** System property: its baud rate */
	public static final String BAUD = "hitool.serial.baud";

	public static ConnectionManager INSTANCE = new ConnectionManager();

	static Logger logger = Logger.getLogger(ConnectionManager.class);

	private final List<IManagerChangedListener2> listeners = new CopyOnWriteArrayList<IManagerChangedListener2>();
	private IConnection<?> activeConnection;
	private boolean portWarned;

	/**
	 * @return the open active connection, or null when no port is set or it cannot be opened
	 */
	public IConnection<?> getActiveConnection() {
		IConnection<?> lost = null;
		IConnection<?> opened = null;
		synchronized (this) {
			if (activeConnection != null && !activeConnection.isConnected()) {
				lost = activeConnection;
				activeConnection = null;
			}
			if (activeConnection == null) {
				opened = activeConnection = open();
			}
		}
		if (lost != null) {
			for (IManagerChangedListener2 listener : listeners) {
				listener.unconnectioned(lost);
			}
		}
		if (opened != null) {
			for (IManagerChangedListener2 listener : listeners) {
				listener.connected(opened);
			}
		}
		if (lost != null || opened != null) {
			for (IManagerChangedListener2 listener : listeners) {
				listener.activeConnectionChanged();
			}
		}
		return activeConnection;
	}

	private IConnection<?> open() {
		String port = System.getProperty(PORT, "").trim();
		if (port.isEmpty()) {
			if (!portWarned) {
				logger.warn("No serial port set: start with -D" + PORT + "=<port> (e.g. /dev/ttyUSB0)");
				portWarned = true;
			}
			return null;
		}
		int baud = Integer.getInteger(BAUD, 115200);
		try {
			SerialConnection connection = new SerialConnection(port, baud);
			connection.open();
			return connection;
		} catch (IOException e) {
			logger.warn(e.getMessage());
		} catch (RuntimeException e) {
			// jSerialComm: a port that does not exist
			logger.warn("Cannot open serial port " + port + ": " + e.getMessage());
		}
		return null;
	}

	public void addManagerChangedListener(IManagerChangedListener2 listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeManagerChangedListener(IManagerChangedListener2 listener) {
		listeners.remove(listener);
	}
}
