/*
 * Switches the current data model's settings to bit register mode and flips the command's toggle;
 * does nothing if no data model is current.
 */
package org.obvelin.s2.ui.handles;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.runtime.commands.DefineCommands;

public class BitRegisterHandler extends S2AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		DataModel dataModel = getCurrentDataModel();
		if(dataModel == null){
			return null;
		}
		AdvanceSettings advanceSettings = dataModel.getAdvanceSettings();
		
		boolean isBitRegister = advanceSettings.isBitRegister();
		
		// if current is not bit register
		if(!isBitRegister){
			
			// Bit and word modes are kept exclusive; both flags are set before
			// updateRegisterBitType runs.
			advanceSettings.setBitRegister(true); 
			advanceSettings.setWordRegister(false);
			updateRegisterBitType();
			
			// then update state
			updateToogleState(event.getCommand(), DefineCommands.WORD_REGISTER);
		}else{
			// If already in bit mode, only the toggle is reset.
			updateToogleState(event.getCommand(), DefineCommands.BIT_REGISTER);
		}
		return null;
	}

}
