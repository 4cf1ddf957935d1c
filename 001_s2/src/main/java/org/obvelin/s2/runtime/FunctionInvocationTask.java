/*
 * Launches the compiled application behind a function as a child process and returns the last line
 * it wrote to standard output. The constructor splits a name such as "app#method" into the
 * application to run and the method passed as a command-line argument. execute finds the
 * application, or for developers compiles it first, and builds the argument list from
 * getFullParam. It lists the process in the DataModel while it runs and destroys it afterwards.
 * Subclasses decide how the result and errors are reported.
 */
package org.obvelin.s2.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.cmm.I2CUsbDLL;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.exceptions.ApplicationNotExistException;
import org.obvelin.s2.privilege.PrivilegeManager;
import org.obvelin.s2.util.TccPathUtil;
import org.obvelin.s2.util.Util;

/**
 * Base task that runs the compiled application of a function and returns its last output line.
 * 
 */
public abstract class FunctionInvocationTask
{
	/**
	 * 30 * 100 = 3000 ms, the longest time execute polls for a freshly compiled application file
	 * to appear.
	 */
	public final static int waitForCompileLong = 30 * 100; // default wait 3 seconds (milliseconds)
	public final static int waitForExecutingLong = 50 * 100 ; // default wait 5 seconds (milliseconds)
	
	/**
	 * The manual task adds this prefix to a real result when needPopup is set.
	 */
	public static final String POPUP_RESULT_KEY = "POPUP.RESULT.KEY.";
	/**
	 * Prefix that marks a result string as an error message instead of application output.
	 */
	public static final String ERROR_KEY = "ERROR.KEY.";
	
	protected String functionName;
	protected String appName;     // for #
	protected String methodName;  // for #
	protected File srcfile;
	protected String params = "";
	
	protected FunctionManager functionManager; // container
	DataModel dataModel;

	protected boolean needPopup;

	static Logger logger = Logger.getLogger(FunctionInvocationTask.class);

	/*
	 * Construct an instance of FunctionInvocationTask. 
	 * @param functionName Target function name.
	 * @param params Function parameters, which should be in formats like param1, param2,param3...
	 * @param functionManager Instance of FunctionManager.
	 * @param needPopup If value returned by this function should be printed out by popup.
	 */
	public FunctionInvocationTask(String functionName, String params,
			FunctionManager functionManager, boolean needPopup,DataModel dataModel)
	{
		this.functionName = functionName;
		
		// Without '#', both parts equal the whole name, so "read" runs app "read" with method
		// "read". "board#read" runs app "board" with method "read". Text after a second '#' is
		// dropped.
		if (this.functionName.indexOf("#")==-1)
		{
			this.appName = this.functionName;
			this.methodName = this.functionName;
		}
		else
		{
			String[] split = this.functionName.split("#");
			this.appName = split[0];
			this.methodName = split[1];
		}
		
		this.dataModel=dataModel;
		this.params = params;
		// The lookup uses the full function name, so srcfile is null when the map has no entry for
		// it.
		this.srcfile = functionManager.getFunctionMap().get(functionName);
		this.needPopup = needPopup;
		this.functionManager = functionManager;
	}
	
	protected String execute() throws IOException, InterruptedException, ApplicationNotExistException
	{
		File appFile = TccPathUtil.findCAppFile(this.appName,dataModel.isMain());
		
		String executeStr = "";
		// Compile the function if its application does not exist yet
		if ((!appFile.exists())&&(PrivilegeManager.isDeveloper() == true))
		{
			functionManager.compileFunction(this.srcfile, appFile);
			long beginTime = System.currentTimeMillis();
			// Polls every 500 ms. Once more than 3000 ms have passed without the file appearing,
			// it throws ApplicationNotExistException.
			while (!appFile.exists())
			{
				if (System.currentTimeMillis() - beginTime > waitForCompileLong)
				{
					logger.warn("Timeout, Application is not created");
					throw new ApplicationNotExistException("execution failed, application is not created.");
				}
				Thread.sleep(500);
			}
		}

		if (!appFile.exists())
		{
			logger.warn("No application found for " + this.functionName);
			throw new ApplicationNotExistException("execution failed, application is not created");
		}
		
		String fullParam = getFullParam();
		// Commas and runs of whitespace both separate arguments. For example, USB mode with params
		// "3,4" and method "read" gives "S,A,3,4,read,0", which becomes six arguments after the
		// executable, so a single parameter cannot contain a comma or a space.
		fullParam = fullParam.replaceAll(",", " ");
		List<String> executeCommand = new ArrayList<String>(Arrays.asList(fullParam.trim().split("\\s+")));
		// The executable path must come first in the array given to Runtime.exec.
		executeCommand.add(0, appFile.getAbsolutePath());
		String executeString = executeCommand.toString();
		
		logger.debug("Start Execute String:=\t"+executeString);
		
		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		try
		{
			process = runtime.exec(executeCommand.toArray(new String[0]));
			dataModel.getProcesses().add(process);
			
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
			                process.getInputStream()));
			
			String lastLineStr = null;  
			// Reads standard output to the end of the stream and keeps only the last line; it
			// stays null if nothing was printed. Standard error is not read.
			while ((executeStr = bufferedReader.readLine()) != null)  
			{
				lastLineStr = executeStr;
			}
			// Waits for exit only after the output stream has closed. The exit code is ignored, so
			// a failing run still returns its last line.
			process.waitFor();
			
			return lastLineStr;
		}finally
		{
			// The finally block runs even when reading fails or waitFor is interrupted, so the
			// process is destroyed and unlisted in every case.
			if(process!=null)
			{
				process.destroy();
			}
			dataModel.getProcesses().remove(process);
		}
	}
	
	/**
	 * Builds the comma-separated argument list. USB mode gives speed,address; network mode gives
	 * ip (empty when null),4000,port,speed,address. Then come the caller's params if non-empty,
	 * the method name, and the mode flag.
	 */
	String getFullParam()
	{
		StringBuilder sb = new StringBuilder();
		int status = 1;
		
	if(COMM.INSTANCE.isUsb())
	{
		sb.append(I2CUsbDLL.INSTANCE.getUsbSpeed()).append(",");
		sb.append(Util.getDevAddress(dataModel));
		status = 0;
	}else{
		sb.append(I2CDLL.INSTANCE.getIp()==null?"":I2CDLL.INSTANCE.getIp()).append(",");
		sb.append(4000).append(",");
		sb.append(I2CDLL.INSTANCE.getI2cport()).append(",");
		sb.append(I2CDLL.INSTANCE.getI2cSpeed()).append(",");
		sb.append(Util.getDevAddress(dataModel));
		status = 1;
	}
		if (params.length() > 0)
		{
			sb.append(",").append(params);
		}

		sb.append(",").append(this.methodName);//methodname
		sb.append(",").append(status); // 0 for usb mode, 1 for network mode
		return sb.toString();
	}

}
