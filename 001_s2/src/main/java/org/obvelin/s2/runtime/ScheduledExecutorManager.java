/*
 * Runs each scheduled function repeatedly at a fixed period; every run is a
 * FunctionAutoInvocationTask that writes to RuntimeDataMap. Which functions to run, and with what
 * params, lives in the FunctionManager's scheduleFunctionParamMap; functionExecMap tracks the
 * futures actually scheduled. A static two-slot array keeps one manager per tab, and a new manager
 * stops the previous one in its slot. addTask needs start() first because the executor is created
 * there. stop drops the futures but keeps the parameter map, so restart schedules the same
 * functions again.
 */
package org.obvelin.s2.runtime;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.model.DataModel;

/**
 * Execute target method by period, and invocation result will be put into RuntimeDataMap.
 * 
 */
public class ScheduledExecutorManager
{
	/**
	 * Core pool size used in network mode.
	 */
	public final static int Core_Thread_Num = 20;
	/**
	 * Slot 0 holds the main tab's manager and slot 1 the other tab's.
	 */
	public static	ScheduledExecutorManager[] managers=new ScheduledExecutorManager[2];
	
	/**
	 * Time in milliseconds between run starts. It applies to tasks scheduled after it is set.
	 */
	private int schedulePeriod = 5000; // default 5 seconds
	private ScheduledExecutorService scheduledExecutorService = null;
	private boolean started = false;
	DataModel dataModel;
	
	/**
	 * Function name to its scheduled future. Both addTask overloads check it so a function is
	 * never scheduled twice.
	 */
	private Map<String, ScheduledFuture> functionExecMap = new HashMap<String, ScheduledFuture>();
	private FunctionManager functionManager;
	
	public ScheduledExecutorManager(FunctionManager functionManager, int schedulePeriod,DataModel dataModel)
	{
		this.dataModel=dataModel;
		this.functionManager = functionManager;
		// Links both ways so FunctionManager.updateAutoScheduleFunction can add and remove tasks
		// here.
		this.functionManager.setScheduledExecutorManager(this);
		this.schedulePeriod = schedulePeriod;
		update(dataModel.isMain(),this);
	}
	
	private void update(boolean main, ScheduledExecutorManager m) {
		int index=main?0:1;
		if(managers[index]!=null){
			managers[index].stop();
		}
		managers[index]=m;
	}

	//the first call is after initialized delay
	public void addTask(String functionName, String params,long initialDelay)
	{
		if(functionExecMap.containsKey(functionName))
		{
			return;
		}
		
		Map<String, File> functionMap = this.functionManager.getFunctionMap();
		ScheduledFuture<?> exec = null;
		
		if(functionMap.get(functionName) != null)
		{
			FunctionAutoInvocationTask task = new FunctionAutoInvocationTask(functionName, params, this.functionManager, false,dataModel);
			exec =  this.scheduledExecutorService.scheduleAtFixedRate(task, initialDelay, this.schedulePeriod, TimeUnit.MILLISECONDS);
			this.functionExecMap.put(functionName, exec);
			Map<String, String> scheduleFunctionParamMap = getScheduleFunctionParamMap();
			if(!scheduleFunctionParamMap.keySet().contains(functionName))
			{
				scheduleFunctionParamMap.put(functionName, params);
			}
		}
	}
	
	
	//the first call is immediate
	public void addTask(String functionName, String params)
	{
		if(functionExecMap.containsKey(functionName))
		{
			return;
		}
		
		Map<String, File> functionMap = this.functionManager.getFunctionMap();
		ScheduledFuture<?> exec = null;
		
		if(functionMap.get(functionName) != null)
		{
			FunctionAutoInvocationTask task = new FunctionAutoInvocationTask(functionName, params, this.functionManager, false,dataModel);
			// Same as the overload above, but with delay 0 the first run starts at once.
			exec = this.scheduledExecutorService.scheduleAtFixedRate(task, 0, this.schedulePeriod, TimeUnit.MILLISECONDS);
			this.functionExecMap.put(functionName, exec);
			Map<String, String> scheduleFunctionParamMap = getScheduleFunctionParamMap();
			if(!scheduleFunctionParamMap.keySet().contains(functionName))
			{
				scheduleFunctionParamMap.put(functionName, params);
			}
		}
	}
	
	public void removeTask(String functionName)
	{
		ScheduledFuture<?> exec = this.functionExecMap.get(functionName);
		if(exec!=null)
		{
			// cancel(true) also interrupts a run in progress. A run blocked in sleep or waitFor
			// then stores an "interrupted" error string.
			exec.cancel(true);
		}
		this.functionExecMap.remove(functionName);
		// Removing the params keeps start and restart from scheduling the function again.
		this.getScheduleFunctionParamMap().remove(functionName);
	}
	
	public void start()
	{
		// USB mode uses a single thread, so all function runs are serialized. Network mode lets up
		// to 20 core threads run them concurrently.
		if(COMM.INSTANCE.isUsb()){
			this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			System.err.println("Current service: usb mode");
		}else{
			this.scheduledExecutorService = Executors.newScheduledThreadPool(Core_Thread_Num);
			System.err.println("Current service: network mode");
		}
		if(!this.functionManager.getScheduleFunctionParamMap().isEmpty())
		{
			Map<String, String> scheduleFunctionParamMap = this.getScheduleFunctionParamMap();
			Set<Map.Entry<String, String>> entrySet  = scheduleFunctionParamMap.entrySet();
			Iterator<Map.Entry<String, String>> iterator=entrySet.iterator();
			// addTask only puts a key that is absent. Every key here is present, so the map is not
			// modified while it is being iterated.
			while(iterator!=null && iterator.hasNext()){
				Map.Entry<String, String> next=iterator.next();
				this.addTask(next.getKey(),next.getValue());
			}
		}
		this.started = true;
	}
	public void stop()
	{
		if(this.scheduledExecutorService!=null)
		{
			// shutdownNow interrupts running tasks and drops pending ones. A new executor is made
			// only by start.
			this.scheduledExecutorService.shutdownNow();
		}
		this.scheduledExecutorService = null;
		this.functionExecMap.clear();
		this.started = false;
	}
	public void restart()
	{
		stop();
		start();
	}

	public int getSchedulePeriod()
	{
		return schedulePeriod;
	}

	public void setSchedulePeriod(int schedulePeriod)
	{
		this.schedulePeriod = schedulePeriod;
		// Restarting reschedules every task so all of them use the new period.
		restart();
	}
	
	public Map<String, String> getScheduleFunctionParamMap()
	{
		return this.functionManager.getScheduleFunctionParamMap();
	}

	public boolean isStarted()
	{
		return started;
	}
	
}
