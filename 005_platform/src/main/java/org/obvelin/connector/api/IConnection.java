package org.obvelin.connector.api;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A connection to a board: commands go out as they are, and with auto-receive on every received byte is copied to
 * each registered output stream.
 *
 * @param <S> the transport under the connection
 */
public interface IConnection<S> {

	boolean isConnected();

	/**
	 * Writes each character of the text as one byte, unchanged (character 3 is Ctrl-C).
	 */
	void send(String text) throws IOException;

	void setAutoReceive(boolean autoReceive);

	void addOutputStream(OutputStream out);

	void removeOutputStream(OutputStream out);

	void close();
}
