/*
 * On bundle start, configures log4j from the bundle's logger.properties, then registers a
 * DeviceManager and a HisiLogManager as OSGi services; on stop, unregisters both. The two
 * registrations are kept in fields so that stop can undo start, and stop checks each for null so
 * it also works when start failed partway.
 */
package com.obvelin.huawei.platform;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.api.IHisiLogManager;

/**
 * Starts with the framework (run.sh starts this bundle early): configures log4j from the bundle's
 * <code>logger.properties</code> and registers the platform's services before any plug-in asks for them.
 */
public class Activator implements BundleActivator {

	static Logger logger = Logger.getLogger(Activator.class);

	private ServiceRegistration<IDeviceManager> deviceManagerRegistration;
	private ServiceRegistration<IHisiLogManager> logManagerRegistration;

	public void start(BundleContext context) throws Exception {
		// This runs before the services are built, so DeviceManager's constructor logs the current
		// device with this configuration.
		PropertyConfigurator.configure(context.getBundle().getResource("logger.properties")); //$NON-NLS-1$
		deviceManagerRegistration = context.registerService(IDeviceManager.class, new DeviceManager(), null);
		logManagerRegistration = context.registerService(IHisiLogManager.class, new HisiLogManager(), null);
		logger.info("Platform services registered");
	}

	public void stop(BundleContext context) throws Exception {
		if (deviceManagerRegistration != null) {
			deviceManagerRegistration.unregister();
			deviceManagerRegistration = null;
		}
		if (logManagerRegistration != null) {
			logManagerRegistration.unregister();
			logManagerRegistration = null;
		}
	}
}
