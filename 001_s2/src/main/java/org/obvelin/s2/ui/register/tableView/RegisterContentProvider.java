/*
 * Supplies a JFace structured viewer with the registers of one Segment, or of every Segment in a
 * collection, picking word or bit registers by a flag read on each request.
 */
package org.obvelin.s2.ui.register.tableView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.obvelin.s2.model.Segment;

public class RegisterContentProvider implements IStructuredContentProvider{

	/**
	 * if true, treat this bit register as word register; or treat it as bit register
	 */
	private boolean wordRegister = false;
	
	public void dispose() {	
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {		
	}

	public Object[] getElements(Object inputElement) {		
		List<Object> result = new ArrayList<Object>();
		// Collection items that are not Segments are skipped, and any other input type yields an
		// empty array.
		if (inputElement instanceof Collection) {
			for (Object object : (Collection) inputElement) {
				if (object instanceof Segment) {
					if(isWordRegister()){
						result.addAll(((Segment) object).getWordRegisters());
					}else{
						result.addAll(((Segment) object).getBitRegisters());	
					}							
				}
			}
		}else if(inputElement instanceof Segment){
			if(isWordRegister()){
				result.addAll(((Segment) inputElement).getWordRegisters());
			}else{
				result.addAll(((Segment) inputElement).getBitRegisters());	
			}				
		}
		// Registers from several segments are appended in collection order, with no duplicate
		// removal.
		return result.toArray();
	}
	
	public boolean isWordRegister() {
		return wordRegister;
	}

	/**
	 * A change takes effect only on the next getElements call.
	 */
	public void setWordRegister(boolean wordRegister) {
		this.wordRegister = wordRegister;
	}

}
