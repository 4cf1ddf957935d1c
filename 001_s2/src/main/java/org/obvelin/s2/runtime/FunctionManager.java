/*
 * Holds one tab's map from function names to files and compiles applications from it. It also owns
 * the RuntimeDataMap where scheduled runs leave their results. Developers get the map by parsing
 * the C script sources; other users get it by parsing binary files. A ScheduledExecutorManager
 * registers itself through setScheduledExecutorManager and reads and writes
 * scheduleFunctionParamMap through the getter. updateScheduleFunctionParamMap must therefore have
 * set that map before the scheduler's start reads it. compileAllFunctionsJob only builds an
 * Eclipse Job; the caller schedules it.
 */
package org.obvelin.s2.runtime;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.GlobalSettings;
import org.obvelin.s2.privilege.PrivilegeManager;
import org.obvelin.s2.util.BinaryFileParser;
import org.obvelin.s2.util.CompileUtil;
import org.obvelin.s2.util.FunctionUtil;
import org.obvelin.s2.util.SrcFileParser;
import org.obvelin.s2.util.TccPathUtil;

/**
 * 
 * This class is used for parsing C source file, compiling and generating binary
 * application files.
 * 
 */
public class FunctionManager
{
	static Logger logger = Logger.getLogger(FunctionManager.class);
	
	/**
	 * The key is the function name, possibly "app#method". The value is a source file for
	 * developers and a binary file otherwise.
	 */
	private Map<String, File> functionMap;
	/**
	 * Maps scheduled function names to their parameter strings. It is null until
	 * updateScheduleFunctionParamMap runs. The scheduler adds and removes entries in this same
	 * map.
	 */
	private Map<String,String> scheduleFunctionParamMap;
	private RuntimeDataMap runtimeDataMap;
	private ScheduledExecutorManager scheduledExecutorManager;
	private DataModel model;
	private boolean mainTab;
	/**
	 * Initiate FunctionManager, and parse functionMap associated with
	 * current mainTab.
	 * @param model Runtime Data Model
	 * @param mainTab If this tab is main tab
	 * @throws Exception
	 */
	public FunctionManager(DataModel model, boolean mainTab) throws Exception
	{
		this.model = model;
		this.mainTab = mainTab;
		if (PrivilegeManager.isDeveloper())
		{
			this.functionMap = SrcFileParser.parseCscriptFile(model
					.getGlobalSettings().getCscripts(),
					TccPathUtil.findCSourceFolder(mainTab), model);
			
			
		}
		else
		{
			this.functionMap = BinaryFileParser.parseBinaryFile(mainTab,model);
		}
		
		runtimeDataMap = new RuntimeDataMap();
	}

	public void updateScheduleFunctionParamMap(){
		// Replaces the map reference with whatever FunctionUtil builds from the model. Anything
		// the scheduler had put into the old map is no longer reachable through the getter.
		scheduleFunctionParamMap=FunctionUtil.filterNonScheduleFunction(model);
	}
	/**
	 * Compile all functions, generate application files.
	 * @param globalSettings Global params.
	 * @return Job for compile function.
	 */
	public Job compileAllFunctionsJob(final GlobalSettings globalSettings)
	{
		// Returns null rather than an empty job when there is nothing to compile, so callers must
		// check before scheduling.
		if(functionMap == null || functionMap.size() == 0)
		{
			return null;
		}
		
		Job job = new Job("Complile Functions"){
			protected IStatus run(IProgressMonitor monitor) {
				// Inverting the map gives each file one entry. When two names share a file, only
				// one name is kept, and its app name is the one compiled.
				Map<File, String> newFunctionMap=transformerFunctionMap(functionMap);
				Set<Map.Entry<File, String>> entrySet = newFunctionMap.entrySet();
				Iterator<Map.Entry<File, String>> iterator=entrySet.iterator();
				monitor.beginTask("Complile Functions",functionMap.size());
				while(iterator!=null && iterator.hasNext()){
				Map.Entry<File, String> next=iterator.next();
				String functionName=next.getValue();
				String appName=null;
				// Derives the app name the same way as FunctionInvocationTask, so both look for
				// the same application file.
				if(functionName.indexOf("#")!=-1){
					String[] split=functionName.split("#");
					 appName=split[0];
				}else{
					appName=functionName;
				}
				File appFile = TccPathUtil.findCAppFile(appName,
						mainTab);
				// An existing application file is reused without recompiling and still counts as
				// one unit of progress.
				if(appFile.exists()){
					//find the cache app
					monitor.worked(1);
				}else{
					monitor.subTask("Complile Application\t"+appName+"\n"+appFile);
					try
					{
						// Non-empty text from the compiler is written to the log. The error flag
						// is set only if the application file is still missing afterwards.
						String err=CompileUtil.compileFunction(next.getKey(), appFile, globalSettings);
						if(err!=null && !err.isEmpty()){
							model.writeLog(err);
							 appFile = TccPathUtil.findCAppFile(appName,
										model.isMain());
							if(!appFile.exists()){
								model.setHaveError(true);
							}
						}
					} catch (Exception e)
					{
						// An exception marks the model as having an error but does not stop the
						// loop. The job still returns OK_STATUS.
						e.printStackTrace();
						logger.error("compileFunction:",e);
						model.setHaveError(true);
					}
					monitor.worked(1);
				}
				
				}
				return Status.OK_STATUS;
			}
		};
		return job;
		
	}
	public Map<String, File> getFunctionMap()
	{
		return functionMap;
	}

	public Map<String, String> getScheduleFunctionParamMap()
	{
		return scheduleFunctionParamMap;
	}

	/**
	 * Moves the schedule from the old function to the new one when a caller changes which function
	 * it uses. It does nothing if no scheduler has registered yet.
	 */
	public void updateAutoScheduleFunction(String oldFunctionName,
			String newFunctionName) {

		if (scheduledExecutorManager == null) {
			logger.warn("scheduledExecutorManager is null, get return");
			return;
		}

		// if oldFunctionName does NOT match newFunctionName just now.
		if (oldFunctionName != null && !(oldFunctionName.trim().equals("")) &&
				!oldFunctionName.equals(newFunctionName)) {

			/**
			 * 假如旧的function没有被一些变量引用，
			 * 那么这次的编辑将把它从scheduledExecutorManager中移除。
			 * 
			 * 假如被引用，将不从scheduledExecutorManager中移除它。
			 */
			if (!FunctionUtil.isFunctionReferencedByAutoSchedule(model,
					oldFunctionName)) {
				this.scheduledExecutorManager.removeTask(oldFunctionName);
			}
		}
		
		// Checks the parameter map rather than the running futures. addTask adds its own guard
		// against a function that is already running, and the new function always starts with
		// empty params.
		if (newFunctionName != null && !(newFunctionName.trim().equals(""))
				&& !this.scheduledExecutorManager.getScheduleFunctionParamMap()
						.keySet().contains(newFunctionName)) {
			this.scheduledExecutorManager.addTask(newFunctionName, "");
		}
	}

	public RuntimeDataMap getRuntimeDataMap()
	{
		return runtimeDataMap;
	}

	public boolean isMainTab()
	{
		return mainTab;
	}
	
	public ScheduledExecutorManager getScheduledExecutorManager()
	{
		return scheduledExecutorManager;
	}

	public void setScheduledExecutorManager(ScheduledExecutorManager scheduledExecutorManager)
	{
		this.scheduledExecutorManager = scheduledExecutorManager;
	}

	public void compileFunction(File sourceFile, File appFile)
			throws IOException, InterruptedException
	{
		// Compiles synchronously and logs whatever text the compiler returned. execute then polls
		// for the application file.
		String err=CompileUtil.compileFunction(sourceFile, appFile, model.getGlobalSettings());
		model.writeLog(err);
		
	}
	/**
	 * Builds a new file-to-name map; on duplicate files, later keys in iteration order overwrite
	 * earlier ones.
	 */
	public Map<File,String> transformerFunctionMap(Map<String,File> functionMap){
		Map<File,String> m=new HashMap<File,String>();
		Set<String> keySet = functionMap.keySet();
		for(String key:keySet){
			m.put(functionMap.get(key), key);
		}
		return m;
	}
}
