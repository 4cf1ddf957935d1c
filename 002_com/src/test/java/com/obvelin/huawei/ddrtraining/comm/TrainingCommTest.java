/*
 * Stresses TrainingComm's reply buffer: a reader thread writes a million 'x' bytes into
 * currentReceivedOut while the test thread keeps calling outputBuffer, and an appender counts the
 * 'x' characters that each clear logs. The total must equal the bytes written.
 */
package com.obvelin.huawei.ddrtraining.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/**
 * The buffer of the board's replies, filled by the serial reader thread while the job thread clears it.
 */
public class TrainingCommTest {

	@Test
	public void noByteIsLostWhileTheBufferIsClearedAsItFills() throws Exception {
		final int bytes = 1000000;
		final AtomicLong cleared = new AtomicLong();
		// outputBuffer logs what it clears
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				String text = event.getRenderedMessage();
				for (int i = 0; i < text.length(); i++) {
					if (text.charAt(i) == 'x') {
						cleared.incrementAndGet();
					}
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		final TrainingComm comm = TrainingComm.INSTANCE;
		// Drains what earlier use left in the shared singleton before the counting appender is
		// attached, so those bytes are not counted.
		comm.outputBuffer();
		Logger logger = Logger.getLogger(TrainingComm.class);
		logger.addAppender(appender);
		// Keeps the million logged characters away from the parent appenders; the finally block
		// restores it.
		logger.setAdditivity(false);
		try {
			Thread reader = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < bytes; i++) {
							comm.currentReceivedOut.write('x');
						}
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			};
			reader.start();
			while (reader.isAlive()) {
				comm.outputBuffer();
			}
			// A last clear after the reader has ended catches the bytes written since the previous
			// clear.
			comm.outputBuffer();
			assertEquals(bytes, cleared.get());
		} finally {
			logger.setAdditivity(true);
			logger.removeAppender(appender);
		}
	}
}
