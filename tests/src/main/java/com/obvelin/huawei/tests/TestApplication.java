/*
 * Runs the test suite inside a live workbench. start blocks in the workbench's event loop, and
 * postStartup hands the tests to a thread named tests. That thread closes the workbench when it is
 * done, which lets start dispose the display and return. The failure count crosses threads through
 * a volatile field and becomes the exit code.
 */
package com.obvelin.huawei.tests;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.obvelin.huawei.platform.ApplicationWorkbenchAdvisor;

/**
 * Starts the workbench with the program's own advisor, runs every *Test class of this bundle with JUnit 5
 * on a background thread, prints "N passed, N failed", closes the workbench and exits non-zero on a failure.
 */
public class TestApplication implements IApplication {

	/**
	 * Stays -1 when runTests throws, so the exit code is then 1, as it is for a failure.
	 */
	private volatile long failed = -1;

	public Object start(IApplicationContext context) throws Exception {
		final Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor() {
				public void postStartup() {
					// Runs off the UI thread so the event loop keeps serving the tests' syncExec
					// calls.
					Thread runner = new Thread(new Runnable() {
						public void run() {
							try {
								failed = runTests();
							} catch (Throwable e) {
								e.printStackTrace();
							} finally {
								// Sits in finally so the workbench also closes after an error;
								// otherwise start would never return.
								display.asyncExec(new Runnable() {
									public void run() {
										PlatformUI.getWorkbench().close();
									}
								});
							}
						}
					}, "tests");
					runner.start();
				}
			});
		} finally {
			display.dispose();
		}
		// For example, 0 failures gives 0, while 3 failures or -1 gives 1.
		return Integer.valueOf(failed == 0 ? 0 : 1);
	}

	private long runTests() throws Exception {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		List<DiscoverySelector> selectors = new ArrayList<DiscoverySelector>();
		Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true);
		// findEntries returns null when the bundle holds no match, which leaves the selector list
		// empty.
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			// For instance, /com/a/BTest.class becomes com.a.BTest: the leading slash and the
			// .class suffix are cut.
			String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
			selectors.add(selectClass(bundle.loadClass(name)));
		}
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		Launcher launcher = LauncherFactory.create();
		SummaryGeneratingListener listener = new SummaryGeneratingListener();
		launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), listener);
		TestExecutionSummary summary = listener.getSummary();
		PrintWriter out = new PrintWriter(System.out, true);
		// Prints at most 20 stack-trace lines for each failure.
		summary.printFailuresTo(out, 20);
		long failures = summary.getTotalFailureCount();
		out.println(summary.getTestsSucceededCount() + " passed, " + failures + " failed");
		return failures;
	}

	public void stop() {
	}
}
