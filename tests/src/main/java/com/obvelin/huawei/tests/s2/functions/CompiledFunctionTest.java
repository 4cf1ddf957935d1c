/*
 * Checks the config's C functions end to end. Loading compiles each app with TCC and fills the
 * function manager's map. Buttons run their function after the parameter dialog is answered. The
 * spectrum function is called directly through a FunctionManualInvocationTask. Results are read
 * from the result shell, the control's log or the task's string output, which DataHelper parses.
 */
package com.obvelin.huawei.tests.s2.functions;

import static com.obvelin.huawei.tests.s2.functions.S2Functions.answerParameters;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.button;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.click;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.closeShell;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.waitForLog;
import static com.obvelin.huawei.tests.s2.functions.S2Functions.writeThroughTable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.runtime.FunctionManualInvocationTask;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.util.DataHelper;
import org.obvelin.s2.util.TccPathUtil;

import com.obvelin.huawei.tests.UIThread;

/**
 * The config's C functions compiled by TCC into their apps, and run by hand: a user button, the spectrum view's
 * function source, and a function that reports an error.
 */
public class CompiledFunctionTest {

	private MainTabItemControl control;

	@AfterEach
	public void close() throws Exception {
		S2Functions.close(control);
	}

	/** "regs" has no include folder; "conv" needs conv.h from the folder its own CSIncludes group names */
	@Test
	public void everyAppOfTheConfigIsCompiled() throws Exception {
		control = S2Functions.load(null);
		// No error may be flagged on the model after load, and both apps' files must exist.
		assertFalse(control.getDataModel().isHaveError());
		assertTrue(TccPathUtil.findCAppFile("regs", true).isFile());
		assertTrue(TccPathUtil.findCAppFile("conv", true).isFile());
		// Keys have the form app#function, and the TreeSet sorts them so the comparison does not
		// depend on the map's order.
		assertEquals("[conv#scaled, regs#check_i2c, regs#get_ber, regs#get_cn, regs#lamp, regs#level, regs#read_reg,"
				+ " regs#slow, regs#spectrum, regs#write_reg]",
				new TreeSet<String>(control.getFunctionManager().getFunctionMap().keySet()).toString());
	}

	/** Read (param: register) reads what the register table wrote; its dialog's parameter replaces the default */
	@Test
	public void buttonRunsItsFunctionWithTheParametersOfItsDialog() throws Exception {
		control = S2Functions.load(null);
		UIThread.call(() -> {
			writeThroughTable(control, "VALUE", "3C");
			// The answer is set up before the click because the parameter dialog opens during it,
			// on this same UI thread.
			answerParameters("0x20");
			click(button(control, "Read"));
			return null;
		});
		// 0x3C, written through the table, comes back as decimal 60. closeShell returns the result
		// shell's text.
		assertEquals("Function regs#read_reg returned: 60", closeShell(Messages.MainTabItemControl_functionExecuteResult));
		waitForLog(control, "Button push: Read OK");
	}

	@Test
	public void functionReportingAnErrorIsLoggedAsFailed() throws Exception {
		control = S2Functions.load(null);
		UIThread.call(() -> {
			answerParameters("0x100,1");
			click(button(control, "Write"));
			return null;
		});
		// 0x100 is the register argument the function refuses. Its error text and then the
		// button's failure line must both reach the log.
		waitForLog(control, "The regs#write_reg executes failed, error:write failed: 0x100=0x1 is out of range");
		waitForLog(control, "Butoon push:Write, failed.");
	}

	/** as the spectrum view asks its function for samples {x,y}#{x,y}… */
	@Test
	public void spectrumFunctionAnswersItsSamples() throws Exception {
		control = S2Functions.load(null);
		UIThread.call(() -> {
			writeThroughTable(control, "AMPLITUDE", "2");
			return null;
		});
		DataModel model = control.getDataModel();
		// Runs the spectrum function by name with empty parameters on its own thread, and get
		// waits at most 5 s for the output.
		FutureTask<String> task = new FutureTask<String>(new FunctionManualInvocationTask(
				model.getAdvanceSettings().getSpectrumFunction().getName(), "",
				control.getDataFactory().getFunctionManager(), false, model));
		new Thread(task).start();
		// The parsed output holds a status at index 0 and the payload at index 1.
		String[] result = DataHelper.parseExcuteResult(task.get(5000, TimeUnit.MILLISECONDS));
		assertFalse(DataHelper.isFailed(result[0]));
		// Eight samples for x = 0..7, written as {x,y} pairs joined by #, with AMPLITUDE 2 in the
		// register table.
		assertEquals("{0,0}#{1,14}#{2,20}#{3,14}#{4,0}#{5,-14}#{6,-20}#{7,-14}", result[1]);
	}
}
