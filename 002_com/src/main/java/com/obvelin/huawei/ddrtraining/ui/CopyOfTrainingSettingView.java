/*
 * Builds an Eclipse view that gathers settings for u-boot DDR training, kernel DDR training, or
 * both, and passes them to the shared ScriptRunner.runner. createPartControl lays out a u-boot
 * section, a kernel section (with an advanced default-script area and a download and board-config
 * panel) and a Start/Cancel row; initFields and the handel... methods then enable or disable
 * controls from the checkbox states. Start goes through handleStart to one of three paths. Each
 * checks files taken from the text fields or from DefaultConfig for the current device, parses the
 * script into a Training, fills the shared DDRBusinessModel and, if download is checked, starts a
 * TFTP server first. init registers the view for job start/finish and device-change callbacks, and
 * dispose removes both registrations.
 */
package com.obvelin.huawei.ddrtraining.ui;

import com.obvelin.huawei.ddrtraining.Activator;
import com.obvelin.huawei.ddrtraining.Messages;
import com.obvelin.huawei.ddrtraining.Perspective;
import com.obvelin.huawei.ddrtraining.Preferences;
import com.obvelin.huawei.ddrtraining.comm.Commands;
import com.obvelin.huawei.ddrtraining.comm.ScriptRunner;
import com.obvelin.huawei.ddrtraining.comm.TFTP;
import com.obvelin.huawei.ddrtraining.log.HiLogger;
import com.obvelin.huawei.ddrtraining.model.DDRBusinessModel;
import com.obvelin.huawei.ddrtraining.model.DefaultConfig;
import com.obvelin.huawei.ddrtraining.model.IStartListener;
import com.obvelin.huawei.ddrtraining.model.Training;
import com.obvelin.huawei.ddrtraining.model.config.BoardConfig;
import com.obvelin.huawei.ddrtraining.parser.DataLoader;
import com.obvelin.huawei.ddrtraining.util.IPUtils;
import com.obvelin.huawei.platform.api.IDeviceChangedListener;
import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.api.chips.Chip;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.obvelin.exceptions.InvalidHexStringException;
import org.obvelin.exceptions.NullResultException;
import org.obvelin.exceptions.TimeoutException;
import org.obvelin.tftp.hitool.TFTPService;

/**
 * Acts as the runner's start listener, so Start and Cancel follow the running job, and as the
 * device manager's listener, so default file paths track the selected chip.
 */
public class CopyOfTrainingSettingView extends ViewPart implements IStartListener, IDeviceChangedListener {
	String separator = "/";
	String SettingHome = DefaultConfig.TRAINING_HOME + separator;
	private String param = "";
	/**
	 * Held in seconds and multiplied by 1000 for the runner. The u-boot timeout verify listener
	 * updates it on each accepted keystroke, and it is written back to Preferences when a u-boot
	 * or combined run starts.
	 */
	private int timeoutCommand = Preferences.getTimeoutCommand();
	/**
	 * Held in seconds and passed as milliseconds (value * 1000) to both kernel run paths. The
	 * reboot timeout verify listener sets it to 25 when the field is emptied.
	 */
	private int timeoutRebootCheck = Preferences.getTimeoutRebootCheck();

	private Button kernelButton;
	private Button ubootButton;
	private Button fileBrowseButton;
	private Text fileText;
	private Combo commandCombo;
	private Text commandTimeoutText;
	private Text commandParamText;
	private Text kernelRebootTimeoutText;
	private Text resultFileText;
	private Button resultFileBrowseButton;
	private Text regFileText;
	private Button regFileBrowseButton;
	private Button startButton;
	private Button cancelButton;
	/**
	 * The job reported by started; handleCancel cancels it. It stays set after finished, so a
	 * later Cancel press targets the last job, but the Cancel button is disabled by then.
	 */
	private Job job;
	private Combo serverIpCombo;
	private IpAddressEditor ipAddressEditor;
	private IpAddressEditor subnetMaskEditor;
	private IpAddressEditor gatewayEditor;
	private Button defaultButton;
	/**
	 * One model object reused for every kernel or combined run; each run overwrites its training,
	 * script, register and result paths and its save-result flag before handing it to the runner.
	 */
	private DDRBusinessModel resolveScript = new DDRBusinessModel();
	/**
	 * Board download settings shared with the widgets: the server IP combo and the three address
	 * editors write into it on each change, and initFields reads its initial values back into
	 * those widgets.
	 */
	private BoardConfig downLoadContext = new BoardConfig();
	private IDeviceManager deviceManager;
	private Button configButton;
	private Button isDownLoadButton;
	private Combo bitCombo;
	private Combo readOrWriteCombo;
	private Text defaultFileName;

	/**
	 * Device name used to look up default files. It is refreshed from the device manager in
	 * several methods and set directly by deviceChanged, so methods that read it without
	 * refreshing see whichever value was stored last.
	 */
	private String currentDevice;

	/**
	 * Created in createPartControl and disposed in dispose; adapt, createSection, createComposite
	 * and createButton all go through it, so it must exist before any section is built.
	 */
	private FormToolkit toolkit;

	/**
	 * Builds all three areas before initFields runs, because initFields reads and enables widgets
	 * from every section; running it earlier would hit null fields.
	 */
	public void createPartControl(Composite parent) {
		toolkit = new FormToolkit(Display.getDefault());
		toolkit.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		// Create the container control
		Composite areaCom = new Composite(parent, SWT.NULL);

		areaCom.setLayout(new GridLayout());
		areaCom.setLayoutData(new GridData(GridData.FILL_BOTH));

		Section ubootSection = toolkit.createSection(areaCom, Section.TITLE_BAR | Section.TWISTIE);
		ubootSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ubootSection.setText(Messages.TrainingSettingView_Uboot_Training);
		ubootSection.setExpanded(true);
		Composite ubootControl = toolkit.createComposite(ubootSection, SWT.BORDER);
		ubootControl.setLayout(new GridLayout(3, false));
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);

		ubootControl.setLayoutData(layoutData);
		createUbootControl(ubootControl);
		ubootSection.setClient(ubootControl);

		Section kernalSection = toolkit.createSection(areaCom, Section.TITLE_BAR | Section.TWISTIE);
		// The kernel section fills both directions while the u-boot section fills only
		// horizontally, so extra vertical space goes to the kernel area.
		kernalSection.setLayoutData(new GridData(GridData.FILL_BOTH));
		kernalSection.setText(Messages.TrainingSettingView_Kernel_Training);
		kernalSection.setExpanded(true);
		Composite kernelControl = toolkit.createComposite(kernalSection, SWT.BORDER);
		kernelControl.setLayout(new GridLayout(3, false));
		kernelControl.setLayoutData(new GridData(GridData.FILL_BOTH));
		createKernelControl(kernelControl);
		kernalSection.setClient(kernelControl);

		Composite buttonComposite = toolkit.createComposite(areaCom, SWT.NULL);
		buttonComposite.setLayout(new GridLayout(2, false));
		createExcuteButton(buttonComposite);
		GridData buttonLayoutData = new GridData();
		buttonLayoutData.horizontalAlignment = GridData.CENTER;
		buttonLayoutData.horizontalSpan = 2;
		buttonComposite.setLayoutData(buttonLayoutData);

		initFields();
		// Runs last so every control created above, starting with the parent itself, gets the
		// toolkit styling.
		adapt(parent);
	}

	/**
	 * Walks the control tree depth first and applies the form toolkit look to each control; Text
	 * widgets are skipped together with anything beneath them.
	 */
	private void adapt(Control control) {
		toolkit.adapt(control, false, false);
		if (control instanceof Composite) {
			for (Control c : ((Composite) control).getChildren()) {
				// text fields keep their own look
				if (!(c instanceof Text)) {
					adapt(c);
				}
			}
		}
	}

	/**
	 * Adds the collapsible download and board configuration section spanning all three kernel grid
	 * columns: a download checkbox, then a bordered area with the TFTP server IP, a
	 * custom-configuration checkbox and IP, mask and gateway editors.
	 */
	public void createServiceConfigPanel(Composite parent) {
		Section defaultSection = toolkit.createSection(parent, Section.TITLE_BAR | Section.TWISTIE);
		defaultSection.setText(Messages.TrainingSettingView_Config);
		defaultSection.setExpanded(true);
		GridData sectionData = new GridData(GridData.FILL_BOTH);
		sectionData.horizontalSpan = 3;
		defaultSection.setLayoutData(sectionData);
		Composite client = toolkit.createComposite(defaultSection, SWT.NONE);
		client.setLayout(new GridLayout(3, false));

		isDownLoadButton = new Button(client, SWT.CHECK);
		isDownLoadButton.setText(Messages.TrainingSettingView_downloadFile);
		isDownLoadButton.setLayoutData(createGridData(GridData.FILL_HORIZONTAL, 3));
		// Toggling download cascades through handelIsDownLoadButton, which also re-evaluates the
		// address editors.
		isDownLoadButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				handelIsDownLoadButton();
			}
		});

		Composite chilrenClient = toolkit.createComposite(client, SWT.BORDER);
		chilrenClient.setLayout(new GridLayout(3, false));
		chilrenClient.setLayoutData(createGridData(GridData.FILL_BOTH, 3));

		Label serverIpLabel = new Label(chilrenClient, SWT.NONE);
		serverIpLabel.setText(Messages.TrainingSettingView_ServiceIP);
		serverIpCombo = new Combo(chilrenClient, SWT.READ_ONLY);
		serverIpCombo.setLayoutData(createGridData(GridData.FILL_HORIZONTAL, 2));
		// The combo offers only the addresses IPUtils reports for this host and is read-only, so
		// the server IP must be one of them.
		String[] serverIps = IPUtils.getServerIps();
		serverIpCombo.setItems(serverIps);
		serverIpCombo.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				int index = serverIpCombo.getSelectionIndex();
				String item = serverIpCombo.getItem(index);
				// An empty item is ignored, so downLoadContext keeps its previous server IP.
				if (!item.isEmpty()) {
					downLoadContext.setServerIp(item);
				}
			}
		});
		// When checked and enabled, it unlocks the address editors, and the run paths then pass it
		// as the config-board flag.
		configButton = toolkit.createButton(chilrenClient, Messages.TrainingSettingView_custom_configuration, SWT.CHECK);
		configButton.setLayoutData(createGridData(GridData.FILL_HORIZONTAL, 3));
		configButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				handelConfigButton();
			}
		});
		Group boardGroup = new Group(chilrenClient, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.marginWidth = 5;
		boardGroup.setLayout(layout);
		boardGroup.setText(Messages.TrainingSettingView_boradConfig);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 3;
		boardGroup.setLayoutData(data);
		// This one GridData instance is set on all three address editors, giving them the same
		// fill behavior and minimum width of 100.
		GridData griddata = new GridData(GridData.FILL, GridData.FILL, true, false);
		griddata.minimumWidth = 100;
		Label ipLabel = new Label(boardGroup, SWT.NONE);
		ipLabel.setText(Messages.TrainingSettingView_IPAddress);
		ipAddressEditor = new IpAddressEditor(boardGroup, SWT.BORDER);
		ipAddressEditor.setLayoutData(griddata);
		// Each editor copies its displayed address into downLoadContext on every modification, so
		// the context always holds what the user sees at the moment Start is pressed.
		ipAddressEditor.addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event event) {
				downLoadContext.setIp(ipAddressEditor.getDisplayAddress());
			}
		});
		Label subnetMaskLabel = new Label(boardGroup, SWT.NONE);
		subnetMaskLabel.setText(Messages.TrainingSettingView_SubnetMask);
		subnetMaskEditor = new IpAddressEditor(boardGroup, SWT.BORDER);
		subnetMaskEditor.setLayoutData(griddata);
		subnetMaskEditor.addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event event) {
				downLoadContext.setSubnetMask(subnetMaskEditor.getDisplayAddress());
			}
		});
		Label getwayLabel = new Label(boardGroup, SWT.NONE);
		getwayLabel.setText(Messages.TrainingSettingView_getWay);
		gatewayEditor = new IpAddressEditor(boardGroup, SWT.BORDER);
		gatewayEditor.setLayoutData(griddata);
		gatewayEditor.addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event event) {
				downLoadContext.setGateway(gatewayEditor.getDisplayAddress());
			}
		});

		defaultSection.setClient(client);
	}

	/**
	 * The server IP combo and config checkbox follow the download checkbox. handelConfigButton is
	 * then called so the address editors are disabled whenever the config checkbox has just been
	 * disabled.
	 */
	protected void handelIsDownLoadButton() {
		boolean selection = isDownLoadButton.getSelection();
		serverIpCombo.setEnabled(selection);
		configButton.setEnabled(selection);
		handelConfigButton();
	}

	/**
	 * Grid cell using the given fill style and spanning span columns; unlike the one-argument
	 * overload it does not center the control.
	 */
	private GridData createGridData(int style, int span) {
		GridData data = new GridData(style);
		data.horizontalSpan = span;
		return data;
	}

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		ScriptRunner.runner.addStartListener(this);
		BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();

		ServiceReference<?> reference = bundleContext.getServiceReference(IDeviceManager.class);
		if (reference == null) {
			String warning = "IDeviceManager can not be found!";
			HiLogger.receivedln(warning);
			throw new PartInitException(warning);
		}
		deviceManager = (IDeviceManager) bundleContext.getService(reference);
		// The device manager holds this view as a listener until dispose removes it.
		deviceManager.addDeviceChangedListener(this);

	}

	@Override
	public void dispose() {
		super.dispose();
		ScriptRunner.runner.removeStartListener(this);

		deviceManager.removeDeviceChangedListener(this);
		toolkit.dispose();
	}

	/**
	 * Returns a warning message when no command is chosen and null otherwise; callers treat any
	 * non-null result as a reason to stop.
	 */
	private String validUBoot() {
		String command = commandCombo.getText().trim();
		if (command.length() == 0) {
			return Messages.TrainingSettingView_SelectCommand;
		}
		return null;
	}

	/**
	 * Chooses the path from the two checkboxes: neither selected shows a warning, both runs the
	 * combined flow, and kernel alone runs kernel training. u-boot alone is handled inline and
	 * sends only the command to the runner.
	 */
	protected void handleStart() {
		boolean kernel = kernelButton.getSelection();
		boolean uboot = ubootButton.getSelection();
		if (!kernel && !uboot) {
			String msg = Messages.TrainingSettingView_SelectKernelFile;
			MessageDialog.openWarning(getSite().getShell(), Messages.Warning, msg);
		} else if (kernel && uboot) {
			handleUbootKernelTraining();
		} else if (kernel && !uboot) {
			handleKernelTraining();
		} else if (uboot && !kernel) {
			String msg = validUBoot();
			if (msg != null) {
				MessageDialog.openInformation(getSite().getShell(), Messages.Warning, msg);
				return;
			}
			String command = commandCombo.getText().trim();
			// Re-read here as well as in the modify listener, so the run always uses the field's
			// current trimmed text.
			param = commandParamText.getText().trim();
			Preferences.setCommand(command);
			Preferences.setTimeoutCommand(timeoutCommand);

			// Joins the command and parameter with one space only when a parameter exists; for
			// example, command X with parameter "a b" becomes "X a b", and with an empty parameter
			// just "X".
			StringBuilder sb = new StringBuilder();
			sb.append(command);
			if (param.length() > 0) {
				sb.append(' ' + param);
			}
			// Seconds to milliseconds: a timeout of 25 becomes 25000.
			ScriptRunner.runner.runuboot(sb.toString(), timeoutCommand * 1000);
		}
	}

	/**
	 * Runs u-boot training and then kernel training in one request. The u-boot command must equal
	 * Commands.DDR_TRAINING; the kernel files are resolved from defaults or from the text fields
	 * and checked before anything is sent to the runner.
	 */
	private void handleUbootKernelTraining() {
		String msg = validUBoot();
		if (msg != null) {
			MessageDialog.openInformation(getSite().getShell(), Messages.Warning, msg);
			return;
		}
		String command = commandCombo.getText().trim();
		if (!command.equals(Commands.DDR_TRAINING)) {
			MessageDialog.openInformation(getSite().getShell(), Messages.Warning,
					Messages.TrainingSettingView_When_execute_both_kernel_and_uboot_training_the_uboot_command_should_be_DDR_TRAINING_only);
			return;
		}
		Preferences.setCommand(command);
		Preferences.setTimeoutCommand(timeoutCommand);

		File scriptFile = null;
		File regFile = null;
		File resultFile = null;
		boolean defaultKernel = defaultButton.getSelection();
		// Default mode looks files up under currentDevice as last stored; the field is refreshed
		// from the device manager only after the files have been resolved.
		if (defaultKernel) {
			scriptFile = getDefaultScriptFile(currentDevice);
			regFile = DefaultConfig.getRegFile(currentDevice);
			resultFile = DefaultConfig.getResultFile(currentDevice);
			if (!scriptFile.exists() || !scriptFile.isFile()) {
				if (defaultKernel) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							Messages.TrainingSettingView_loadDefaultValueFaild + "\r\n" + scriptFile.getAbsolutePath());
					return;
				}
			}

			// In this combined default mode the register file is required, while in the custom
			// branch below it is optional.
			if (!regFile.exists()) {
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
						Messages.TrainingSettingView_RegFileIsNotExist);
				return;
			}
		} else {
			String path = fileText.getText().trim();
			if (path.trim().length() == 0) {
				msg = Messages.TrainingSettingView_SelectScriptFile;
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning, msg);
				return;
			}
			scriptFile = new File(path);

			if (!scriptFile.exists() || !scriptFile.isFile()) {
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
						Messages.TrainingSettingView_ConfigFileDoesnotExist + "\r\n" + scriptFile.getAbsolutePath());

				return;
			}
			// An empty register path leaves regFile null, so the model gets a null register path;
			// a given path must exist and must not be a directory.
			String regFilePath = regFileText.getText().trim();
			if (regFilePath.trim().length() == 0) {
				regFile = null;
			} else {
				regFile = new File(regFilePath);
				if (!regFile.exists()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							Messages.TrainingSettingView_RegFileIsNotExist);
					return;
				} else if (regFile.isDirectory()) {
					msg = Messages.TrainingSettingView_RegFileIsDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning, msg);
					return;
				}

			}
			// The result file may not exist yet; it is only rejected when the path names an
			// existing directory. An empty path falls back to the device default further down.
			String resultPath = resultFileText.getText().trim();
			if (resultPath.trim().length() == 0) {
				resultFile = null;
			} else {
				resultFile = new File(resultPath);
				if (resultFile.isDirectory()) {
					msg = Messages.TrainingSettingView_ResultIsNotDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning, msg);
					return;
				}
			}

		}

		// Parsing happens after every file check, so an unreadable script is reported by
		// createBusinessModel and stops the run before the model is touched.
		Training training = createBusinessModel(scriptFile);
		if (training == null) {
			return;
		}
		resolveScript.setTraining(training);
		resolveScript.setFilepath(scriptFile.getAbsolutePath());
		resolveScript.setRegFilePath(regFile == null ? null : regFile.getAbsolutePath());
		if (resultFile == null)
			resultFile = DefaultConfig.getResultFile(currentDevice);
		resolveScript.setResultFilePath(resultFile.getAbsolutePath());
		// Default mode turns result saving off, and custom mode turns it on.
		resolveScript.setSaveResult(isSaveResultForDefaultKernel());
		currentDevice = deviceManager.getCurrentDevice();
		param = commandParamText.getText().trim();
		StringBuilder sb = new StringBuilder();
		sb.append(command);
		if (param.length() > 0) {
			sb.append(' ' + param);
		}
		// With download checked, a failed TFTP start ends the method quietly because
		// startTFTPServer has already shown a warning; without download, no board context is
		// passed and config-board is forced to false.
		boolean autoDownloading = isDownLoadButton.getSelection();
		if (autoDownloading) {
			boolean isSuccess = startTFTPServer(currentDevice);
			if (isSuccess) {
				boolean isConfigBoard = configButton.getSelection();
				ScriptRunner.runner.runubootKernel(sb.toString(), timeoutCommand * 1000, resolveScript, downLoadContext,
						autoDownloading, isConfigBoard, timeoutRebootCheck * 1000);
			}
		} else {
			ScriptRunner.runner.runubootKernel(sb.toString(), timeoutCommand * 1000, resolveScript, null,
					autoDownloading, false, timeoutRebootCheck * 1000);
		}
	}

	/**
	 * Builds the name from the two advanced combos and resolves it under the device's default
	 * directory; "write" with bit "7" gives config_write7.xml.
	 */
	File getDefaultScriptFile(String device) {
		String readOrWrite = readOrWriteCombo.getText().trim();
		String bits = bitCombo.getText().trim();
		String fileName = "config_" + readOrWrite + bits + ".xml";
		return DefaultConfig.getFile(device, fileName);
	}

	/**
	 * True unless the default checkbox exists, is not disposed and is checked.
	 */
	private boolean isSaveResultForDefaultKernel() {
		boolean res = defaultButton != null && !defaultButton.isDisposed() && defaultButton.getSelection();
		return !res;
	}

	/**
	 * Refreshes the device first, then starts TFTP when download is checked and runs kernel
	 * training only if that start succeeded.
	 */
	private void handleKernelTraining() {
		currentDevice = deviceManager.getCurrentDevice();
		boolean autoDownloading = isDownLoadButton.getSelection();
		if (autoDownloading) {
			boolean isSuccess = startTFTPServer(currentDevice);
			if (isSuccess) {
				executeKernelTraining(currentDevice, true);
			}
		} else {
			executeKernelTraining(currentDevice, false);
		}

	}

	/**
	 * Resolves the script, register and result files, stores the script and result paths in
	 * Preferences, parses the script, fills the shared model and calls the runner. In default mode
	 * no register file is set.
	 */
	private void executeKernelTraining(String currentDevice, boolean autoDownloading) {

		File scriptFile = null;
		File regFile = null;
		File resultFile = null;

		boolean kernelDefault = defaultButton.getSelection();

		if (kernelDefault) {
			scriptFile = getDefaultScriptFile(currentDevice);
			if (!scriptFile.exists() || !scriptFile.isFile()) {
				if (kernelDefault) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							Messages.TrainingSettingView_loadDefaultValueFaild + "\r\n" + scriptFile.getAbsolutePath());
					return;
				}
			}
			// Default mode here takes only the script and result file from DefaultConfig; regFile
			// stays null, unlike the combined path, which also requires the default register file.
			resultFile = DefaultConfig.getResultFile(currentDevice);
		} else {
			String path = fileText.getText().trim();
			if (path.trim().length() == 0) {
				String msg = Messages.TrainingSettingView_SelectScriptFile;
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning, msg);
				return;
			}
			scriptFile = new File(path);

			if (!scriptFile.exists() || !scriptFile.isFile()) {
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
						Messages.TrainingSettingView_ConfigFileDoesnotExist + "\r\n" + scriptFile.getAbsolutePath());
				return;
			}
			String regFilePath = regFileText.getText().trim();
			if (regFilePath.trim().length() == 0) {
				regFile = null;
			} else {
				regFile = new File(regFilePath);
				if (!regFile.exists()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							Messages.TrainingSettingView_RegFileIsNotExist);
					return;
				} else if (regFile.isDirectory()) {
					String msg = Messages.TrainingSettingView_RegFileIsDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning, msg);
					return;
				}
			}
			// An empty result path goes straight to the device default; a given path only has to
			// be something other than a directory.
			String resultPath = resultFileText.getText().trim();
			if (resultPath.trim().length() == 0) {
				resultFile = DefaultConfig.getResultFile(currentDevice);
			} else {
				resultFile = new File(resultPath);
				if (resultFile.isDirectory()) {
					String msg = Messages.TrainingSettingView_ResultIsNotDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning, msg);
					return;
				}
			}
		}

		// Saved before parsing, so these paths are remembered even when the script then fails to
		// load.
		Preferences.setTrainingFile(scriptFile);
		Preferences.setTrainingResultFile(resultFile);
		Training training = createBusinessModel(scriptFile);

		if (training == null) {
			return;
		}
		resolveScript.setTraining(training);
		resolveScript.setFilepath(scriptFile.getAbsolutePath());
		resolveScript.setRegFilePath(regFile == null ? null : regFile.getAbsolutePath());
		if (resultFile == null)
			resultFile = DefaultConfig.getResultFile(currentDevice);
		resolveScript.setResultFilePath(resultFile.getAbsolutePath());
		resolveScript.setSaveResult(isSaveResultForDefaultKernel());
		// Runner exceptions are only printed to the error stream; the user sees no dialog from
		// this method.
		try {
			if (autoDownloading) {
				boolean isConfigBoard = configButton.getSelection();
				ScriptRunner.runner.run(resolveScript, downLoadContext, true, isConfigBoard, timeoutRebootCheck * 1000);
			} else {
				ScriptRunner.runner.run(resolveScript, null, false, false, timeoutRebootCheck * 1000);
			}
		} catch (NullResultException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (InvalidHexStringException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serves files from the device's watchdog location over TFTP. It returns false after a warning
	 * if that location is missing or the socket cannot be opened. On success, and only when custom
	 * board config is checked, it saves the three addresses to Preferences.
	 */
	private boolean startTFTPServer(String currentDevice) {
		File home = DefaultConfig.getWatchdogFile(currentDevice);
		if (!home.exists()) {
			String msg = NLS.bind(Messages.TrainingSettingView_DownLoadFileIsNotFound, home.getAbsoluteFile());
			MessageDialog.openWarning(getSite().getShell(), Messages.Warning, msg);
			return false;
		}
		try {
			// The server is keyed by TFTP.KEY and rooted at the watchdog file found for the
			// current device.
			TFTPService.TFTP.start(TFTP.KEY, home);
			HiLogger.infoln(Messages.TrainingSettingView_TFTP_Success);
		} catch (SocketException e) {
			String msg = Messages.TrainingSettingView_TFTP_faild;
			MessageDialog.openWarning(getSite().getShell(), Messages.Warning, msg);
			return false;
		}

		boolean configBoard = configButton.getSelection();
		if (configBoard) {
			Preferences.setIPAddress(ipAddressEditor.getDisplayAddress());
			Preferences.setSubnetMask(subnetMaskEditor.getDisplayAddress());
			Preferences.setGateway(gatewayEditor.getDisplayAddress());
		}
		return true;
	}

	/**
	 * Any exception from DataLoader becomes a warning dialog carrying its message, and null is
	 * returned so the caller stops.
	 */
	private Training createBusinessModel(File script) {
		try {
			return DataLoader.loadScript(script);
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
					Messages.TrainingSettingView_InvalidFile + "\r\n" + e.getMessage());
			return null;
		}
	}

	/**
	 * Has no effect until started has supplied a job.
	 */
	protected void handleCancel() {
		if (job != null) {
			job.cancel();
		}
	}

	/**
	 * Loads initial widget state. Both mode checkboxes are cleared first so the two handel...
	 * calls leave the dependent controls disabled, and the default-script label is then filled
	 * without logging.
	 */
	private void initFields() {
		commandCombo.setItems(new String[] { Commands.DDR_TRAINING, Commands.DDR_PRESSURE });
		commandCombo.select(0);

		ubootButton.setSelection(false);
		kernelButton.setSelection(false);
		commandTimeoutText.setText(timeoutCommand + "");
		kernelRebootTimeoutText.setText(timeoutRebootCheck + "");
		commandParamText.setText(param);
		ipAddressEditor.setAddress(downLoadContext.getIp());
		subnetMaskEditor.setAddress(downLoadContext.getSubnetMask());
		gatewayEditor.setAddress(downLoadContext.getGateway());
		int index = -1;
		// The loop does not stop early, so with duplicate entries the last match is selected; if
		// none matches, the combo stays unselected.
		for (int i = 0; i < serverIpCombo.getItemCount(); i++) {
			String item = serverIpCombo.getItem(i);
			if (item.equals(downLoadContext.getServerIp())) {
				index = i;
			}
		}
		if (index != -1) {
			serverIpCombo.select(index);
		}
		// Cancel becomes usable only once started reports a non-null job.
		cancelButton.setEnabled(false);

		handelKernelButton();
		handelUbootButton();

		// Selects the last item in each combo, which is bit "7" and "write", so the default file
		// name starts as config_write7.xml.
		bitCombo.select(bitCombo.getItemCount() - 1);
		readOrWriteCombo.select(readOrWriteCombo.getItemCount() - 1);
		// false updates the label without writing to the log at startup.
		handleGetDefaultScriptFile(false);
	}

	/**
	 * Lays out the kernel area on a three-column grid: checkbox row, label/text/browse rows for
	 * script, result and register files, the reboot timeout with a seconds label, then the
	 * advanced section and the download panel.
	 */
	private void createKernelControl(Composite kernelControl) {
		kernelButton = new Button(kernelControl, SWT.CHECK);
		kernelButton.setText(Messages.TrainingSettingView_Kernel);
		kernelButton.setLayoutData(createGridData(3));
		kernelButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				handelKernelButton();
			}
		});

		Label fileLabel = new Label(kernelControl, SWT.NONE);
		fileLabel.setText(Messages.TrainingSettingView_File);
		fileText = new Text(kernelControl, SWT.BORDER);
		// DefaultSelection fires when Enter is pressed in the field; a missing or non-regular file
		// only causes a warning and the text is kept.
		fileText.addListener(SWT.DefaultSelection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (fileText.getText().length() == 0) {
					return;
				}
				File f = new File(fileText.getText());
				if (!f.exists() || !f.isFile()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							NLS.bind(Messages.FileDoesnotExist, fileText.getText()));
				}

			}

		});
		fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		fileBrowseButton = new Button(kernelControl, SWT.NONE);
		fileBrowseButton.setText(Messages.Browse);
		fileBrowseButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Files that do not exist are refused with a warning, so the field keeps its
				// previous path.
				FileDialog dlg = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
				dlg.setFilterExtensions(new String[] { "*.xml", "*.*" });
				String fileStr = dlg.open();
				if (fileStr == null) {
					return;
				}

				File f = new File(fileStr);
				if (!f.exists()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							NLS.bind(Messages.FileDoesnotExist, fileStr));
					return;
				}
				fileText.setText(fileStr);

			}
		});
		Label resultFileLabel = new Label(kernelControl, SWT.NONE);
		resultFileLabel.setText(Messages.TrainingSettingView_ResultFile);
		resultFileText = new Text(kernelControl, SWT.BORDER);
		// Pressing Enter warns only when the path is an existing directory; a path that does not
		// exist yet is accepted.
		resultFileText.addListener(SWT.DefaultSelection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (resultFileText.getText().length() == 0) {
					return;
				}
				File f = new File(resultFileText.getText());
				if (f.exists() && f.isDirectory()) {
					String msg = Messages.TrainingSettingView_ResultIsNotDirectory;
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning, msg);
					return;
				}
			}

		});
		resultFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		resultFileBrowseButton = new Button(kernelControl, SWT.NONE);
		resultFileBrowseButton.setText(Messages.Browse);
		resultFileBrowseButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Unlike the other browse buttons, this one writes the chosen result path to
				// Preferences immediately instead of waiting for a run.
				FileDialog dlg = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
				dlg.setFilterExtensions(new String[] { "*.txt", "*.*" });
				String fileStr = dlg.open();

				if (fileStr == null) {
					return;
				}
				resultFileText.setText(fileStr);
				String result = resultFileText.getText().trim();
				File resultFile = new File(result);
				Preferences.setTrainingResultFile(resultFile);
			}
		});
		Label regFileLable = new Label(kernelControl, SWT.NONE);
		regFileLable.setText(Messages.TrainingSettingView_RegFile);
		regFileText = new Text(kernelControl, SWT.BORDER);
		regFileText.addListener(SWT.DefaultSelection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (regFileText.getText().length() == 0) {
					return;
				}
				File f = new File(regFileText.getText());
				if (!f.exists() || !f.isFile()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							NLS.bind(Messages.FileDoesnotExist, regFileText.getText()));
				}
			}

		});
		regFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		regFileBrowseButton = new Button(kernelControl, SWT.NONE);
		regFileBrowseButton.setText(Messages.Browse);
		regFileBrowseButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				FileDialog dlg = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
				dlg.setFilterExtensions(new String[] { "*.bin", "*.*" });
				String fileStr = dlg.open();
				if (fileStr == null) {
					return;
				}
				File f = new File(fileStr);
				if (!f.exists()) {
					MessageDialog.openWarning(getSite().getShell(), Messages.Warning,
							NLS.bind(Messages.FileDoesnotExist, fileStr));
					return;
				}
				regFileText.setText(fileStr);

			}
		});
		Label rebootTimeoutLabel = new Label(kernelControl, SWT.NONE);
		rebootTimeoutLabel.setText(Messages.TrainingSettingView_Timeout);
		kernelRebootTimeoutText = new Text(kernelControl, SWT.BORDER);
		kernelRebootTimeoutText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Checks each edit before it is applied and rejects any text that is not an int.
		kernelRebootTimeoutText.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				// Rebuilds the text the edit would produce by removing the replaced range and
				// inserting the new text; typing 0 after "25" gives "250", which parses to 250.
				StringBuilder sb = new StringBuilder(kernelRebootTimeoutText.getText());
				sb.delete(e.start, e.end);
				sb.insert(e.start, e.text);
				// An emptied field resets the timeout to 25 seconds while still allowing the
				// deletion.
				if (sb.length() == 0) {
					timeoutRebootCheck = 25;
					return;
				}
				try {
					timeoutRebootCheck = Integer.parseInt(sb.toString());
				} catch (NumberFormatException e1) {
					// Letters or a value beyond int range throw NumberFormatException; the edit is
					// then cancelled and the field and timeout stay unchanged.
					e.doit = false;
				}
			}
		});
		new Label(kernelControl, SWT.NONE).setText(Messages.TrainingSettingView_second);

		createKernelAdvance(kernelControl);
		createServiceConfigPanel(kernelControl);
	}

	/**
	 * Adds a collapsible advanced section: a default-value checkbox, and a row with the read/write
	 * combo, the bit combo and a read-only field that shows the resolved default script path or a
	 * not-found message.
	 */
	private void createKernelAdvance(Composite kernelControl) {

		Section defaultSection = toolkit.createSection(kernelControl, Section.TITLE_BAR | Section.TWISTIE);
		defaultSection.setText(Messages.TrainingSettingView_Advance);
		GridData sectionData = new GridData(GridData.FILL_HORIZONTAL);
		sectionData.horizontalSpan = 3;
		defaultSection.setLayoutData(sectionData);
		Composite client = toolkit.createComposite(defaultSection, SWT.NONE);
		client.setLayout(new GridLayout(3, false));
		defaultSection.setClient(client);
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 3;
		defaultButton = new Button(client, SWT.CHECK);
		defaultButton.setText(Messages.TrainingSettingView_useDefaultValue);
		defaultButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		defaultButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				updateDefaultUIEnables();
			}
		});
		Composite defaultcom = new Composite(client, SWT.NONE);
		defaultcom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 3, 1));
		defaultcom.setLayout(new GridLayout(3, false));
		readOrWriteCombo = new Combo(defaultcom, SWT.READ_ONLY | SWT.BORDER);
		readOrWriteCombo.setItems(new String[] { "read", "write" });
		readOrWriteCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		// Changing either combo re-resolves the default script and logs the outcome.
		readOrWriteCombo.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				handleGetDefaultScriptFile(true);

			}
		});
		bitCombo = new Combo(defaultcom, SWT.READ_ONLY | SWT.BORDER);
		bitCombo.setItems(new String[] { "0", "1", "2", "3", "4", "5", "6", "7" });
		bitCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		bitCombo.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				handleGetDefaultScriptFile(true);

			}
		});
		defaultFileName = new Text(defaultcom, SWT.READ_ONLY);
		defaultFileName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
	}

	/**
	 * Unchecked: every kernel control, including the download and address widgets, is disabled.
	 * Checked: the default checkbox and timeout are re-enabled, then the default and download
	 * logic decide what else is enabled, and the file fields are refilled from the device
	 * defaults.
	 */
	protected void handelKernelButton() {
		boolean selection = kernelButton.getSelection();
		if (!selection) {

			defaultButton.setEnabled(false);

			readOrWriteCombo.setEnabled(false);
			bitCombo.setEnabled(false);
			defaultFileName.setEnabled(false);

			fileText.setEnabled(false);
			fileBrowseButton.setEnabled(false);
			regFileText.setEnabled(false);
			regFileBrowseButton.setEnabled(false);
			resultFileText.setEnabled(false);
			resultFileBrowseButton.setEnabled(false);
			kernelRebootTimeoutText.setEnabled(false);
			isDownLoadButton.setEnabled(false);
			serverIpCombo.setEnabled(false);
			configButton.setEnabled(false);
			ipAddressEditor.setEnabled(false);
			subnetMaskEditor.setEnabled(false);
			gatewayEditor.setEnabled(false);
		} else {
			HiLogger.infoln("Please ensure the watchdog is configured correctly!");
			defaultButton.setEnabled(true);
			kernelRebootTimeoutText.setEnabled(true);
			// Must come after defaultButton is enabled so the file and default controls follow its
			// current check state.
			updateDefaultUIEnables();
			isDownLoadButton.setEnabled(true);
			// Called after enabling the download checkbox so the server IP combo, config checkbox
			// and editors follow its current state.
			handelIsDownLoadButton();
			fillFileTextsWithDefault();
		}

	}

	/**
	 * True only when the page's current perspective id equals the Perspective class name; false
	 * when there is no page. The result is passed to the logger as its bring-to-top flag.
	 */
	boolean bringConsoleToTop() {
		IWorkbenchPage page = getSite().getPage();
		if (page == null) {
			return false;
		}
		IPerspectiveDescriptor desciptor = page.getPerspective();

		return Perspective.class.getName().equals(desciptor.getId());
	}

	/**
	 * Refreshes the device and fills the script, register and result fields with the device's
	 * default paths. A missing file clears its field, and only a missing script is logged as a
	 * warning.
	 */
	private void fillFileTextsWithDefault() {
		boolean bringConsoleToTop = bringConsoleToTop();

		currentDevice = deviceManager.getCurrentDevice();

		File file = DefaultConfig.getFile(currentDevice, DefaultConfig.SCRIPT_FILE);
		if (!file.exists()) {
			fileText.setText("");
			StringBuilder sb = new StringBuilder("Script File Not Found:\t" + file.getAbsolutePath());
			sb.append("\n Please select a script to execute.");

			HiLogger.warningln(sb.toString(), bringConsoleToTop);
		} else {
			fileText.setText(file.getAbsolutePath());
			HiLogger.infoln("Script File:\t" + fileText.getText(), bringConsoleToTop);
		}
		file = DefaultConfig.getRegFile(currentDevice);
		if (!file.exists()) {
			regFileText.setText("");
		} else {
			regFileText.setText(file.getAbsolutePath());
		}
		file = DefaultConfig.getResultFile(currentDevice);
		if (!file.exists()) {
			resultFileText.setText("");
		} else {
			resultFileText.setText(file.getAbsolutePath());
		}

	}

	/**
	 * Resolves the advanced default script name for the current device and shows either its
	 * absolute path or a not-found message; ouput controls whether the result is also logged.
	 */
	protected void handleGetDefaultScriptFile(boolean ouput) {
		currentDevice = deviceManager.getCurrentDevice();

		File scriptFile = getDefaultScriptFile(currentDevice);
		if (!scriptFile.exists()) {
			defaultFileName.setText(NLS.bind(Messages.TrainingSettingView_Cannot_Find_DefaultFile, scriptFile.getName()));
			if (ouput) {
				StringBuilder sb = new StringBuilder("Script File Not Found:\t" + scriptFile.getAbsolutePath());
				sb.append("\n Please select a script to execute.");

				HiLogger.warningln(sb.toString(), true);
			}
		} else {
			defaultFileName.setText(scriptFile.getAbsolutePath());
			if (ouput) {
				HiLogger.infoln("Script File:\t" + defaultFileName.getText(), true);
			}
		}

	}

	/**
	 * The address editors are enabled only when the config checkbox is both enabled and checked; a
	 * disabled config checkbox disables them whatever its check state.
	 */
	protected void handelConfigButton() {
		boolean isEnable = configButton.isEnabled();
		if (isEnable) {
			boolean isConfig = configButton.getSelection();
			subnetMaskEditor.setEnabled(isConfig);
			ipAddressEditor.setEnabled(isConfig);
			gatewayEditor.setEnabled(isConfig);
		} else {
			subnetMaskEditor.setEnabled(false);
			ipAddressEditor.setEnabled(false);
			gatewayEditor.setEnabled(false);
		}
	}

	/**
	 * usedefault is true when the default checkbox is unchecked. The file fields and browse
	 * buttons then follow it, and the default combos and label follow its inverse. The reboot
	 * timeout is made read-only rather than disabled while defaults are used.
	 */
	protected void updateDefaultUIEnables() {
		boolean selected = defaultButton.getSelection();
		boolean usedefault = !selected;
		fileBrowseButton.setEnabled(usedefault);
		resultFileBrowseButton.setEnabled(usedefault);
		regFileBrowseButton.setEnabled(usedefault);
		kernelRebootTimeoutText.setEditable(usedefault);

		readOrWriteCombo.setEnabled(!usedefault);
		bitCombo.setEnabled(!usedefault);
		defaultFileName.setEnabled(!usedefault);
		fileText.setEnabled(usedefault);
		resultFileText.setEnabled(usedefault);
		regFileText.setEnabled(usedefault);
	}

	/**
	 * Builds the u-boot rows on a three-column grid: checkbox, command combo, parameter text and
	 * timeout with a seconds label. The command items are set later in initFields.
	 */
	private void createUbootControl(Composite ubootControl) {
		ubootButton = new Button(ubootControl, SWT.CHECK);
		ubootButton.setText(Messages.TrainingSettingView_Uboot);
		ubootButton.setLayoutData(createGridData(3));
		ubootButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				handelUbootButton();
			}
		});
		Label commandLabel = new Label(ubootControl, SWT.NONE);
		commandLabel.setText(Messages.TrainingSettingView_Command);
		commandCombo = new Combo(ubootControl, SWT.READ_ONLY | SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		commandCombo.setLayoutData(layoutData);

		Label paramLabel = new Label(ubootControl, SWT.NONE);
		paramLabel.setText(Messages.TrainingSettingView_Param);
		commandParamText = new Text(ubootControl, SWT.BORDER);
		GridData paramLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		paramLayoutData.horizontalSpan = 2;
		commandParamText.setLayoutData(paramLayoutData);
		// Keeps param in step with the trimmed field text on every change.
		commandParamText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				param = commandParamText.getText().trim();
			}
		});

		Label commandTimeoutLabel = new Label(ubootControl, SWT.NONE);
		commandTimeoutLabel.setText(Messages.TrainingSettingView_UbootTimeout);
		commandTimeoutText = new Text(ubootControl, SWT.BORDER);
		commandTimeoutText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Same rebuild-and-parse check as the reboot timeout, except that emptying the field
		// leaves timeoutCommand at its last value.
		commandTimeoutText.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				StringBuilder sb = new StringBuilder(commandTimeoutText.getText());
				sb.delete(e.start, e.end);
				sb.insert(e.start, e.text);
				if (sb.length() == 0) {
					return;
				}
				try {
					timeoutCommand = Integer.parseInt(sb.toString());
				} catch (NumberFormatException e1) {
					e.doit = false;
				}
			}
		});
		new Label(ubootControl, SWT.NONE).setText(Messages.TrainingSettingView_second);
	}

	/**
	 * The command, parameter and timeout fields follow the u-boot checkbox; checking it also logs
	 * a reminder.
	 */
	protected void handelUbootButton() {
		boolean selection = ubootButton.getSelection();
		if (selection) {
			HiLogger.infoln("Please ensure the UBoot Training is supported by the Boot!");
		}
		commandCombo.setEnabled(selection);
		commandParamText.setEnabled(selection);
		commandTimeoutText.setEnabled(selection);
	}

	private void createExcuteButton(Composite buttonControl) {
		// One GridData with an 80-pixel width hint is shared by Start and Cancel so both get the
		// same width.
		GridData buttonData = new GridData();
		buttonData.widthHint = 80;
		startButton = new Button(buttonControl, SWT.NONE);
		startButton.setText(Messages.TrainingSettingView_BtnStart);
		startButton.setLayoutData(buttonData);
		startButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				handleStart();
			}
		});
		cancelButton = new Button(buttonControl, SWT.NONE);
		cancelButton.setText(Messages.CANCEL_BUTTON);
		cancelButton.setLayoutData(buttonData);
		cancelButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				handleCancel();
			}
		});
	}

	/**
	 * Grid cell spanning span columns, centered horizontally, used for the mode checkboxes.
	 */
	private GridData createGridData(int span) {
		GridData data = new GridData();
		data.horizontalSpan = span;
		data.horizontalAlignment = SWT.CENTER;
		return data;
	}

	public void setFocus() {
	}

	@Override
	public void started(Job job) {
		this.job = job;
		startButton.setEnabled(false);
		if (job != null) {
			cancelButton.setEnabled(true);
		}
	}

	@Override
	public void finished() {
		startButton.setEnabled(true);
		cancelButton.setEnabled(false);
	}

	@Override
	public void deviceChanged(Chip chip) {
		if (chip == null) {
			return;
		}
		deviceChanged(chip.getName());
	}

	/**
	 * Runs only when IDEHelper reports the training tool. It stores the new name and refreshes
	 * both the advanced default label and the file fields; the label result is logged only if the
	 * default checkbox exists and is checked.
	 */
	private void deviceChanged(String name) {
		if (!IDEHelper.isHiTrainingTool()) {
			return;
		}
		currentDevice = name;
		handleGetDefaultScriptFile(defaultButton != null && defaultButton.getSelection());
		fillFileTextsWithDefault();
	}
}
