/*
 * Serves one file read-only over TFTP to any client that asks for it by name. start binds the
 * listening UDP socket and gives it to a daemon listener thread, which starts a transfer thread
 * for each read request and refuses write requests. Each transfer sends the file in blocks on its
 * own socket and waits for each block's acknowledgement. The listener stops once the volatile
 * server field no longer holds its own socket, which shutDown or a new start arranges.
 */
package org.obvelin.tftp.hitool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.log4j.Logger;

/**
 * A read-only TFTP server (UDP port 69, or the setting {@value #PORT}) that serves one file under its own name to
 * whoever asks, over commons-net's packet classes. It is owned by the application that started it.
 */
public class TFTPService {
	/** System property: the UDP port to listen on */
	public static final String PORT = "hitool.tftp.port";

	public static TFTPService TFTP = new TFTPService();

	static Logger logger = Logger.getLogger(TFTPService.class);

	private static final int RETRIES = 5;
	/**
	 * Milliseconds: the receive timeout of each transfer socket, and the longest wait in shutDown
	 * for the listener thread.
	 */
	private static final int TIMEOUT = 1000;

	private String application;
	private File file;
	private volatile TFTP server;
	private Thread listener;

	/**
	 * Starts serving the file (after stopping a server already running).
	 * 
	 * @throws SocketException when the port cannot be bound
	 */
	public synchronized void start(String application, File file) throws SocketException {
		if (server != null) {
			// Passes the current owner, so shutDown passes its owner check and frees the port
			// before the new bind.
			shutDown(this.application);
		}
		final TFTP tftp = new TFTP();
		// Integer.getInteger gives the TFTP default port 69 when the property is unset or not a
		// number.
		tftp.open(Integer.getInteger(PORT, org.apache.commons.net.tftp.TFTP.DEFAULT_PORT));
		// no receive timeout: the listener waits for requests until shutDown closes the socket
		tftp.setSoTimeout(0);
		this.server = tftp;
		this.application = application;
		this.file = file;
		listener = new Thread(new Runnable() {
			public void run() {
				listen(tftp);
			}
		}, "TFTP server");
		listener.setDaemon(true);
		listener.start();
		logger.info("TFTP service of " + application + " serves " + file + " on port " + tftp.getLocalPort());
	}

	public synchronized String getApplication() {
		return application;
	}

	public synchronized boolean isStart() {
		return server != null;
	}

	/**
	 * Stops the server if the application owns it; the port is free when this returns.
	 */
	public synchronized void shutDown(String application) {
		// A null name or another application's name leaves the server running.
		if (server == null || application == null || !application.equals(this.application)) {
			return;
		}
		TFTP closing = server;
		// Cleared before closing, so the listener, when receive fails on the closed socket, finds
		// itself replaced and leaves its loop.
		server = null;
		closing.close();
		try {
			// the socket is released once the thread blocked in receive has left it
			listener.join(TIMEOUT);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		logger.info("TFTP service of " + application + " stopped");
	}

	private void listen(TFTP tftp) {
		while (server == tftp) {
			try {
				TFTPPacket packet = tftp.receive();
				if (packet instanceof TFTPReadRequestPacket) {
					final TFTPReadRequestPacket request = (TFTPReadRequestPacket) packet;
					// Resolved under the lock when the request arrives, so a later start with
					// another file does not change this transfer.
					final File served = served(request.getFilename());
					new Thread(new Runnable() {
						public void run() {
							transfer(request, served);
						}
					}, "TFTP transfer").start();
				} else if (packet.getType() == TFTPPacket.WRITE_REQUEST) {
					tftp.send(new TFTPErrorPacket(packet.getAddress(), packet.getPort(), TFTPErrorPacket.ILLEGAL_OPERATION,
							"Read-only server"));
				}
			} catch (TFTPPacketException e) {
				logger.warn("Bad TFTP packet: " + e.getMessage());
			} catch (Exception e) {
				// After shutDown the failure comes from the closed socket, so it is not logged.
				if (server == tftp) {
					logger.warn("TFTP service: " + e.getMessage());
				}
			}
		}
	}

	private synchronized File served(String name) {
		// Keeps what follows the last slash or backslash: "boot/a.bin" and "boot\\a.bin" both give
		// "a.bin"; with neither, -1 + 1 = 0 keeps the whole name.
		String requested = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		return file != null && file.getName().equals(requested) && file.isFile() ? file : null;
	}

	private void transfer(TFTPReadRequestPacket request, File served) {
		TFTP tftp = new TFTP();
		try {
			// A fresh socket on a free local port, so the transfer runs apart from the listening
			// port.
			tftp.open();
			tftp.setSoTimeout(TIMEOUT);
			if (served == null) {
				logger.warn("TFTP: " + request.getFilename() + " not found");
				tftp.send(new TFTPErrorPacket(request.getAddress(), request.getPort(), TFTPErrorPacket.FILE_NOT_FOUND,
						"File not found"));
				return;
			}
			InputStream in = new FileInputStream(served);
			try {
				byte[] data = new byte[TFTPDataPacket.MAX_DATA_LENGTH];
				int block = 1;
				int length;
				do {
					// readNBytes fills the buffer unless the file ends, so only the last block is
					// short: a 1024-byte file goes as two full blocks and an empty block 3 that
					// tells the client the file has ended.
					length = in.readNBytes(data, 0, data.length);
					TFTPDataPacket packet = new TFTPDataPacket(request.getAddress(), request.getPort(), block, data, 0, length);
					if (!sendAndWaitAck(tftp, packet)) {
						logger.warn("TFTP: no acknowledgement for block " + block + " of " + served.getName());
						return;
					}
					// Block numbers are 16 bits: 65535 is followed by 0.
					block = (block + 1) & 0xFFFF;
				} while (length == data.length);
			} finally {
				in.close();
			}
			logger.info("TFTP: sent " + served.getName() + " to " + request.getAddress().getHostAddress());
		} catch (IOException e) {
			logger.warn("TFTP transfer failed: " + e.getMessage());
		} finally {
			tftp.close();
		}
	}

	/**
	 * Sends the block up to RETRIES times; after each send it reads replies until an
	 * acknowledgement of this block (true) or an error packet (false). Replies from another
	 * address or port and acknowledgements of other blocks are skipped; a receive timeout or a
	 * malformed packet leads to the next send.
	 */
	private boolean sendAndWaitAck(TFTP tftp, TFTPDataPacket packet) throws IOException {
		for (int i = 0; i < RETRIES; i++) {
			tftp.send(packet);
			try {
				while (true) {
					TFTPPacket reply = tftp.receive();
					if (reply.getPort() != packet.getPort() || !reply.getAddress().equals(packet.getAddress())) {
						continue;
					}
					if (reply instanceof TFTPAckPacket && ((TFTPAckPacket) reply).getBlockNumber() == packet.getBlockNumber()) {
						return true;
					}
					if (reply instanceof TFTPErrorPacket) {
						return false;
					}
				}
			} catch (InterruptedIOException e) {
				// resend
			} catch (TFTPPacketException e) {
				// resend
			}
		}
		return false;
	}
}
