/*
 * Holds the bundle's lifecycle state. On start it records the BundleContext in a static field,
 * looks up the device manager and log manager services, and keeps both the references and the
 * service objects; only then does it publish itself as the shared instance. Stop reverses this: it
 * releases each service it acquired and clears the static instance and context, so getDefault and
 * getContext return null outside the started period.
 */
package org.obvelin.connector.api.libusb;

import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.api.IHisiLogManager;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {

	// The shared instance
	private static Activator plugin;
	
	/**
	 * Kept so stop can release the same reference that start acquired; deviceManager is only
	 * meaningful while this reference is held.
	 */
	private ServiceReference<IDeviceManager> serviceReference ;
	private IDeviceManager deviceManager;
	private IHisiLogManager logManager ;
	private ServiceReference<IHisiLogManager> logServiceReference ;

	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		Activator.context = bundleContext;
		serviceReference = bundleContext.getServiceReference(IDeviceManager.class);
		deviceManager = bundleContext.getService(serviceReference);
		
		logServiceReference = bundleContext.getServiceReference(IHisiLogManager.class);
		logManager = bundleContext.getService(logServiceReference);
		
		// Published last, so getDefault returns non-null only after both service lookups above
		// have finished.
		plugin=this;
	}
	
	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		if(plugin != null){
			plugin=null;
		}
		
		if (serviceReference != null) {
			bundleContext.ungetService(serviceReference);
			this.deviceManager =null;
		}
		
		if (logServiceReference != null) {
			bundleContext.ungetService(logServiceReference );
			this.logManager =null;
		}
		
		Activator.context = null;
		super.stop(bundleContext);
	}  
	
	public IDeviceManager getDeviceManager(){
		return deviceManager;
	}
	
	public IHisiLogManager getLogManager(){
		return logManager;
	}
}
