/*
 * Holds the mutable state for one configuration. It owns each settings object and list, created at
 * construction and returned live by the getters, together with an error flag, a device address, a
 * script map and a list of processes. The id tells a "main" model from a "slave" one. writeLog
 * sends messages to the attached log worker, or buffers them in scriptErrorList while no worker is
 * set, and forceToKillProcesses destroys the processes and empties the list.
 */
package org.obvelin.s2.model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.obvelin.s2.log.ILogWorker;

public class DataModel {
	/**
	 * Public and non-final, so reassigning either id constant changes what isMain and isSLAVE
	 * match.
	 */
	public static String ID_MAIN="main";
	public static String ID_SLAVE="slave";
	
	private String id=null;
	private boolean isHaveError=false;
	/**
	 * Starts at -1 until setDevAddress is called.
	 */
	private int devAddress=-1;
	private File path;
	
	
	public DataModel(String id) {
		super();
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}




	public DataModel() {
	}



	/**
	 * Calls equals on the constant, so a null id gives false instead of throwing.
	 */
	public boolean isMain(){
		return ID_MAIN.equals(id);
	}
	
	public boolean isSLAVE(){
		return ID_SLAVE.equals(id);
	}

	
	

	private GlobalSettings globalSettings=new GlobalSettings();
	private List<ButtonSetting> buttonSettings=new ArrayList<>();
	private List<IndicatorSettings> indicatorSettings=new ArrayList<>();
	private MonitorSettings monitorSettings=new MonitorSettings();
	private I2CSettings i2cSettings=new I2CSettings();
	private List<TraceSettings> traceSettings=new ArrayList<>();
	private AdvanceSettings advanceSettings=new AdvanceSettings();
	private List<Segment> segments=new ArrayList<Segment>();
	private BitRegisterSettings bitRegisterSettings=new BitRegisterSettings();
	private WordRegisterSettings wordRegisterSettings=new WordRegisterSettings();
	
	private List<String> scriptErrorList=new ArrayList<String>();
	
	
	private List<Process> processes=new ArrayList<Process>();
	

	private HashMap<String, File> scriptMap=new HashMap<>();
	
	
	ILogWorker logWorker;
	
	
	public List<Segment> getSegments() {
		return segments;
	}

	public GlobalSettings getGlobalSettings() {
		return globalSettings;
	}
	
	public List<ButtonSetting> getButtonSettings(){
		return buttonSettings;
	}

	public MonitorSettings getMonitorSettings() {
		return monitorSettings;
	}
	
	public I2CSettings getI2cSettings() {
		return i2cSettings;
	}

	public List<IndicatorSettings> getIndicatorSettings() {
		return indicatorSettings;
	}

	public List<TraceSettings> getTraceSettings() {
		return traceSettings;
	}

	public AdvanceSettings getAdvanceSettings() {
		return advanceSettings;
	}

	public BitRegisterSettings getBitRegisterSettings() {
		return bitRegisterSettings;
	}


	public WordRegisterSettings getWordRegisterSettings() {
		return wordRegisterSettings;
	}

	public File getPath() {
		return path;
	}

	public void setPath(File path) {
		this.path = path;
	}
	public List<String> getScriptErrorList() {
		return scriptErrorList;
	}

	public HashMap<String, File> getScriptMap() {
		return scriptMap;
	}

	public void setScriptMap(HashMap<String, File> scriptMap) {
		this.scriptMap = scriptMap;
	}
	
	

	public void setLogWorker(ILogWorker logWorker) {
		this.logWorker = logWorker;
	}



	/**
	 * Repeatedly takes the first element, destroys it and removes it until the list is empty; the
	 * early return only skips the loop for an empty list. Process.destroy requests termination and
	 * does not wait for the process to exit.
	 */
	public void forceToKillProcesses(){
		if(processes.isEmpty()){
			return;
		}
		Process process=null;
		while(!processes.isEmpty()){
			process=processes.get(0);
			process.destroy();
			processes.remove(process);
		}
	}
	/**
	 * Null or empty content is dropped. Messages buffered before setLogWorker stay in
	 * scriptErrorList and are not forwarded once a worker is attached.
	 */
	public void writeLog(String logContent){
		if(logContent==null||logContent.length()==0){
			return ;
		}
		if(logWorker==null){
			scriptErrorList.add(logContent);
		}else{
			logWorker.writeLog(logContent);
		}
	}



	public List<Process> getProcesses() {
		return processes;
	}



	public void setProcesses(List<Process> processes) {
		this.processes = processes;
	}



	public boolean isHaveError() {
		return isHaveError;
	}



	public void setHaveError(boolean isHaveError) {
		this.isHaveError = isHaveError;
	}



	public int getDevAddress() {
		return devAddress;
	}



	public void setDevAddress(int devAddress) {
		this.devAddress = devAddress;
	}


}
