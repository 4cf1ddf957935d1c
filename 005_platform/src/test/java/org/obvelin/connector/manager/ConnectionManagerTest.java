package org.obvelin.connector.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.serial.SerialConnection;

/**
 * The connection manager opens the serial port its setting names (here a pseudo-terminal whose other end, a Python
 * program, answers every byte in upper case), the connection sends and receives bytes as they are, and the
 * listeners hear of the opening and the loss of the port.
 */
public class ConnectionManagerTest {
	private static final String UPPER_ECHO = "import os, pty, sys\n"
			+ "m, s = pty.openpty()\n"
			+ "print(os.ttyname(s), flush=True)\n"
			+ "while True:\n"
			+ "    data = os.read(m, 1024)\n"
			+ "    if data == b'quit\\n': sys.exit(0)\n"
			+ "    os.write(m, data.upper())\n";

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final IManagerChangedListener2 listener = new IManagerChangedListener2() {
		public void activeConnectionChanged() {
			events.add("changed");
		}

		public void connectionSettingRemoved(IConnectorSetting connectionSettings) {
		}

		public void connectionSettingAdded(IConnectorSetting connectionSettings) {
		}

		public void connected(IConnection<?> connection) {
			events.add("connected " + connection.isConnected());
		}

		public void unconnectioning(IConnection<?> connection) {
			events.add("unconnectioning " + connection.isConnected());
		}

		public void unconnectioned(IConnection<?> connection) {
			events.add("unconnectioned " + connection.isConnected());
		}
	};
	private Process board;

	@BeforeEach
	public void startBoard() throws Exception {
		board = new ProcessBuilder("python3", "-c", UPPER_ECHO).redirectErrorStream(true).start();
		String pty = new BufferedReader(new InputStreamReader(board.getInputStream())).readLine();
		System.setProperty(ConnectionManager.PORT, pty);
		ConnectionManager.INSTANCE.addManagerChangedListener(listener);
	}

	@AfterEach
	public void stopBoard() throws Exception {
		IConnection<?> connection = ConnectionManager.INSTANCE.getActiveConnection();
		if (connection != null) {
			connection.close();
		}
		System.clearProperty(ConnectionManager.PORT);
		ConnectionManager.INSTANCE.getActiveConnection();
		ConnectionManager.INSTANCE.removeManagerChangedListener(listener);
		board.destroy();
		board.waitFor();
	}

	@Test
	public void opensTheSettingsPortAndSendsAndReceivesBytesAsTheyAre() throws Exception {
		IConnection<?> connection = ConnectionManager.INSTANCE.getActiveConnection();
		assertTrue(connection instanceof SerialConnection);
		assertTrue(connection.isConnected());
		assertEquals(List.of("connected true", "changed"), events);
		assertSame(connection, ConnectionManager.INSTANCE.getActiveConnection());
		assertEquals(2, events.size());

		ByteArrayOutputStream received = new ByteArrayOutputStream();
		connection.addOutputStream(received);
		connection.setAutoReceive(true);
		connection.send("himd.l 0x20110100 0xff\n\u0003");
		((SerialConnection) connection).getRemoteOutputStream().write(3);
		assertEquals("HIMD.L 0X20110100 0XFF\n\u0003\u0003", waitFor(received, 25));

	}

	@Test
	public void dropsALostPortAndOpensItAgainWhenAskedFor() throws Exception {
		IConnection<?> connection = ConnectionManager.INSTANCE.getActiveConnection();
		connection.setAutoReceive(true);
		connection.send("quit\n");
		board.waitFor();
		for (int i = 0; i < 50 && connection.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertFalse(connection.isConnected());
		events.clear();
		assertNull(ConnectionManager.INSTANCE.getActiveConnection());
		assertEquals(List.of("unconnectioned false", "changed"), events);
	}

	@Test
	public void givesNoConnectionWithoutAPort() {
		System.clearProperty(ConnectionManager.PORT);
		assertNull(ConnectionManager.INSTANCE.getActiveConnection());
		assertTrue(events.isEmpty());
	}

	private static String waitFor(ByteArrayOutputStream received, int count) throws InterruptedException {
		for (int i = 0; i < 50 && received.size() < count; i++) {
			Thread.sleep(100);
		}
		return received.toString();
	}
}
