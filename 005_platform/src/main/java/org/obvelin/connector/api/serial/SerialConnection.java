/*
 * Wraps one jSerialComm port as an IConnection. The constructor sets 8 data bits, one stop bit, no
 * parity, no flow control and semi-blocking reads; open opens the port and starts a daemon reader
 * thread; send writes text as ISO-8859-1 bytes; close marks the connection down and closes the
 * port. The connected and autoReceive flags are volatile because the reader thread and callers
 * share them. The reader idles while auto-receive is off and otherwise copies each received chunk
 * to every registered stream.
 */
package org.obvelin.connector.api.serial;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.obvelin.connector.api.IConnection;

import com.fazecast.jSerialComm.SerialPort;

/**
 * A serial-port connection over jSerialComm (8N1, no flow control). A reader thread copies the received bytes to the
 * registered output streams while auto-receive is on; when the port goes away the connection counts as closed.
 */
public class SerialConnection implements IConnection<SerialPort> {
	static Logger logger = Logger.getLogger(SerialConnection.class);

	/** jSerialComm closes its ports when the JVM ends: that is no lost port */
	private static volatile boolean shuttingDown;
	static {
		// The hook sets shuttingDown so that a failed read at JVM exit is not logged as a lost
		// port.
		SerialPort.addShutdownHook(new Thread() {
			public void run() {
				shuttingDown = true;
			}
		});
	}

	private final SerialPort port;
	private final List<OutputStream> outputStreams = new CopyOnWriteArrayList<OutputStream>();
	private volatile boolean connected;
	private volatile boolean autoReceive;

	public SerialConnection(String portName, int baudRate) {
		port = SerialPort.getCommPort(portName);
		port.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		port.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
		// With a 100 ms semi-blocking timeout, readBytes returns once any byte arrives or after
		// 100 ms with 0, so the reader rechecks its flags at least that often.
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
	}

	/**
	 * Opens the port and starts the reader thread.
	 */
	public void open() throws IOException {
		if (!port.openPort()) {
			throw new IOException("Cannot open serial port " + port.getSystemPortPath() + " (error "
					+ port.getLastErrorCode() + ")");
		}
		// Set before the reader starts, because receive exits at once while connected is false.
		connected = true;
		Thread reader = new Thread(new Runnable() {
			public void run() {
				receive();
			}
		}, "Serial reader " + port.getSystemPortName());
		reader.setDaemon(true);
		reader.start();
		logger.info("Serial port " + port.getSystemPortPath() + " opened at " + port.getBaudRate() + " baud");
	}

	private void receive() {
		byte[] buffer = new byte[4096];
		while (connected) {
			if (!autoReceive) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			int count = port.readBytes(buffer, buffer.length);
			// A negative count means the read failed; closing here makes isConnected return false
			// so callers see that the port was lost.
			if (count < 0) {
				if (connected && !shuttingDown) {
					logger.warn("Serial port " + port.getSystemPortPath() + " lost (error " + port.getLastErrorCode() + ")");
					close();
				}
				return;
			}
			if (count > 0) {
				// Each write gets exactly count bytes in a fresh array, since buffer is reused by
				// the next read; a failing stream is logged and the rest still receive the data.
				byte[] data = Arrays.copyOf(buffer, count);
				for (OutputStream out : outputStreams) {
					try {
						out.write(data);
					} catch (IOException e) {
						logger.debug("Cannot copy received bytes to " + out, e);
					}
				}
			}
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void send(String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		// Also fails on a partial write, when the port takes fewer bytes than were given.
		if (!connected || port.writeBytes(bytes, bytes.length) != bytes.length) {
			throw new IOException("Cannot write to serial port " + port.getSystemPortPath());
		}
	}

	/**
	 * @return the stream that writes straight to the port
	 */
	public OutputStream getRemoteOutputStream() {
		return port.getOutputStream();
	}

	public void setAutoReceive(boolean autoReceive) {
		this.autoReceive = autoReceive;
	}

	public void addOutputStream(OutputStream out) {
		// Null and duplicates are ignored, so no stream receives the same data twice.
		if (out != null && !outputStreams.contains(out)) {
			outputStreams.add(out);
		}
	}

	public void removeOutputStream(OutputStream out) {
		outputStreams.remove(out);
	}

	public void close() {
		// Cleared before closing the port, so the reader loop ends and the read failure caused by
		// closing is not reported as a lost port.
		connected = false;
		if (port.isOpen()) {
			port.closePort();
			logger.info("Serial port " + port.getSystemPortPath() + " closed");
		}
	}
}
