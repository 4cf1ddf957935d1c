/*
 * Runs one scheduled invocation of a function and stores the outcome under the function name in
 * the function manager's RuntimeDataMap, so each run replaces the previous value. Failures are not
 * thrown; they become error strings prefixed with ERROR_KEY and are stored the same way.
 */
package org.obvelin.s2.runtime;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.exceptions.ApplicationNotExistException;

/**
 * This is independent task used for auto fresh task
 * 
 */
public class FunctionAutoInvocationTask extends FunctionInvocationTask
		implements Runnable {
	static Logger logger = Logger.getLogger(FunctionAutoInvocationTask.class);
	
	public FunctionAutoInvocationTask(String functionName, String params,
			FunctionManager functionManager, boolean needPopup,DataModel dataModel) {
		super(functionName, params, functionManager, needPopup,dataModel);
	}
	
	public void run() {
		
		// Thread.interrupted also clears the flag. A run that starts after its future was
		// cancelled with interruption exits without launching the application or writing to the
		// map.
		if(Thread.interrupted()){
			return ;
		}
		
		String result = null;
		try
		{
			result = this.execute();
		} catch (ApplicationNotExistException e)
		{
			result = ERROR_KEY + "Error during calling function:" + functionName
					+ ", details: " + e.getMessage();
			logger.warn(result);
			// Storing the error under the function name overwrites the last good value, so readers
			// see the failure instead of stale data.
			functionManager.getRuntimeDataMap().put(functionName, result); 
			return ;
		}
		catch (IOException e)
		{
			result = ERROR_KEY + "Error during calling function:" + functionName
					+ ", IO error, check app failed";
			logger.warn(result);
			functionManager.getRuntimeDataMap().put(functionName, result); 
			return ;
		}
		catch (InterruptedException e)
		{
			result = ERROR_KEY + "Error during calling function:" + functionName
					+ ", execution is interrupted.";
			logger.warn(result);
			functionManager.getRuntimeDataMap().put(functionName, result); 
			return ;
		}
		
		logger.debug(functionName + "----Execute result:" + result);
		// The result is null when the application printed no line, and that null is passed to put
		// as it is.
		functionManager.getRuntimeDataMap().put(functionName, result); 
	}

}
