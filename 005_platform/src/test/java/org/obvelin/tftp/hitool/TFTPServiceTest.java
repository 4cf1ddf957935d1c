package org.obvelin.tftp.hitool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TFTP service serves its file to commons-net's TFTPClient on 127.0.0.1, refuses other names and writes, and is
 * stopped only by its owner. It listens on a free port given by its setting, not on 69 (which another program on the
 * machine, such as a stand-in board's server, may hold).
 */
public class TFTPServiceTest {
	@TempDir
	Path dir;

	private final TFTPClient client = new TFTPClient();
	private int port;

	@BeforeEach
	public void choosePort() throws Exception {
		// The port of a socket just closed is likely free, which keeps the test off port 69.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			port = socket.getLocalPort();
		}
		// This must be set before start, which reads it.
		System.setProperty(TFTPService.PORT, Integer.toString(port));
	}

	@AfterEach
	public void stop() {
		client.close();
		// The service is a shared instance, so each test stops it under the owner's name; this
		// does nothing when it is not running.
		TFTPService.TFTP.shutDown("HiTraining");
		System.clearProperty(TFTPService.PORT);
	}

	@Test
	public void servesItsFileOfAnyLength() throws Exception {
		// one short block, and a whole number of blocks (then an empty last block follows)
		for (int length : new int[] { 59, 1024 }) {
			byte[] content = new byte[length];
			// The seed is the length, so each content is the same on every run.
			new Random(length).nextBytes(content);
			File file = dir.resolve("watchdog.bin").toFile();
			Files.write(file.toPath(), content);
			// Starting again stops the server of the previous round first.
			TFTPService.TFTP.start("HiTraining", file);
			assertTrue(TFTPService.TFTP.isStart());
			assertEquals("HiTraining", TFTPService.TFTP.getApplication());
			assertArrayEquals(content, fetch("watchdog.bin"), "length " + length);
		}
	}

	@Test
	public void refusesOtherNamesAndWrites() throws Exception {
		File file = dir.resolve("watchdog.bin").toFile();
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		Files.write(dir.resolve("other.bin"), new byte[] { 4 });
		TFTPService.TFTP.start("HiTraining", file);
		IOException e = assertThrows(IOException.class, () -> fetch("other.bin"));
		// TFTP error code 1 is "file not found".
		assertTrue(e.getMessage().contains("Error code 1"), e.getMessage());
		assertThrows(IOException.class, () -> {
			client.open();
			client.sendFile("watchdog.bin", TFTP.BINARY_MODE, new ByteArrayInputStream(new byte[] { 9 }),
					InetAddress.getLoopbackAddress(), port);
		});
		// The refused write left the file as it was.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void stopsOnlyForItsOwner() throws Exception {
		File file = dir.resolve("watchdog.bin").toFile();
		Files.write(file.toPath(), new byte[] { 1 });
		TFTPService.TFTP.start("HiTraining", file);
		TFTPService.TFTP.shutDown("S2");
		assertTrue(TFTPService.TFTP.isStart());
		TFTPService.TFTP.shutDown("HiTraining");
		assertFalse(TFTPService.TFTP.isStart());
		// With no server answering, the fetch fails after 2 timeouts of 1 s.
		assertThrows(IOException.class, () -> fetch("watchdog.bin"));
	}

	private byte[] fetch(String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.setDefaultTimeout(java.time.Duration.ofSeconds(1));
		client.setMaxTimeouts(2);
		client.open();
		try {
			client.receiveFile(name, TFTP.BINARY_MODE, out, InetAddress.getLoopbackAddress(), port);
		} finally {
			client.close();
		}
		return out.toByteArray();
	}
}
