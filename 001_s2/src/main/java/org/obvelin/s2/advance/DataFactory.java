/*
 * Collects live "Error Rate" and "C/N" readings from the function manager's runtime data map and
 * keeps recent ones for charts. Each property change names a function and carries a result string;
 * DataHelper parses it, and the second field is parsed as a double when the function matches one
 * of the two names in the monitor settings mappings. A matching value is stored with the current
 * millisecond. A background thread copies those mapped names every 3 seconds while running is
 * true. Readers take array snapshots under the same lock that guards appends and clear, and
 * getTargetViewData picks the entries newer than a given time.
 */
package org.obvelin.s2.advance;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.RegularTimePeriod;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.MonitorSettings;
import org.obvelin.s2.runtime.FunctionManager;
import org.obvelin.s2.util.DataHelper;

public class DataFactory implements PropertyChangeListener {

	/**
	 * Appended in arrival order with a fresh timestamp each, so every list runs from oldest to
	 * newest.
	 */
	private LinkedList<ViewData> errorRateDataList = new LinkedList<ViewData>();
	private LinkedList<ViewData> cnValueDataList   = new LinkedList<ViewData>();
	
    /**
     * Slot 0 holds the error-rate function name and slot 1 the C/N one; both stay null until the
     * watcher's first pass 3 seconds in, and events arriving before then match neither.
     */
    private final String[] functionNameArr = new String[2];
    
    private DataModel model;
    
    /**
     * Only the watcher thread reads this flag; clearing it ends that thread after its current
     * sleep.
     */
    public boolean running = true;
    
    private FunctionManager functionManager;
    
    static Logger logger = Logger.getLogger(DataFactory.class);
    
    public DataFactory(DataModel model, FunctionManager functionManager) {
    	this.model           = model;
    	this.functionManager = functionManager;
    	MonitorSettings monitorSettings = model.getMonitorSettings();
    	// Without a function manager, nothing registers for events and no watcher starts, so both
    	// lists stay empty.
    	if(functionManager != null) {
	    	functionManager.getRuntimeDataMap().addPropertyChangeListener(this);
	    	watchFunctionNames(monitorSettings);
    	}
    }
    
    
    private void watchFunctionNames(final MonitorSettings monitorSettings) {
    	new Thread(new Runnable() {
			
			public void run() {
				while(running) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					String errorRateFunction = monitorSettings.getMappings().get("Error Rate");
					String cnFunction = monitorSettings.getMappings().get("C/N");
					functionNameArr[0] = errorRateFunction;
					functionNameArr[1] = cnFunction;
				}
			}
		}).start();
    }
    
    public synchronized void clear(){
    	errorRateDataList.clear();
    	cnValueDataList.clear();
    }
    
	public synchronized void propertyChange(PropertyChangeEvent evt) {
		
		final String functionName = evt.getPropertyName();
		String newValue = (String) evt.getNewValue();
		
		String[] result = DataHelper.parseExcuteResult(newValue);
		// Events whose result lacks either of its first two fields are dropped before any list is
		// touched.
		if(result == null || result[0] == null || result[1] == null) {
			return;
		}
		
		 // The two checks are independent: if both mappings name the same function, one value
		 // lands in both lists.
		 if(functionName.equals(functionNameArr[0])) {
			 // The trim runs before the append, so a list can hold at most 301 entries.
			 trimToLimit(errorRateDataList);
			
			 try {
					double error = Double.parseDouble(result[1]);
					errorRateDataList.addLast(new ViewData(new Millisecond(), error));
				} catch (Exception ex) {
					logger.warn("Parse error rate failed");
				}
		 }
		 if(functionName.equals(functionNameArr[1])) {
			 trimToLimit(cnValueDataList);
			 
			 try {
				double cn = Double.parseDouble(result[1]);
				 cnValueDataList.addLast(new ViewData(new Millisecond(), cn));
			} catch (Exception ex) {
				logger.warn("Parse cn value failed");
			}
		}
		 return;
	}
	
	public synchronized ViewData[] getErrorRateDataList() {
		return errorRateDataList.toArray(new ViewData[errorRateDataList.size()]);
	}
	
	public synchronized ViewData[] getCnValueDataList() {
		return cnValueDataList.toArray(new ViewData[cnValueDataList.size()]);
	}
	
	/**
	 * With no reference time, every entry is returned as a fixed-size list view of the array.
	 * Otherwise the method scans from the end and inserts each entry at the front, which keeps the
	 * order. Only entries strictly later than the first millisecond of current are kept. Example:
	 * stamps 1000, 2000, 3000 with current at 2000 give just [3000].
	 */
	List<ViewData> getTargetViewData(ViewData[] array, RegularTimePeriod current){
		if(current == null)
			return Arrays.asList(array);
		
		List<ViewData> result = new ArrayList<ViewData>();
		for (int i = array.length - 1; i >= 0; i--) {
			if(current.getFirstMillisecond() < array[i].getMillisecond().getFirstMillisecond())
			   result.add(0, array[i]);
		}
		return result;
	}
	
	/**
	 * Drops the oldest entries from the front until the size is 300 or less; callers hold the
	 * factory lock.
	 */
	public void trimToLimit(LinkedList<ViewData> list) {
		while (list.size() > 300) {
			list.removeFirst();
		}
	}

	public FunctionManager getFunctionManager() {
		return functionManager;
	}

	public DataModel getModel() {
		return model;
	}
	
}
