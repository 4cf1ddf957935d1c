/*
 * Switches the current model's registers to word mode, doing nothing when no model is open. If
 * word mode is off, it sets the word flag and clears the bit flag. It then has the main view
 * refresh register types and flips the bit-register toggle state.
 */
package org.obvelin.s2.ui.handles;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.runtime.commands.DefineCommands;

public class WordRegisterHandler extends S2AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		DataModel dataModel = this.getCurrentDataModel();
		if (dataModel == null) {
			return null;
		}

		AdvanceSettings settings = dataModel.getAdvanceSettings();
		boolean wordRegister = settings.isWordRegister();
		if (!wordRegister) {
			settings.setWordRegister(true);
			settings.setBitRegister(false);
			this.updateRegisterBitType();
			this.updateToogleState(event.getCommand(),
					DefineCommands.BIT_REGISTER);
		} else {
			// Already in word mode: only toggle states change.
			this.updateToogleState(event.getCommand(),
					DefineCommands.WORD_REGISTER);
		}
		return null;
	}
}
