/*
 * Manages the plug-in life cycle for the DDR training tools. start keeps the instance in a static
 * field, hooks ScriptRunner.runner to perspective changes of the active workbench window, points
 * HiLogger at a console log file and subscribes TrainingComm to connection-manager changes. It
 * then configures log4j and logs version info, and stop undoes these steps. The static field must
 * be set before configureLog runs, because configureLog reads the bundle through it.
 */
package com.obvelin.huawei.ddrtraining;

import com.obvelin.huawei.ddrtraining.comm.ScriptRunner;
import com.obvelin.huawei.ddrtraining.comm.TrainingComm;
import com.obvelin.huawei.ddrtraining.console.HiTrainingConsoleFactory;
import com.obvelin.huawei.ddrtraining.log.HiLogger;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.obvelin.connector.manager.ConnectionManager;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.obvelin.huawei.ddrtraining"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/**
	 * Class-level log4j logger; its output follows logger.properties only once configureLog has
	 * run.
	 */
	static Logger logger = Logger.getLogger(Activator.class);

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		IWorkbenchWindow aw = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		// getActiveWorkbenchWindow returns null when no window is active or when called off the UI
		// thread, and in that case the perspective listener is not added.
		if (aw != null)
			aw.addPerspectiveListener(ScriptRunner.runner);
		// Relative path, so the log file is placed under the process working directory.
		HiLogger.INSTANCE.setFile(new File("logs/hitraining/consoleLog.txt"));

		ConnectionManager.INSTANCE.addManagerChangedListener(TrainingComm.INSTANCE);
		configureLog();
	}

	public void stop(BundleContext context) throws Exception {
		// From here on getDefault returns null, so configureLog and getVersionInfo, which read the
		// bundle through this field, cannot work during or after stop.
		plugin = null;
		super.stop(context);
		IWorkbenchWindow aw = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		if (aw != null)
			aw.removePerspectiveListener(ScriptRunner.runner);
		HiTrainingConsoleFactory.clearConsole();
		// Ends training for the currently active connection before TrainingComm stops receiving
		// manager events.
		TrainingComm.INSTANCE
				.unconnectioning(ConnectionManager.INSTANCE.getActiveConnection());
		ConnectionManager.INSTANCE.removeManagerChangedListener(TrainingComm.INSTANCE);
		HiLogger.INSTANCE.removeFile();
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	private void configureLog() {
		PropertyConfigurator.configure(plugin.getBundle().getResource(
				"logger.properties"));
		logger.info(getVersionInfo());
	}

	private String getVersionInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n------------Version info------------").append("\n");
		sb.append("Platform version:\t").append(
				Platform.getProduct().getDefiningBundle().getVersion()
						.toString()).append("\n");
		sb.append("HiTraining version:\t").append(
				plugin.getBundle().getVersion().toString()).append("\n");
		sb.append("------------------------------------").append("\n");

		return sb.toString();
	}
}
