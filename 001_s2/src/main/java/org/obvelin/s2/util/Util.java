package org.obvelin.s2.util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.cmm.I2CUsbDLL;
import org.obvelin.s2.model.DataModel;

public class Util {
	
	private static boolean DIALOG_OPENNING = false;

	/**
	 * Judge is the dialog openning
	 */
	public static boolean isDialogOpenning(){
		return DIALOG_OPENNING;
	}
	/**
	 * Set the flag DIALOG_OPENNING to true
	 */
	public static void dialogOpenning(){
		DIALOG_OPENNING = true;
	}
	/**
	 * Set the flag DIALOG_OPENNING to false
	 */
	public static void dialogClosed(){
		Job job = new Job(""){
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				DIALOG_OPENNING = false;
				return Status.OK_STATUS;
			}
		};
		job.schedule(500);
	}
	/**
	 * create whitespace with a specific length
	 * @param count the length of whitespace
	 * @return the whitespace string
	 */
	public static String createWhiteSpace(int count){
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<count;i++){
			sb.append(" ");
		}
		return sb.toString();
	}
	/**
	 * Delegate the current used device address
	 */
	public static int getDevAddress(DataModel datamodel){
		if(datamodel == null){
			if(COMM.INSTANCE.isUsb()){
				return I2CUsbDLL.INSTANCE.getDevAddress();
			}else{
				return I2CDLL.INSTANCE.getDevAddress();
			}
		}else{
			return datamodel.getDevAddress();
		}
	}
	
}
