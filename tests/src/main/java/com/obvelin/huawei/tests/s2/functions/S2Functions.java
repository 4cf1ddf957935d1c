package com.obvelin.huawei.tests.s2.functions;

import static com.obvelin.huawei.tests.TestSupport.find;
import static com.obvelin.huawei.tests.TestSupport.until;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.function.Consumer;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.obvelin.s2.advance.DataFactory;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.parser.Loader;
import org.obvelin.s2.runtime.FunctionManager;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.ui.views.S2MainViewPart;
import org.obvelin.s2.util.SrcFileParser;
import org.obvelin.s2.util.TccPathUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.obvelin.huawei.tests.TestSupport;
import com.obvelin.huawei.tests.UIThread;

/**
 * What the function tests share: the C functions of this bundle's folder s2/functions, loaded into the S2 view's
 * Main tab the way MainTabItemControl.setDataModel loads a config on its developer path, and the tab's widgets.
 */
final class S2Functions {

	/** the chip the functions reach: I2C port, and device address (the config's Chip Address 0x66) */
	static final int PORT = 5;
	static final int DEV = 0x66;

	static final String AUTO_UPDATE = "org.obvelin.s2.ide.command.autoUpdate";
	static final String STOP_AUTO_UPDATE = "org.obvelin.s2.ide.command.stopAutoUpdate";

	private S2Functions() {
	}

	/**
	 * Copies s2/functions to a temporary folder, loads its functions.conf (after edit, if any) into the Main tab and
	 * compiles its C functions. Without the developer licence (none ships) setDataModel builds the tab and then
	 * takes its BinaryFileParser branch (no prebuilt apps ship); what its developer branch does instead is done
	 * here with the same classes.
	 */
	static MainTabItemControl load(Consumer<DataModel> edit) throws Exception {
		until("tcc unzipped", () -> TccPathUtil.findTccExe().isFile(), 10000); // Startup unzips tcc.zip in the background
		File dir = Files.createTempDirectory("s2functions").toFile();
		Bundle bundle = FrameworkUtil.getBundle(S2Functions.class);
		Enumeration<URL> entries = bundle.findEntries("s2/functions", "*", true);
		while (entries.hasMoreElements()) {
			URL entry = entries.nextElement();
			if (!entry.getPath().endsWith("/")) {
				File file = new File(dir, entry.getPath().substring("/s2/functions/".length()));
				file.getParentFile().mkdirs();
				try (InputStream in = entry.openStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		File conf = new File(dir, "functions.conf");
		String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
		Files.write(conf.toPath(), text.replace("@DIR@", dir.getAbsolutePath()).getBytes(StandardCharsets.UTF_8));
		final DataModel model = Loader.load(conf);
		model.setId(DataModel.ID_MAIN);
		if (edit != null) {
			edit.accept(model);
		}
		final MainTabItemControl control = UIThread.call(() -> {
			COMM.INSTANCE.setUsb(false);
			COMM.INSTANCE.setupNetwork("127.0.0.1", PORT, DEV, 100, null); // as the DUT network dialog does
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			PlatformUI.getWorkbench().showPerspective("org.obvelin.s2.ide.perspective", window);
			S2MainViewPart view = (S2MainViewPart) window.getActivePage().findView(S2MainViewPart.class.getName());
			TabFolder tabs = (TabFolder) view.getCurrentControl().getParent();
			tabs.setSelection(0);
			MainTabItemControl main = (MainTabItemControl) tabs.getItem(0).getControl();
			// BinaryFileParser warns that the bundle holds no prebuilt apps (custom/app)
			onShell(Messages.Warning, shell -> select(button(shell, IDialogConstants.OK_LABEL)));
			main.setDataModel(model);
			if (main.getDataFactory() != null) {
				main.getDataFactory().running = false;
			}
			return main;
		});
		// setDataModel's developer branch: its FunctionManager given what SrcFileParser finds
		TccPathUtil.clear(true);
		final FunctionManager functionManager = control.getFunctionManager();
		TestSupport.set(functionManager, "functionMap", SrcFileParser.parseCscriptFile(
				model.getGlobalSettings().getCscripts(), TccPathUtil.findCSourceFolder(true), model));
		Job job = functionManager.compileAllFunctionsJob(model.getGlobalSettings());
		job.schedule();
		job.join();
		UIThread.call(() -> { // refreshModel
			control.startAutoScheduleTask();
			control.setDataFactory(new DataFactory(model, functionManager));
			control.getDataFactory().clear();
			return null;
		});
		return control;
	}

	/** ends what a test started: auto update as the Stop auto update command does, and the DataFactory's thread */
	static void close(final MainTabItemControl control) throws Exception {
		if (control == null) {
			return;
		}
		UIThread.call(() -> {
			if (control.getDataModel().getAdvanceSettings().isAutoUpdate()) {
				command(STOP_AUTO_UPDATE);
			}
			if (control.getDataFactory() != null) {
				control.getDataFactory().running = false;
			}
			return null;
		});
	}

	/** runs a HiChannel command as its menu item does (UI thread) */
	static void command(String id) throws Exception {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		((IHandlerService) window.getService(IHandlerService.class)).executeCommand(id, null);
	}

	/** writes a register through the register table's cell editing (UI thread); value in the register's radix */
	static void writeThroughTable(MainTabItemControl control, String register, String value) {
		for (Table table : find(control, Table.class)) {
			for (TableItem item : table.getItems()) {
				if (item.getData() instanceof BitRegister && ((BitRegister) item.getData()).getName().equals(register)) {
					table.setSelection(item);
					control.new ValueCellModifier().modify(item, Messages.MainTabItemControl_value, value);
					return;
				}
			}
		}
		fail("no register " + register + " in the table");
	}

	/** the chip's register, read as the register table reads it */
	static int chip(int register) throws Exception {
		return I2CDLL.INSTANCE.readReg(true, PORT, DEV, register, 1, 1);
	}

	/** the label a function is bound to (the map keeps the disposed labels of earlier loads too) */
	static Label bound(final MainTabItemControl control, final String function) throws Exception {
		return UIThread.call(() -> {
			for (Control item : control.getFunctionUIMap().get(function)) {
				if (!item.isDisposed()) {
					return (Label) item;
				}
			}
			throw new AssertionError("nothing bound to " + function);
		});
	}

	/** the monitor item of key (e.g. "Lock Time") */
	static Control monitor(final MainTabItemControl control, final String key) throws Exception {
		return UIThread.call(() -> {
			for (Control item : find(control, Control.class)) {
				if (item.getData() instanceof Object[] && key.equals(((Object[]) item.getData())[1])) {
					return item;
				}
			}
			throw new AssertionError("no monitor item " + key);
		});
	}

	static Button button(Composite parent, String text) {
		for (Button button : find(parent, Button.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** a left click, as the user buttons listen for it (UI thread) */
	static void click(Button button) {
		Event event = new Event();
		event.button = 1;
		button.notifyListeners(SWT.MouseUp, event);
	}

	static void select(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** the log area's text (UI thread) */
	static Text log(MainTabItemControl control) {
		for (Group group : find(control, Group.class)) {
			if (Messages.MainTabItemControl_log.equals(group.getText())) {
				return find(group, Text.class).get(0);
			}
		}
		throw new AssertionError("no log area");
	}

	static void waitForLog(final MainTabItemControl control, final String line) throws Exception {
		until("\"" + line + "\" in the log", () -> log(control).getText().contains(line), 5000);
	}

	/**
	 * Fills the parameter dialog that a user button with parameters opens, and presses OK. Call it on the UI thread
	 * before the click: it acts from the dialog's event loop.
	 */
	static void answerParameters(final String params) {
		onShell(Messages.FunctionParamSettingDialog_parametersSet, shell -> {
			for (Text text : find(shell, Text.class)) {
				if ((text.getStyle() & SWT.READ_ONLY) == 0) {
					text.setText(params);
				}
			}
			select(button(shell, IDialogConstants.OK_LABEL));
		});
	}

	/**
	 * Acts on the shell titled title if it shows within 5 s (UI thread; runs from whatever event loop is running
	 * then, e.g. a dialog's).
	 */
	static void onShell(final String title, final Consumer<Shell> action) {
		final Display display = Display.getDefault();
		final long end = System.currentTimeMillis() + 5000;
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (title.equals(shell.getText()) && shell.isVisible()) {
						action.accept(shell);
						return;
					}
				}
				if (System.currentTimeMillis() < end) {
					display.timerExec(50, this);
				}
			}
		});
	}

	/** waits for the shell titled title, closes it and returns the text of its labels */
	static String closeShell(final String title) throws Exception {
		final StringBuilder text = new StringBuilder();
		until("the shell " + title, () -> {
			for (Shell shell : Display.getDefault().getShells()) {
				if (title.equals(shell.getText()) && shell.isVisible()) {
					for (Label label : find(shell, Label.class)) {
						text.append(label.getText());
					}
					shell.close();
					return true;
				}
			}
			return false;
		}, 5000);
		return text.toString();
	}
}
