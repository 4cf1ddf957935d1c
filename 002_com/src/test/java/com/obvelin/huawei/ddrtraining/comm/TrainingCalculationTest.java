package com.obvelin.huawei.ddrtraining.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvelin.huawei.ddrtraining.model.Group;
import com.obvelin.huawei.ddrtraining.model.RegisterGroup;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

/**
 * What a training makes of its groups and its best values, without a board: the DM of a bit training and the group
 * whose default value a retry writes first.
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
		// The max register DQS is left out: the mean of 3 and 4 is 3.5, rounded to 4; with DQS it
		// would be 5.
		assertEquals("DM:\t4", sb.toString());
	}

	@Test
	public void noDmWhenOnlyTheMaxRegisterHasABestValue() {
		LinkedHashMap<String, Integer> best = new LinkedHashMap<String, Integer>();
		best.put("DQS", 9);
		StringBuilder sb = new StringBuilder();
		DataHelper.calcDM(best, sb, "DQS");
		// With only the max register, nothing is averaged or appended.
		assertEquals("", sb.toString());
	}

	@Test
	public void aRetryWritesNoDefaultWhenTheGroupsBeforeHaveNone() throws Exception {
		// the shipped config.xml: down sweep, init row, up sweep
		RegisterGroup down = new RegisterGroup();
		down.setMinvalue(0);
		RegisterGroup init = new RegisterGroup();
		init.setInitValue(true);
		RegisterGroup up = new RegisterGroup();
		up.setMaxvalue(15);
		Group group = new Group();
		group.getRegisterGroups().add(down);
		group.getRegisterGroups().add(init);
		group.getRegisterGroups().add(up);
		Method find = ScriptRunner.class.getDeclaredMethod("findPreDefaultRegisterGroup", Group.class,
				RegisterGroup.class);
		find.setAccessible(true);
		// Neither group before the up sweep sets a default value, so none is returned.
		assertNull(find.invoke(ScriptRunner.runner, group, up));
	}
}
