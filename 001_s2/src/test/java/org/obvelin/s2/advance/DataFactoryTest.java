package org.obvelin.s2.advance;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.obvelin.s2.model.DataModel;

/**
 * The error-rate values that the auto-update tasks hand to the DataFactory, while the monitor's thread copies them.
 */
public class DataFactoryTest {

	@Test
	public void copiesTakenWhileValuesArriveAreWhole() throws Exception {
		final DataFactory factory = new DataFactory(new DataModel(), null);
		// Reflection reaches functionNameArr; slot 0 is given the name that the events below
		// carry.
		Field names = DataFactory.class.getDeclaredField("functionNameArr");
		names.setAccessible(true);
		((String[]) names.get(factory))[0] = "regs#get_ber"; // the model's "Error Rate" monitor function
		Thread task = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				// Delivers values without pause until interrupted, so the copies overlap with
				// writes.
				factory.propertyChange(new PropertyChangeEvent(this, "regs#get_ber", null, "error=ok,return=0.001"));
			}
		});
		task.start();
		try {
			for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end;) {
				Thread.yield(); // the monitor's thread sleeps between its copies
				for (ViewData data : factory.getErrorRateDataList()) {
					assertNotNull(data);
				}
			}
		} finally {
			// Interrupt, then join, so the task has stopped before the test returns.
			task.interrupt();
			task.join();
		}
	}
}
