/*
 * Stores runtime string values by key and announces each put to registered java.beans listeners,
 * with the key as property name; dispose empties the map and detaches every listener.
 */
package org.obvelin.s2.runtime;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * Runtime data map
 * 
 */
public class RuntimeDataMap
{
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private Map<String, String> map = new HashMap<String, String>();

	public void put(String key, String val)
	{
		map.put(key, val);
		// A null old value means PropertyChangeSupport never suppresses the event, so listeners
		// hear about it even when the same value is stored again.
		firePropertyChange(key, null, val);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		pcs.addPropertyChangeListener(listener);
	}

	public void firePropertyChange(String prop, String old, String newValue)
	{
		pcs.firePropertyChange(prop, old, newValue);
	}

	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		pcs.removePropertyChangeListener(l);
	}
	
	public void dispose()
	{
		this.map.clear();
		// The listeners come back as an array snapshot, so removing them inside the loop does not
		// disturb the iteration.
		PropertyChangeListener[] listeners = this.pcs.getPropertyChangeListeners();
		for(PropertyChangeListener listener : listeners)
		{
			this.pcs.removePropertyChangeListener(listener);
		}
	}
}
