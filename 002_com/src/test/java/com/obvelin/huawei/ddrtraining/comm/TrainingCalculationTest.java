package com.obvelin.huawei.ddrtraining.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

/**
 * What a training makes of its best values, without a board: the DM of a bit training.
 */
public class TrainingCalculationTest {

	@Test
	public void dmIsTheRoundedMeanOfTheBestValues() {
		LinkedHashMap<String, Integer> best = new LinkedHashMap<String, Integer>();
		best.put("DQS", 9);
		best.put("DQ0", 3);
		best.put("DQ1", 4);
		StringBuilder sb = new StringBuilder();
		DataHelper.calcDM(best, sb, "DQS");
		assertEquals("DM:\t4", sb.toString());
	}

	@Test
	public void noDmWhenOnlyTheMaxRegisterHasABestValue() {
		LinkedHashMap<String, Integer> best = new LinkedHashMap<String, Integer>();
		best.put("DQS", 9);
		StringBuilder sb = new StringBuilder();
		DataHelper.calcDM(best, sb, "DQS");
		assertEquals("", sb.toString());
	}
}
