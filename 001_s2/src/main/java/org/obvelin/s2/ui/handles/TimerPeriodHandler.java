/*
 * Lets the user edit the timer period in the current data model's advance settings. When the value
 * changes, the new period is passed to the current scheduled executor manager, which is then
 * restarted. With no current data model, the command does nothing.
 */
package org.obvelin.s2.ui.handles;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.runtime.ScheduledExecutorManager;

public class TimerPeriodHandler extends S2AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		final DataModel dataModel = this.getCurrentDataModel();
		if (dataModel == null) {
			return null;
		}
		AdvanceSettings settings = dataModel.getAdvanceSettings();
		int oldTimerPeriod = settings.getTimerPeriod();
		InputDialog dialog = new InputDialog(HandlerUtil.getActiveShell(event),
				Messages.TimerPeriodHandler_changeTimePeriod,
				Messages.TimerPeriodHandler_inputTimerPeriod, oldTimerPeriod + "",
				new IInputValidator() {
					// Accepts only non-negative integers: "250" and "0" pass, "-5" gets the
					// not-smaller message, and "abc" or a number beyond int range fails parsing.
					public String isValid(String newText) {
						if (newText.length() == 0) {
							return Messages.TimerPeriodHandler_valueNotBeEmpty;
						}
						try {
							int iniputValue = Integer.parseInt(newText);
							if (iniputValue >= 0) {
								return null;
							}
							return Messages.TimerPeriodHandler_valueNotSmaller;
						} catch (NumberFormatException e) {
							return Messages.TimerPeriodHandler_inputValueInteger
									+ Messages.TimerPeriodHandler_valueShouldSmaller;
						}
					}
				});
		if (dialog.open() == InputDialog.OK) {
			// JFace enables OK only while the validator returns null, so this parse receives text
			// the validator accepted.
			int newTimerPeriod = Integer.parseInt(dialog.getValue());
			// An unchanged value skips the restart; with no manager, only the stored setting
			// changes.
			if (newTimerPeriod != oldTimerPeriod) {
				settings.setTimerPeriod(newTimerPeriod);
				ScheduledExecutorManager sem = this
						.getCurrentScheduledExecutorManager();
				if (sem != null) {
					sem.setSchedulePeriod(newTimerPeriod);
					sem.restart();
				}
			}
		}
		return null;
	}
}
