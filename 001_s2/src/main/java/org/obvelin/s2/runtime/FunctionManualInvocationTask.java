/*
 * Runs a function once on request and returns its output as the result of call(). Failures are
 * returned as ERROR_KEY-prefixed messages instead of being thrown, and a null output becomes an
 * empty string. With needPopup set, real output gets the POPUP_RESULT_KEY prefix. Unlike the
 * scheduled task, it writes nothing to RuntimeDataMap.
 */
package org.obvelin.s2.runtime;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.exceptions.ApplicationNotExistException;

/**
 * This is independent task used for manual execution
 * 
 */
public class FunctionManualInvocationTask extends FunctionInvocationTask
		implements Callable<String>
{

	static Logger logger = Logger.getLogger(FunctionManualInvocationTask.class);

	public FunctionManualInvocationTask(String functionName, String params,
			FunctionManager functionManager, boolean needPopup,DataModel dataModel)
	{
		super(functionName, params, functionManager, needPopup,dataModel);
	}
	
	public String call()
	{
				// Clears the interrupt flag and returns an empty string without the error prefix,
				// so the caller cannot tell this case from empty output.
				if(Thread.interrupted()){
					logger.warn("Current Thread is interrupted");
					return "";
				}
				
				String result = null;
				try
				{
					result = this.execute();
				} catch (ApplicationNotExistException e)
				{
					result = ERROR_KEY + "Error during calling function:" + this.functionName
							+ ", details: " + e.getMessage();
					logger.warn(result);
					return result;
				}
				catch (IOException e)
				{
					result = ERROR_KEY + "Error during calling function:" + this.functionName
							+ ", IO error, check app failed";
					logger.warn(result);
					return result;
				}
				catch (InterruptedException e)
				{
					result = ERROR_KEY + "Error during calling function:" + this.functionName
							+ ", execution is interrupted.";
					logger.warn(result);
					return result;
				}
				
				// Error messages have already returned above, so they never get the popup prefix.
				// A null output is not prefixed either.
				if (this.needPopup && result != null)
				{
					result = POPUP_RESULT_KEY + result;
				}
				
				logger.debug("--Calling function:"+this.functionName+", Execute result:"+result);
				return result==null?"":result;
			
	}
}
