/*
 * Eclipse command handler that opens the command view through IDEHelper when executed, and is
 * enabled only while IDEHelper reports the training tool; it keeps no state and registers no
 * listeners.
 */
package com.obvelin.huawei.ddrtraining;

import com.obvelin.huawei.ddrtraining.ui.IDEHelper;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;

public class OpenCommandViewHandler implements IHandler{

	public void addHandlerListener(IHandlerListener handlerListener) {}

	public void dispose() {
		
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IDEHelper.openCommandView();
		// The command produces no result value, so null is returned to the framework.
		return null;
	}

	public boolean isEnabled() {
		// Checked on each query, so enablement follows IDEHelper's current answer.
		return IDEHelper.isHiTrainingTool();
	}

	public boolean isHandled() {
		return true;
	}

	public void removeHandlerListener(IHandlerListener handlerListener) {}
	
}
