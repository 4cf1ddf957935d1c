package org.obvelin.s2.ui.handles;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.DataModel;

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
					"org.obvelin.s2.ide.command.bitRegister");
		} else {
			this.updateToogleState(event.getCommand(),
					"org.obvelin.s2.ide.command.wordRegister");
		}
		return null;
	}
}
