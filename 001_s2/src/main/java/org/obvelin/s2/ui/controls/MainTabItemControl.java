/*
 * Builds one configuration tab for a device and keeps it in step with a DataModel: indicator,
 * button, register, I2C, trace, universal read/write, monitor and log groups, all inside a
 * scrolling composite split by sash forms. setDataModel stores the model, rebuilds every widget
 * through updateUI, creates a FunctionManager, and then (after an optional script compile job)
 * starts the timed function task through refreshModel. Script results arrive in propertyChange
 * under a function name and are drawn on the controls listed for that name in functionUIMap, while
 * settingsUIMap lets dialogs find, relabel or remove the controls of one settings object. Register
 * reads and writes take the USB path (COMM) or the I2CDLL path depending on isUsb(), mostly inside
 * Eclipse Jobs, with widget updates posted back through Display.asyncExec. writeLog can be called
 * from any thread because it always hands the append to the UI thread.
 */
package org.obvelin.s2.ui.controls;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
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
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.obvelin.s2.advance.DataFactory;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.cmm.I2CUsbDLL;
import org.obvelin.s2.ide.ImageFactory;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.log.ILogWorker;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.BaseType;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.BitRegisterSettings;
import org.obvelin.s2.model.ButtonSetting;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.FunctionSetting;
import org.obvelin.s2.model.GlobalSettings;
import org.obvelin.s2.model.I2CSettings;
import org.obvelin.s2.model.IndicatorSettings;
import org.obvelin.s2.model.MonitorSettings;
import org.obvelin.s2.model.Segment;
import org.obvelin.s2.model.TraceSettings;
import org.obvelin.s2.model.WordRegister;
import org.obvelin.s2.model.WordRegisterSettings;
import org.obvelin.s2.model.exceptions.InvalidLineException;
import org.obvelin.s2.privilege.PrivilegeManager;
import org.obvelin.s2.runtime.FunctionInvocationTask;
import org.obvelin.s2.runtime.FunctionManager;
import org.obvelin.s2.runtime.FunctionManualInvocationTask;
import org.obvelin.s2.runtime.ScheduledExecutorManager;
import org.obvelin.s2.runtime.commands.DefineCommands;
import org.obvelin.s2.ui.dialog.ButtonEventSetDialog;
import org.obvelin.s2.ui.dialog.FunctionParamSettingDialog;
import org.obvelin.s2.ui.dialog.FunctionSetDialog;
import org.obvelin.s2.ui.dialog.IndicatorSetDialog;
import org.obvelin.s2.ui.dialog.RegisterAddDialog;
import org.obvelin.s2.ui.dialog.RegisterModifyDialog;
import org.obvelin.s2.ui.dialog.SegmentAddDialog;
import org.obvelin.s2.ui.dialog.SegmentModifyDialog;
import org.obvelin.s2.ui.dialog.TraceSetDialog;
import org.obvelin.s2.ui.register.tableView.MyTextCellEditor;
import org.obvelin.s2.ui.register.tableView.RegisterContentProvider;
import org.obvelin.s2.ui.register.tableView.RegisterLabelProvider;
import org.obvelin.s2.util.ControlFactory;
import org.obvelin.s2.util.DataHelper;
import org.obvelin.s2.util.HiChannelHelper;
import org.obvelin.s2.util.RegisterUtil;
import org.obvelin.s2.util.ResultProcesser;
import org.obvelin.s2.util.StringUtil;
import org.obvelin.s2.util.TccPathUtil;
import org.obvelin.s2.util.Util;
import org.xvolks.jnative.exceptions.NativeException;

/**
 * Serves four roles: it listens to the FunctionManager's runtime data map (registered in
 * setFunctionManager) for script results, reacts to resizes of its parent to recompute the scroll
 * area, receives log text from the data model through ILogWorker.writeLog, and answers
 * ISegmentProvider queries about the current model and whether the ALL segment is selected.
 */
public class MainTabItemControl extends Composite implements PropertyChangeListener, ControlListener, ILogWorker,
        ISegmentProvider {

    /**
     * Header tokens written as the first field of a saved register file, for example
     * "WordRegister|ALL"; handleReadRegisterItem only loads a file whose token matches the current
     * register mode.
     */
    private static final String WORD_REGISTER = "WordRegister";
    private static final String BIT_REGISTER = "BitRegister";
    private DataFactory dataFactory;
    /**
     * Accepts from zero to eight hex digits; verifyListener uses it to guard the I2C address
     * texts, so each of them can hold at most eight hex characters.
     */
    final Pattern HEXPattern = Pattern.compile("[0-9a-fA-F]{0,8}");

    /**
     * Key looked up in MonitorSettings.getMappings() to tell which single monitor item a setting
     * change refers to; findMonitorUIItemByKey and findUIItem use its value to pick one control
     * out of monitorKeyUIMap.
     */
    public static final String MONITOR_ITEM_KEY = "monitor-item-key";

    // Button grid of the MainTabItemControl
    private List<Button> buttons = new ArrayList<Button>();
    // Indicator grid of the MainTabItemControl
    private Label[][] indicatorLabels = new Label[0][2];
    /**
     * One row per trace setting, index 0 the caption label and index 1 the bordered value label;
     * replaced in updateTraces and emptied by clear before a rebuild.
     */
    private Label[][] traceLabels = new Label[0][2];

    /**
     * Same table as registerTableViewer.getTable(); kept so changeContextMenuItemEnable can read
     * the selection count without going through the viewer.
     */
    private Table table;
    private Group buttonGroup;
    private Group indicatorGroup;
    private Group traceGroup;
    private Group monitorGroup;
    private Combo segmentCombo;
    private TableViewer registerTableViewer;
    private Text logContentText;
    private Text universalAddressText;
    private Text universalValueText;
    /**
     * Label in the I2C group that carries the I2CSettings as data and receives the communication
     * function's results; findUIItem returns it for I2CSettings.
     */
    private Label communication;
    /**
     * The data model object bound to the MainTabItemControl
     */
    private DataModel datamodel = null;
    /**
     * Stays null until setDataModel creates it, which is why every developer right-click handler
     * checks getFunctionManager() before opening a function dialog.
     */
    private FunctionManager functionManager = null;
    /**
     * Width hint in pixels shared by the address texts, the base combo and the read and write
     * buttons so those controls line up.
     */
    int textWidth = 85;
    /**
     * Function name to the controls that show that function's result; propertyChange looks up this
     * list, and the add, remove and update methods below keep it free of duplicates.
     */
    private Map<String, List<Control>> functionUIMap = new HashMap<String, List<Control>>();
    // Mappings between DataModel and UI table
    // SettingsModel --> Control
    // Allow multiple Controls per setting object
    private Map<Object, Control[]> settingsUIMap = new HashMap<Object, Control[]>();
    // Map monitor key to UI element
    private Map<String, Control> monitorKeyUIMap = new HashMap<String, Control>();

    /**
     * The seven monitor value controls below are only created when createMonitorGroup runs with a
     * data model, so they stay null for a tab that has never had a model set.
     */
    private Label msLabel;
    private Label cnValueLabel;
    private ProgressBar signalIntensityBar;
    private ProgressBar signalQualityBar;
    private Label ppmLabel;
    private Label carrierErrorValueLabel;
    private Label errorRateValueLabel;

    /**
     * Kept so registerBitTypeChange can switch the provider between word and bit register mode
     * without replacing it.
     */
    private RegisterContentProvider registerContentProvider;
    private MenuItem addItem;
    private MenuItem modifyItem;
    private MenuItem deleteItem;
    private Combo universalBaseCombo;
    /**
     * Base in which universalValueText currently holds its number; conversions read it as the
     * source base and then set it to the target base, so it must change together with the text.
     */
    private BaseType lastType = BaseType.HEX;
    /**
     * Created by startAutoScheduleTask only when auto update is on with a positive period;
     * otherwise it stays null and stopAutoScheduleTask returns false.
     */
    private ScheduledExecutorManager scheduledExecutorManager;
    /**
     * Disabled by updateAllStart while a background read runs, and enabled again by updateAllEnd
     * or whenever a segment is picked in the combo.
     */
    private MenuItem updateAllItem;
    private Button universalReadButton;
    protected Text chipAddressText;
    protected Text largeFpgaText;
    protected Text middleFpgaText;
    protected Text smallFpgaText;
    /**
     * Cached by updateI2cSet; the radio and text handlers write the selected source and every
     * edited address straight into this object.
     */
    private I2CSettings i2cSettings;
    protected Button btnChipAddress;
    protected Button largeFpgaButton;
    protected Button btnMiddleFpga;
    protected Button btnSmallFpga;
    protected Label hexPrefixLabel_1;
    protected Label hexPrefixLabel_2;
    protected Label hexPrefixLabel_3;
    private MenuItem updateItem;
    /** 分割符 */
    public static String SPIT = "/";
    /**
     * Separates function name, line number and message in a script error string once parseString
     * has cut the text after the last SPIT.
     */
    public static String SPIT_2 = ":";
    /**
     * Rebuilds the text the edit would produce by deleting the replaced range e.start to e.end and
     * inserting e.text, then allows the edit only if the result still matches HEXPattern. Example:
     * with "1F" and "G" typed at the end the candidate is "1FG", which fails the pattern, so the
     * keystroke is dropped.
     */
    VerifyListener verifyListener = new VerifyListener() {

        public void verifyText(VerifyEvent e) {
            Widget w = e.widget;
            // The event can arrive for a widget that is already disposed during a rebuild; reading
            // its text then would throw, so the edit is left alone.
            if (w.isDisposed()) {
                return;
            }
            Text text = (Text) w;
            StringBuilder sb = new StringBuilder(text.getText());
            sb.delete(e.start, e.end);
            sb.insert(e.start, e.text);
            String value = sb.toString();
            if (value.length() == 0) {
                return; // Enable empty to be input;
            }
            boolean matches = HEXPattern.matcher(value).matches();
            e.doit = matches; // Only input "0~9" or "a~f" or "A~F";

        }
    };
    private ScrolledComposite scrolledComposite;
    private Composite control;

    /**
     * Logger
     */
    static Logger logger = Logger.getLogger(MainTabItemControl.class);

    /**
     * Builds the empty widget tree with no data model; the groups that depend on the model stay
     * empty until setDataModel calls updateUI.
     */
    public MainTabItemControl(Composite parent, int style) {
        super(parent, style);
        this.setLayout(new GridLayout(1, false));
        this.createContents(this);
    }

    /**
     * Builds the whole widget tree inside a new ScrolledComposite and assigns the group and widget
     * fields that the update methods fill later. It runs once from the constructor and again from
     * updateUI after clear has disposed every child, so each run replaces those fields with fresh
     * widgets.
     */
    private void createContents(final Composite parent) {
        scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        scrolledComposite.setLayoutData(layoutData);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        // Keeps at least 50 pixels of height available before the vertical scroll bar takes over,
        // and the bars stay visible so the content width does not jump when they appear.
        scrolledComposite.setMinHeight(50);
        scrolledComposite.setAlwaysShowScrollBars(true);
        final ScrollBar verticalBar = scrolledComposite.getVerticalBar();
        verticalBar.setIncrement(10);
        control = new Composite(scrolledComposite, SWT.NONE);
        // Resizing the parent calls controlResized, which recomputes the scroll area size in
        // refreshScollBar.
        parent.addControlListener(this);
        control.setLayout(new GridLayout());
        control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The inner composite becomes the scrolled content; expandHorizontal and expandVertical
        // let it stretch to the viewport when it is smaller than its minimum size.
        scrolledComposite.setContent(control);
        SashForm mainSash = new SashForm(control, SWT.VERTICAL);
        mainSash.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Top row holds indicators, buttons and the register table side by side.
        SashForm topHorizantalSash = new SashForm(mainSash, SWT.HORIZONTAL);
        topHorizantalSash.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        indicatorGroup = createIndicatorGroup(topHorizantalSash);
        GridData indicatorlayoutData = new GridData(GridData.FILL_VERTICAL);
        indicatorlayoutData.widthHint = 180;
        indicatorGroup.setLayoutData(indicatorlayoutData);

        createButtonGroup(topHorizantalSash);

        Group registerGroup = createRegisterGroup(topHorizantalSash);
        GridData data = new GridData(GridData.FILL_VERTICAL);
        data.horizontalSpan = 2;
        data.minimumHeight = 300;
        data.widthHint = 515;
        registerGroup.setLayoutData(data);
        // Splits the top row 2:5:5 between indicators, buttons and registers; the weights array
        // must have one entry per child of the sash, so adding a group here needs another weight.
        topHorizantalSash.setWeights(new int[] { 2, 5, 5 });

        // Bottom row: on the left a vertical sash with the I2C, trace and universal groups above
        // the monitor group, and on the right the log group.
        SashForm middleHorizantalSH = new SashForm(mainSash, SWT.HORIZONTAL);
        middleHorizantalSH.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        SashForm middleLeftVerticalSH = new SashForm(middleHorizantalSH, SWT.VERTICAL);
        middleLeftVerticalSH.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        SashForm middleTopHorizantalSH = new SashForm(middleLeftVerticalSH, SWT.HORIZONTAL);
        middleTopHorizantalSH.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Group i2cGroup = createI2CSetGroup(middleTopHorizantalSH);
        GridData i2cgroupLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        i2cGroup.setLayoutData(i2cgroupLayoutData);
        traceGroup = createTraceGroup(middleTopHorizantalSH);
        GridData layoutData2 = new GridData(GridData.FILL_BOTH);
        layoutData2.grabExcessHorizontalSpace = false;
        layoutData2.grabExcessVerticalSpace = false;
        traceGroup.setLayoutData(layoutData2);

        Group universalGroup = createUniversalReadWrite(middleTopHorizantalSH);
        data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.horizontalSpan = 2;
        universalGroup.setLayoutData(data);
        // Weights for the I2C, trace and universal groups, in the order they were created.
        middleTopHorizantalSH.setWeights(new int[] { 5, 5, 7 });

        monitorGroup = createMonitorGroup(middleLeftVerticalSH);
        // Gives the upper row of small groups and the monitor group equal height.
        middleLeftVerticalSH.setWeights(new int[] { 5, 5 });

        Group logGroup = createLogGroup(middleHorizantalSH);
        data = new GridData(GridData.FILL_BOTH);
        data.verticalSpan = 2;
        logGroup.setLayoutData(data);
        // Left column takes 60 percent of the bottom row and the log 40 percent.
        middleHorizantalSH.setWeights(new int[] { 6, 4 });
        if (monitorGroup != null) {

            GridData gridData = createGridData(GridData.FILL_BOTH, 4);
            gridData.grabExcessHorizontalSpace = false;
            monitorGroup.setLayoutData(gridData);
        }
        // The top row gets four parts of the height and the bottom row five.
        mainSash.setWeights(new int[] { 4, 5 });
    }

    /**
     * Does nothing without a model. The order matters: clear disposes the old tree, createContents
     * rebuilds it (and createMonitorGroup and createRegisterGroup already read the model at that
     * point), and only then do the update methods add children into the new group fields and wire
     * their listeners. The layout call at the end sizes the controls added after the groups were
     * laid out.
     */
    public void updateUI() {
        if (datamodel == null) {
            return;
        }
        clear();

        createContents(this);
        updateIndicators();
        updateButtons();
        updateRegisters();
        updateTraces();
        updateI2cSet();
        updateUniversalArea();
        // Only developers get the report on missing or empty script folders written to the log.
        if (PrivilegeManager.isDeveloper()) {
            updateLog();
        }
        layout();
    }

    /**
     * Widens the universal value text to the pixel width of bitWidth plus three zeros in the
     * text's font, so a full-width number fits. Example: if getBitWidth returns 16 for two
     * register bytes, the hint becomes the width of nineteen zeros.
     */
    private void updateUniversalArea() {
        int registerBytes = datamodel.getGlobalSettings().getRegisterBytes();
        int bitWidth = DataLoadHelper.getBitWidth(registerBytes);
        GridData layoutData = (GridData) universalValueText.getLayoutData();
        GC gc = null;
        try {
            // The measuring resource is released in finally, so it is freed even when measuring
            // throws.
            gc = new GC(universalValueText);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < (bitWidth + 3); i++) {
                sb.append("0");
            }
            layoutData.widthHint = gc.textExtent(sb.toString()).x;

        } finally {
            if (gc != null) {
                gc.dispose();
                gc = null;
            }
        }

    }

    /**
     * Checks the configured C script paths and logs a path that does not exist or a folder that
     * holds no files; a path that exists as a plain file is accepted without a message.
     */
    private void updateLog() {
        if (datamodel == null) {
            return;
        }
        String[] cscripts = datamodel.getGlobalSettings().getCscripts();
        // An empty path list means no function can be loaded at all, so one message is written and
        // the per-path checks are skipped.
        if (cscripts.length == 0) {
            this.writeLog(Messages.MainTabItemControl_scriptPathIsNull);
            logger.info("load function failed, C script path is empty in config file");
            return;
        }
        for (String path : cscripts) {
            File file = new File(path);
            if (!file.exists()) {
                this.writeLog(NLS.bind(Messages.MainTabItemControl_pathIsNotFound, file.getAbsolutePath()));
                logger.info("load function failed, C script path: " + file.getAbsolutePath() + " is not found");
            } else if (file.isDirectory()) {
                if (file.list().length == 0) {
                    this.writeLog(NLS.bind(Messages.MainTabItemControl_NoScript, file.getAbsolutePath()));
                    logger.info("load function failed, C script path: " + file.getAbsolutePath() + " not have script");

                }
            }
        }

    }

    /**
     * Fills the I2C group from the model and wires its listeners. The address texts are filled
     * before the verify and modify listeners are added, so loading the stored values neither runs
     * the hex check nor writes them back into the settings.
     */
    protected void updateI2cSet() {
        if (datamodel == null) {
            return;
        }

        i2cSettings = datamodel.getI2cSettings();
        if (i2cSettings == null) {
            return;
        }
        // Starts with the offline image; results of the communication function, delivered through
        // functionUIMap, are what change it later.
        communication.setImage(ImageFactory.getImage(ImageFactory.OFFLINE));
        communication.setData(i2cSettings);
        // Registers the label under the communication function name for result display, and under
        // the settings object so findUIItem and removeNoFunctionFromFunctionUIMap can locate it.
        addToFunctionUIMap(i2cSettings.getCommunicationFunction(), communication);
        settingsUIMap.put(i2cSettings, new Control[] { communication });
        communication.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // Button 3 is the right mouse button; only developers with a loaded
                // FunctionManager may open the function dialog for the communication setting.
                if (e.button == 3) {
                    if (!PrivilegeManager.isDeveloper()) {
                        return;
                    }
                    if (getFunctionManager() == null) {
                        handleNoFunctionManagerFound();
                        return;
                    }
                    FunctionSetDialog dialog = new FunctionSetDialog(getShell(), i2cSettings, null,
                            MainTabItemControl.this, true, true);
                    dialog.open();
                }
            }
        });
        communication.pack();

        // Stored addresses are shown as upper-case hex without prefix, because the "0x" label sits
        // beside the text. Example: a chip address of 90 shows as "5A".
        chipAddressText.setText(StringUtil.convertNull(Integer.toHexString((i2cSettings.getChipaddress())))
                .toUpperCase());
        largeFpgaText.setText(StringUtil.convertNull(Integer.toHexString((i2cSettings.getLargeFPGA()))).toUpperCase());
        middleFpgaText
                .setText(StringUtil.convertNull(Integer.toHexString((i2cSettings.getMiddleFGPA()))).toUpperCase());
        smallFpgaText.setText(StringUtil.convertNull(Integer.toHexString((i2cSettings.getSmallFGPA()))).toUpperCase());
        // The stored selection string picks the radio to set; for the first three choices the
        // matching modify method also pushes that text's address into datamodel.setDevAddress,
        // while for Small FPGA only the radio is set.
        if (i2cSettings.getSelectionItem().equals("Chip Address")) {
            btnChipAddress.setSelection(true);
            modifyChipAddressText();
        } else if (i2cSettings.getSelectionItem().equals("Large FPGA")) {
            largeFpgaButton.setSelection(true);
            modifyLargeFpagText();
        } else if (i2cSettings.getSelectionItem().equals("Middle FPGA")) {
            btnMiddleFpga.setSelection(true);
            modifyMiddleFpgaText();
        } else if (i2cSettings.getSelectionItem().equals("Small FPGA")) {
            btnSmallFpga.setSelection(true);
        }
        // Only these three texts get the hex guard; the small FPGA text is created disabled in
        // createI2CSetGroup.
        chipAddressText.addVerifyListener(verifyListener);
        largeFpgaText.addVerifyListener(verifyListener);
        middleFpgaText.addVerifyListener(verifyListener);

        // Each edit parses the text as hex and stores it into the settings, and into the device
        // address when this row's radio is selected.
        chipAddressText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                modifyChipAddressText();

            }
        });

        largeFpgaText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                modifyLargeFpagText();

            }
        });

        middleFpgaText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                modifyMiddleFpgaText();

            }
        });

        // SWT sends a selection event to the radio being turned off as well as to the one turned
        // on, so the handlers check getSelection before acting.
        btnChipAddress.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleBtnChipAddress();
            }
        });

        largeFpgaButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleBtnLargeFpga();

            }
        });

        btnMiddleFpga.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleBtnMiddleFpga();
            }
        });

    }

    /**
     * Records Small FPGA as the selected source and, when its text is not empty, makes its hex
     * value the model's device address; an empty text changes the recorded choice but leaves the
     * address as it was.
     */
    protected void handleBtnSmallFpag() {
        if (btnSmallFpga.getSelection()) {
            i2cSettings.setSelectionItem("Small FPGA");
            String text = smallFpgaText.getText();
            if (text == null || text.isEmpty()) {
                return;
            }
            int address = Integer.parseInt(text, 16);
            datamodel.setDevAddress(address);
        }

    }

    /**
     * Same pattern as the other radio handlers: only the newly selected radio records its name in
     * the settings and, when its text holds digits, parses them as hex into the device address.
     * Example: "1A" becomes address 26.
     */
    protected void handleBtnMiddleFpga() {
        if (btnMiddleFpga.getSelection()) {
            i2cSettings.setSelectionItem("Middle FPGA");
            String text = middleFpgaText.getText();
            if (text == null || text.isEmpty()) {
                return;
            }
            int address = Integer.parseInt(text, 16);
            datamodel.setDevAddress(address);
        }

    }

    protected void handleBtnLargeFpga() {
        if (largeFpgaButton.getSelection()) {
            i2cSettings.setSelectionItem("Large FPGA");
            String text = largeFpgaText.getText();
            if (text == null || text.isEmpty()) {
                return;
            }
            int address = Integer.parseInt(text, 16);
            datamodel.setDevAddress(address);
        }

    }

    /**
     * Runs for both the radio being turned on and the one being turned off; the getSelection check
     * lets only the newly selected radio update the settings and device address.
     */
    protected void handleBtnChipAddress() {
        if (btnChipAddress.getSelection()) {
            i2cSettings.setSelectionItem("Chip Address");
            String text = chipAddressText.getText();
            if (text == null || text.isEmpty()) {
                return;
            }
            int address = Integer.parseInt(text, 16);
            datamodel.setDevAddress(address);
        }
    }

    /**
     * Parses the small FPGA text as hex into the settings; the device address follows only while
     * that radio is selected. An empty text leaves both unchanged.
     */
    protected void modifySmallFpagText() {
        String text = smallFpgaText.getText();
        if (text != null && !text.isEmpty()) {
            int address = Integer.parseInt(text, 16);
            i2cSettings.setSmallFGPA(address);
            if (btnSmallFpga.getSelection()) {
                datamodel.setDevAddress(address);
            }

        }
    }

    protected void modifyMiddleFpgaText() {
        String text = middleFpgaText.getText();
        if (text != null && !text.isEmpty()) {
            int address = Integer.parseInt(text, 16);
            i2cSettings.setMiddleFGPA(address);
            if (btnMiddleFpga.getSelection()) {
                datamodel.setDevAddress(address);
            }

        }

    }

    protected void modifyLargeFpagText() {
        String text = largeFpgaText.getText();
        if (text != null && !text.isEmpty()) {
            int address = Integer.parseInt(text, 16);
            i2cSettings.setLargeFPGA(address);
            if (largeFpgaButton.getSelection()) {
                datamodel.setDevAddress(address);
            }

        }

    }

    /**
     * Stores the edited chip address in the settings on every non-empty edit, but changes the live
     * device address only while the Chip Address radio is selected. Example: typing "5A" stores 90
     * and, if that radio is on, sets device address 90.
     */
    protected void modifyChipAddressText() {
        String text = chipAddressText.getText();
        if (text != null && !text.isEmpty()) {
            int address = Integer.parseInt(text, 16);
            i2cSettings.setChipaddress(address);
            if (btnChipAddress.getSelection()) {
                datamodel.setDevAddress(address);
            }

        }
    }

    /**
     * Disposes the indicator labels, buttons and trace labels, then every direct child of this
     * composite, which takes the scrolled composite and all widgets under it. The function and
     * settings maps are not touched here; clearUIMap empties them.
     */
    private void clear() {

        for (Label[] ls : indicatorLabels) {
            for (int j = 0; j < ls.length; j++) {
                if (ls[j] != null && !ls[j].isDisposed()) {
                    ls[j].dispose();
                    ls[j] = null;
                }
            }
        }
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            if (button != null && !button.isDisposed()) {
                button.dispose();
            }
        }
        buttons.clear();

        for (Label[] ls : traceLabels) {
            for (int j = 0; j < ls.length; j++) {
                if (ls[j] != null && !ls[j].isDisposed()) {
                    ls[j].dispose();
                    ls[j] = null;
                }
            }
        }
        // Disposing the scrolled composite frees the whole old tree, so the next createContents
        // starts from an empty parent.
        for (Control child : this.getChildren()) {
            child.dispose();
        }
    }

    /**
     * Adds a caption label and a bordered value label per trace setting to the trace group's
     * two-column grid. The value label carries the setting and is bound to its function so results
     * appear on it; settingsUIMap stores value first and caption second, which refreshUI and
     * uninstallTrace rely on.
     */
    private void updateTraces() {
        if (datamodel == null) {
            return;
        }
        final List<TraceSettings> traceSettings = datamodel.getTraceSettings();
        // The old array was already disposed by clear; the new one is sized to the current list of
        // trace settings.
        traceLabels = new Label[traceSettings.size()][2];
        for (int i = 0; i < traceSettings.size(); i++) {
            final TraceSettings traceSetting = traceSettings.get(i);
            traceLabels[i][0] = new Label(traceGroup, SWT.NONE);
            traceLabels[i][1] = new Label(traceGroup, SWT.BORDER);
            traceLabels[i][0].setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
            traceLabels[i][0].setText(traceSetting.getCaption());
            traceLabels[i][1].setData(traceSetting);
            addToFunctionUIMap(traceSetting.getFunctionName(), traceLabels[i][1]);
            settingsUIMap.put(traceSetting, new Control[] { traceLabels[i][1], traceLabels[i][0] });
            GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            layoutData.widthHint = 120;
            traceLabels[i][1].setLayoutData(layoutData);
            // Right-click on the value label opens the trace dialog for developers; the dialog
            // receives the full list so it can edit or remove this entry.
            traceLabels[i][1].addMouseListener(new MouseAdapter() {
                @Override
                public void mouseUp(MouseEvent e) {
                    if (e.button == 3) {
                        if (!PrivilegeManager.isDeveloper()) {
                            return;
                        }
                        TraceSetDialog dialog = new TraceSetDialog(getShell(), traceSettings, traceSetting,
                                MainTabItemControl.this);
                        dialog.open();
                    }
                }
            });
        }
    }

    /**
     * Register contents depend only on the model's register mode, so refreshing the table is the
     * same work as a mode change.
     */
    private void updateRegisters() {

        registerBitTypeChange();
    }

	/**
	 * Builds the indicator, button and monitor widgets and attaches their mouse and
	 * paint handling.
	 */
	/**
	 * Update status indicators part
	 */
	private void updateIndicators() {
		// Each indicator gets an image label (initially BUTTON_NONE) and a caption label in the
		// two-column grid. The image label carries the setting and is bound to the function name,
		// so script results change that image; settingsUIMap keeps image first and caption second,
		// which refreshUI and uninstallIndicator depend on.
		if (datamodel == null) {
			return;
		}

		java.util.List<IndicatorSettings> indicatorSettings = datamodel
				.getIndicatorSettings();

		// Replaces the array that clear disposed; one row of two labels per indicator setting.
		indicatorLabels = new Label[indicatorSettings.size()][2];
		for (int i = 0; i < indicatorSettings.size(); i++) {
			final IndicatorSettings indicatorSetting =
				indicatorSettings.get(i);
			indicatorLabels[i][0] = new Label(indicatorGroup, SWT.NONE);
			indicatorLabels[i][1] = new Label(indicatorGroup, SWT.NONE);

			indicatorLabels[i][0].setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			indicatorLabels[i][0].setImage(ImageFactory.getImage(ImageFactory.BUTTON_NONE));
			indicatorLabels[i][0].setData(indicatorSetting);
			addToFunctionUIMap(indicatorSetting.getFunctionName(), indicatorLabels[i][0]);
			settingsUIMap.put(indicatorSetting, new Control[]{indicatorLabels[i][0], indicatorLabels[i][1]});

			indicatorLabels[i][1].setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
			indicatorLabels[i][1].setText(indicatorSetting.getCaption());

			// Only the caption reacts to right-click; the developer check happens on each click,
			// so a privilege change takes effect without a rebuild.
			indicatorLabels[i][1].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					if (e.button == 3 && PrivilegeManager.isDeveloper()) { // right click
						// show property dialog
						IndicatorSetDialog dialog = new IndicatorSetDialog(
								getShell(), indicatorSettings, indicatorSetting, MainTabItemControl.this);
						dialog.open();
					}
				}
			});
		}
	}

	/**
	 * Update buttons
	 */
	private void updateButtons() {
		// Creates one push button per button setting in the three-column group; unlike indicators
		// and traces, buttons are not added to functionUIMap, because their results are handled
		// right in the click handler.
		if (datamodel == null) {
			return;
		}
		final java.util.List<ButtonSetting> buttonSettings =
			datamodel.getButtonSettings();
		for (int i = 0; i < buttonSettings.size(); i++) {
			final ButtonSetting buttonSetting =
				buttonSettings.get(i);
			Button button = new Button(buttonGroup, SWT.NONE);
			buttons.add(button);
			button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			button.setText(buttonSetting.getCaption());
			// Lets refreshUI relabel the button and uninstallButton dispose it when its dialog
			// changes the setting.
			settingsUIMap.put(buttonSetting, new Control[]{button});

			button.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					// While any dialog is reported open, a click is dropped and logged so no
					// function runs behind the dialog.
					if(Util.isDialogOpenning()){
						logger.info("Button click is interrupted, some dialog status is openning");
						return;
					}
					
					// Left click: buttons with parameters ask for them first, and cancelling that
					// dialog aborts the call.
					if (e.button == 1){
						String params = "";
						if (buttonSetting.getParamNum() > 0) {
							// If button has parameters
							FunctionParamSettingDialog dialog = new FunctionParamSettingDialog(
									getShell(), buttonSetting);
							if (dialog.open() == Dialog.CANCEL) {
								return;
							}
							params = dialog.getParams();
						}

						// handle execute the button function
						if(buttonSetting.getFunctionName() == null || buttonSetting.getFunctionName().isEmpty()){
							writeLog("No function bound of Button " + buttonSetting.getCaption());
							return;
						}
						
						// The function must exist in the FunctionManager's map; a name that was
						// never loaded reports InvalidFunction instead of being run.
						if(functionManager.getFunctionMap().get(buttonSetting.getFunctionName()) != null){
							// Create a task to handle the execute of the function
							FunctionManualInvocationTask invocationTask =  new FunctionManualInvocationTask(buttonSetting.getFunctionName(), params, functionManager, buttonSetting.isShowReturnValue(), datamodel);
							// The call runs on its own thread while the UI thread waits at most
							// 5000 ms for the result; a timeout, interruption or failure inside
							// the task all land in the catch below and end the click with
							// ShowResultError.
							FutureTask<String> futureTask = new FutureTask<String>(invocationTask);
							Thread newThread = new Thread(futureTask);
							newThread.start();

							try{
								String result = null;
								try{
									result = futureTask.get(5000, TimeUnit.MILLISECONDS);
								}
								catch(Exception e1){
									writeLog(NLS.bind(Messages.ShowResultError, buttonSetting.getCaption()));
									logger.error(NLS.bind(Messages.ShowResultError, buttonSetting.getCaption()), e1);
									return;
								}

								// A null result means the task returned nothing, which is logged
								// as a failed push.
								if(result == null){
									writeLog("Button push:" + buttonSetting.getCaption() + 
											" failed, No data can be returnd when calling " + buttonSetting.getFunctionName());
									return;
								}
								// A result that starts with the error prefix is reported with the
								// message after it; any other result goes on to
								// processPopupResult, which may show a dialog.
								String errorMsg = processErrorResult(result);
								
								if(errorMsg == null){
									processPopupResult(buttonSetting.getFunctionName(), buttonSetting.getCaption(), result);
								} else{
									writeLog(NLS.bind(
											Messages.MainTabItemControl_functionExecuteError,
											buttonSetting.getCaption(), errorMsg));
									return;
								}
							}
							catch(Exception e1){
								// the result could not be processed
								writeLog(NLS.bind(
										Messages.MainTabItemControl_functionExecuteError,
										buttonSetting.getCaption()));
							}
						}else {
							writeLog(NLS.bind(Messages.InvalidFunction,
									buttonSetting.getCaption()));
						}
					} else if (e.button == 3 && PrivilegeManager.isDeveloper()) { // right click
						
						
						// Right-click for developers needs a FunctionManager because the button
						// dialog edits the function binding.
						if(getFunctionManager() == null){
							handleNoFunctionManagerFound();
							return;
						}
						// show property dialog
						ButtonEventSetDialog dialog = new ButtonEventSetDialog(
								getShell(), buttonSettings, buttonSetting, MainTabItemControl.this);
						dialog.open();
					}
				}
			});
		}
	}

	/**
	 * Creates the monitor group
	 *
	 * @param parent the parent composite
	 * @return the monitor group
	 */
	private Group createMonitorGroup(Composite parent) {
		// Lays out the monitor values in a seven-column grid: row one is lock time, its unit,
		// signal intensity and C/N; row two is symbol error, its unit and four empty labels to
		// fill the row; row three is carrier error, its unit, signal quality and error rate.
		// Without a model only the empty group is returned. Each value control carries {settings,
		// key} as data, is bound to the function mapped under that key, and is stored in
		// monitorKeyUIMap under the same key.
		Group monitorGroup =
				ControlFactory.createBoldGroup(parent, Messages.MainTabItemControl_monitor);
		monitorGroup.setLayout(new GridLayout(7, false));
		if (datamodel == null) {
			return monitorGroup;
		}

		final MonitorSettings monitorSettings =
			datamodel.getMonitorSettings();

		//Initialize monitor data row 1
		
		Label lockTimeLabel = new Label(monitorGroup, SWT.NONE);
		lockTimeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lockTimeLabel.setText(Messages.MainTabItemControl_lockTime);
		msLabel = new Label(monitorGroup, SWT.RIGHT | SWT.BORDER);
		GridData labelData = new GridData();
		labelData.widthHint = 80;
		msLabel.setLayoutData(labelData);
		msLabel.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) {
				if (e.button==3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(),
							monitorSettings, "Lock Time", MainTabItemControl.this, true, true);
					dialog.open();
				}
			}

		});
		msLabel.setData(new Object[]{monitorSettings, "Lock Time"});
		// The key string here must match the one checkFunctionError cleans and the value stored
		// under MONITOR_ITEM_KEY, otherwise results and dialogs will not find this control.
		addToFunctionUIMap(monitorSettings.getMappings().get("Lock Time"), msLabel);
		monitorKeyUIMap.put("Lock Time", msLabel);
		new Label(monitorGroup, SWT.NONE).setText(Messages.MainTabItemControl_ms);
		Label lblSignalInsensity = new Label(monitorGroup, SWT.NONE);
		lblSignalInsensity.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblSignalInsensity.setText(Messages.MainTabItemControl_signalIntensity);
		signalIntensityBar = new ProgressBar(monitorGroup, SWT.SMOOTH | SWT.BORDER);
		signalIntensityBar.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) {
				if (e.button==3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(),
							monitorSettings, "Signal Intensity",  MainTabItemControl.this, true, true);
					dialog.open();
				}
			}

		});
		signalIntensityBar.setData(new Object[]{monitorSettings, "Signal Intensity"});
		addToFunctionUIMap(monitorSettings.getMappings().get("Signal Intensity"), signalIntensityBar);
		monitorKeyUIMap.put("Signal Intensity", signalIntensityBar);
		signalIntensityBar.setMinimum(0);
		// The bar runs 0 to 100 so a selection reads directly as a percentage in the painted text.
		signalIntensityBar.setMaximum(100);
		GridData signalIntensityData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		signalIntensityData.widthHint = 117;
		signalIntensityBar.setLayoutData(signalIntensityData);
		// Draws the selection as centred bold text over the bar. Example: a bar 117 pixels wide at
		// 42 percent draws "42% " (four characters); with an average character width of 7 the text
		// is 28 wide and starts at x = (117 - 28) / 2 = 44. The font is created and disposed
		// within each paint.
		signalIntensityBar.addPaintListener(new PaintListener() {
			public void paintControl(final PaintEvent e) {
				final int selection = signalIntensityBar.getSelection();
	            final String string = String.valueOf(selection) + "% "; //$NON-NLS-1$
	            final Point point = signalIntensityBar.getSize();
				final Font font = new Font(signalIntensityBar.getDisplay(), Messages.MainTabItemControl_calibri, 10, SWT.BOLD);
	            e.gc.setFont(font);
	            e.gc.setForeground(signalIntensityBar.getDisplay()
	                    .getSystemColor(SWT.COLOR_BLACK));
	            final FontMetrics fontMetrics = e.gc.getFontMetrics();
	            final int stringWidth = fontMetrics.getAverageCharWidth() * string.length();
	            final int stringHeight = fontMetrics.getHeight();
	            e.gc
	                    .drawString(string, (point.x - stringWidth) / 2, (point.y - stringHeight) / 2, true);
	            font.dispose();
			}
		});
		
		Label cnLabel = new Label(monitorGroup, SWT.NONE);
		GridData gridData = new GridData();
		cnLabel.setLayoutData(gridData);
		cnLabel.setText(Messages.MainTabItemControl_cn);
				
		//cn value
		cnValueLabel = new Label(monitorGroup, SWT.BORDER);
		cnValueLabel.addMouseListener(new MouseAdapter(){

			public void mouseUp(MouseEvent e) {
				if (e.button==3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(),
							monitorSettings, "C/N", MainTabItemControl.this, true, true);
					dialog.open();
				}
			}
		});
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		cnValueLabel.setLayoutData(gridData);
		cnValueLabel.setData(new Object[]{monitorSettings, "C/N"});
		addToFunctionUIMap(
				monitorSettings.getMappings().get("C/N"),
				cnValueLabel);
		monitorKeyUIMap.put("C/N", cnValueLabel);

		// symbol error
		Label symbolErrorLabel = new Label(monitorGroup, SWT.NONE);
		symbolErrorLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		symbolErrorLabel.setText(Messages.MainTabItemControl_symbolError);
		ppmLabel = new Label(monitorGroup, SWT.RIGHT | SWT.BORDER);
		ppmLabel.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) {
				if (e.button==3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(),
							monitorSettings, "Symbol Error", MainTabItemControl.this, true, true);
					dialog.open();
				}
			}

		});
		ppmLabel.setData(new Object[]{monitorSettings, "Symbol Error"});
		addToFunctionUIMap(monitorSettings.getMappings().get("Symbol Error"), ppmLabel);
		monitorKeyUIMap.put("Symbol Error", ppmLabel);
		// Uses the same 80-pixel width hint as the lock time value.
		ppmLabel.setLayoutData(labelData);
		new Label(monitorGroup, SWT.NONE).setText(Messages.MainTabItemControl_khz);
		// Four empty labels fill the rest of the seven-column row, so carrier error starts the
		// next row.
		new Label(monitorGroup, SWT.NONE);
		new Label(monitorGroup, SWT.NONE);
		new Label(monitorGroup, SWT.NONE);
		new Label(monitorGroup, SWT.NONE);
		
		Label carrierErrorLabel = new Label(monitorGroup, SWT.NONE);
		carrierErrorLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		carrierErrorLabel.setText(Messages.MainTabItemControl_carrierError);
		carrierErrorValueLabel = new Label(monitorGroup, SWT.RIGHT | SWT.BORDER);
		carrierErrorValueLabel.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) {
				if (e.button==3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(),
							monitorSettings, "Carrier Error", MainTabItemControl.this, true, true);
					dialog.open();
				}
			}

		});
		carrierErrorValueLabel.setLayoutData(labelData);
		carrierErrorValueLabel.setData(new Object[]{monitorSettings, "Carrier Error"});
		addToFunctionUIMap(monitorSettings.getMappings().get("Carrier Error"), carrierErrorValueLabel);
		monitorKeyUIMap.put("Carrier Error", carrierErrorValueLabel);
		new Label(monitorGroup, SWT.NONE).setText(Messages.MainTabItemControl_khz);

		Label lblSignalQuality = new Label(monitorGroup, SWT.NONE);
		lblSignalQuality.setText(Messages.MainTabItemControl_signalQuality);
		signalQualityBar = new ProgressBar(monitorGroup, SWT.NONE);
		signalQualityBar.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) {
				if (e.button==3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(),
							monitorSettings, "Signal Quality", MainTabItemControl.this, true, true);
					dialog.open();
				}
			}

		});
		signalQualityBar.setData(new Object[]{monitorSettings, "Signal Quality"});
		addToFunctionUIMap(monitorSettings.getMappings().get("Signal Quality"), signalQualityBar);
		monitorKeyUIMap.put("Signal Quality", signalQualityBar);
		signalQualityBar.setMinimum(0);
		signalQualityBar.setMaximum(100);
		GridData signalQualityData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		signalQualityData.widthHint = 114;
		signalQualityBar.setLayoutData(signalQualityData);
		signalQualityBar.addPaintListener(new PaintListener() {
			public void paintControl(final PaintEvent e) {
				final int selection = signalQualityBar.getSelection();
	            final String string = String.valueOf(selection) + "% "; //$NON-NLS-1$
	            final Point point = signalQualityBar.getSize();
				// Same centred percentage drawing as the intensity bar, using 114 as the bar width
				// in its layout.
				final Font font = new Font(signalIntensityBar.getDisplay(), Messages.MainTabItemControl_calibri, 10, SWT.BOLD);
	            e.gc.setFont(font);
	            e.gc.setForeground(signalQualityBar.getDisplay()
	                    .getSystemColor(SWT.COLOR_BLACK));
	            final FontMetrics fontMetrics = e.gc.getFontMetrics();
	            final int stringWidth = fontMetrics.getAverageCharWidth() * string.length();
	            final int stringHeight = fontMetrics.getHeight();
	            e.gc
	                    .drawString(string, (point.x - stringWidth) / 2, (point.y - stringHeight) / 2, true);
	            font.dispose();
			}
		});
		
		Label errorRateLabel = new Label(monitorGroup, SWT.NONE);
		errorRateLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		errorRateLabel.setText(Messages.MainTabItemControl_errorRate);
		//error value
		errorRateValueLabel = new Label(monitorGroup, SWT.BORDER);
		errorRateValueLabel.addMouseListener(new MouseAdapter(){

			public void mouseUp(MouseEvent e) {
				if (e.button == 3 && PrivilegeManager.isDeveloper()) { // right click
					if(getFunctionManager() == null){
						handleNoFunctionManagerFound();
						return;
					}
					// show property dialog
					FunctionSetDialog dialog = new FunctionSetDialog(getShell(), monitorSettings, "Error Rate", MainTabItemControl.this, true, true);
					dialog.open();
				}
			}
		});
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		errorRateValueLabel.setLayoutData(gridData);
		errorRateValueLabel.setData(new Object[]{monitorSettings, "Error Rate"});
		addToFunctionUIMap(monitorSettings.getMappings().get("Error Rate"), errorRateValueLabel);
		monitorKeyUIMap.put("Error Rate", errorRateValueLabel);

		// Maps the monitor settings to all seven value controls; findMonitorUIItemByKey later
		// narrows this array to the one control named by MONITOR_ITEM_KEY.
		settingsUIMap.put(monitorSettings,
				new Control[]{msLabel, cnValueLabel, signalIntensityBar, signalQualityBar, 
				ppmLabel, carrierErrorValueLabel, errorRateValueLabel});

		return monitorGroup;
	}

	/**
	 * Clear and Save buttons share the first row of the two-column grid, and the read-only log
	 * text spans both columns below them.
	 */
	private Group createLogGroup(Composite parent) {
		Group logGroup = ControlFactory.createBoldGroup(parent,
				Messages.MainTabItemControl_log);
		logGroup.setLayout(new GridLayout(2, false));

		Button clearLogButton = new Button(logGroup, SWT.NONE);
		GridData layoutData = new GridData();
		layoutData.widthHint = 100;
		clearLogButton.setLayoutData(layoutData);
		clearLogButton.setText(Messages.MainTabItemControl_clearLog);

		Button saveLogButton = new Button(logGroup, SWT.NONE);
		layoutData = new GridData();
		layoutData.widthHint = 100;
		saveLogButton.setLayoutData(layoutData);
		saveLogButton.setText(Messages.MainTabItemControl_saveLog);

		logContentText = new Text(logGroup, SWT.READ_ONLY | SWT.BORDER
				| SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		logContentText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 2, 1));

		clearLogButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (Util.isDialogOpenning()) {
					return;
				}
				logContentText.setText("");
			}
		});
		saveLogButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (Util.isDialogOpenning()) {
					return;
				}
				// Saves the whole log text to the chosen file; an empty log shows a warning
				// instead, and a cancelled file dialog returns null so nothing is written.
				String log = logContentText.getText();
				if (log.length() > 0) {
					FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
					String path = fd.open();
					if (path != null && path.length() > 0) {
						try {
							BufferedWriter bw = new BufferedWriter(
									new FileWriter(path));
							bw.write(log);
							bw.close();
							MessageDialog
									.openInformation(
											getShell(),
											Messages.MainTabItemControl_success,
											Messages.MainTabItemControl_saveSuccess);
						} catch (IOException e1) {
							// A failed write is only printed to the console; no dialog tells the
							// user.
							e1.printStackTrace();
						}
					}
				} else {
					MessageDialog
							.openWarning(
									getShell(),
									Messages.MainTabItemControl_emptyLog,
									Messages.MainTabItemControl_noLogMesages);

				}
			}
		});
		return logGroup;
	}

	/**
	 * Two columns so updateTraces can place each caption beside its value label.
	 */
	private Group createTraceGroup(Composite parent) {
		Group traceGroup = ControlFactory.createBoldGroup(parent,
				Messages.MainTabItemControl_trace);
		traceGroup.setLayout(new GridLayout(2, false));

		return traceGroup;
	}

	/**
	 * Four-column grid: address row, value row, base row, and a read and write button row spanning
	 * all four columns.
	 */
	private Group createUniversalReadWrite(Composite parent) {
		Group universalGroup = ControlFactory.createBoldGroup(parent,
				Messages.MainTabItemControl_universal);
		universalGroup.setLayout(new GridLayout(4, false));

		Label addressLabel = new Label(universalGroup, SWT.NONE);
		addressLabel.setText(Messages.MainTabItemControl_address);

		Label hexprefixLabel = new Label(universalGroup, SWT.NONE);
		hexprefixLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		hexprefixLabel.setText("0x");

		universalAddressText = new Text(universalGroup, SWT.BORDER);
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		layoutData.widthHint = textWidth;

		universalAddressText.setLayoutData(layoutData);
		// Rebuilds the candidate text like verifyListener and allows only hex digits, two per
		// address byte. Example: with two address bytes the pattern becomes [0-9a-fA-F]{0,4}, so
		// "12AB" is kept and a fifth digit is refused. Without a model every edit is accepted.
		universalAddressText.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Backspace only shortens the text, so it is let through without rebuilding the
				// candidate.
				if (e.character == '\b') {
					return;
				}

				if (datamodel == null) {
					return;
				}

				StringBuilder sb = new StringBuilder(
						universalAddressText.getText());

				sb.delete(e.start, e.end);
				sb.insert(e.start, e.text);
				// accept only hex digits, two per address byte
				int addressBytes = datamodel.getGlobalSettings()
						.getAddressBytes();
				String patternString = "[0-9a-fA-F]{0,%d}".replace("%d", "" + 2
						* addressBytes);

				e.doit = Pattern.compile(patternString).matcher(sb).matches();
			}
		});

		Label lblValue = new Label(universalGroup, SWT.NONE);
		lblValue.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblValue.setText(Messages.MainTabItemControl_value);

		universalValueText = new Text(universalGroup, SWT.BORDER);
		layoutData = new GridData();
		layoutData.horizontalSpan = 3;

		// Starts wide enough for thirty-five zeros; updateUniversalArea later resizes it to the
		// register width once a model is loaded.
		GC gc = new GC(universalValueText);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 35; i++) {
			sb.append("0");
		}
		layoutData.widthHint = gc.textExtent(sb.toString()).x;
		gc.dispose();
		universalValueText.setLayoutData(layoutData);

		Label lblBase = new Label(universalGroup, SWT.NONE);
		lblBase.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		lblBase.setText(Messages.MainTabItemControl_base);

		universalBaseCombo = new Combo(universalGroup, SWT.READ_ONLY);
		universalBaseCombo.setItems(new String[] { BaseType.DEC.getName(),
				BaseType.HEX.getName(), BaseType.BIN.getName() });

		layoutData = new GridData();
		layoutData.horizontalSpan = 3;
		layoutData.widthHint = textWidth;
		universalBaseCombo.setLayoutData(layoutData);

		// Selects the entry matching lastType, HEX on a new control.
		updateUniversalBaseCombo();
		// Before converting, the current text is checked against the limit of the base it is in
		// now (lastType): at most eight binary digits or two hex digits per register byte.
		// Example: with two register bytes HEX allows 4 characters and BIN 16. A text that is too
		// long warns and puts the combo back on lastType; decimal text has no length check here.
		universalBaseCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (datamodel == null) {
					return;
				}
				String value = universalValueText.getText().trim();
				int registerBytes = DataLoadHelper.getRegisterByte(datamodel);
				if (lastType.getName().equals(BaseType.BIN.getName())) {
					if (value.length() > 8 * registerBytes) {
						MessageDialog.openWarning(getShell(),
								Messages.Warning, NLS.bind(
										Messages.InvalidInputValue,
										8 * registerBytes));
						universalBaseCombo.select(universalBaseCombo
								.indexOf(lastType.getName()));
						return;
					}
				} else if (lastType.getName().equals(BaseType.HEX.getName())) {
					if (value.length() > 2 * registerBytes) {
						MessageDialog.openWarning(getShell(),
								Messages.Warning, NLS.bind(
										Messages.InvalidInputValue, 2
												* registerBytes));
						universalBaseCombo.select(universalBaseCombo
								.indexOf(lastType.getName()));
						return;
					}
				}
				updateUniversalValueText(value);
			}
		});

		// Spans the four grid columns; its own two equal columns hold Read and Write.
		Composite buttonComposite = new Composite(universalGroup, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(2, true));
		buttonComposite.setLayoutData(createGridData(GridData.FILL_BOTH, 4));
		universalReadButton = new Button(buttonComposite, SWT.NONE);
		layoutData = new GridData();
		layoutData.horizontalSpan = 1;
		layoutData.widthHint = textWidth;

		universalReadButton.setLayoutData(layoutData);
		universalReadButton.setText(Messages.MainTabItemControl_read);
		// Reads use the USB path when COMM reports USB and the I2CDLL path otherwise.
		universalReadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (Util.isDialogOpenning()) {
					return;
				}
				if (isUsb()) {
					handleUniversalReadValueByUsb();
				} else {
					handleUniversalReadValue();
				}
			}
		});

		Button universalWriteButton = new Button(buttonComposite, SWT.NONE);
		layoutData = new GridData();
		layoutData.horizontalSpan = 1;
		layoutData.widthHint = textWidth;
		universalWriteButton.setLayoutData(layoutData);
		universalWriteButton.setText(Messages.MainTabItemControl_write);
		// Validates against the base now shown in the combo, not lastType, because that is the
		// base the write will convert from.
		universalWriteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (Util.isDialogOpenning()) {
					return;
				}
				String text = universalBaseCombo.getText();
				String value = universalValueText.getText().trim();
				int registerBytes = DataLoadHelper.getRegisterByte(datamodel);
				if (text.equals(BaseType.BIN.getName())) {
					if (value.length() > 8 * registerBytes) {
						MessageDialog.openWarning(getShell(),
								Messages.Warning, NLS.bind(
										Messages.InvalidInputValue,
										8 * registerBytes));
						return;
					}
				} else if (text.equals(BaseType.HEX.getName())) {
					if (value.length() > 2 * registerBytes) {
						MessageDialog.openWarning(getShell(),
								Messages.Warning, NLS.bind(
										Messages.InvalidInputValue, 2
												* registerBytes));
						return;
					}
				}
				if (isUsb()) {
					handleUniversalWriteValueByUsb();
				} else {
					handleUniversalWriteValue();
				}
			}
		});

		return universalGroup;
	}

	/**
	 * Captures the address, the value text, the base and the register byte count on the UI thread,
	 * because the job runs on a worker thread that must not read widgets. lastType is set to the
	 * combo's base first so the captured inputType matches the text. An empty address warns and
	 * stops.
	 */
	protected void handleUniversalWriteValue() {
		if (datamodel == null) {
			return;
		}
		final String address = universalAddressText.getText();
		if (address.trim().length() == 0) {
			displayWarningMessageDialog(Messages.MainTabItemControl_addressIsNull);
			return;
		}

		final String inputValue = universalValueText.getText();
		String text = universalBaseCombo.getText();
		if (text.equals(BaseType.DEC.getName())) {
			lastType = BaseType.DEC;
		} else if (text.equals(BaseType.HEX.getName())) {
			lastType = BaseType.HEX;
		} else if (text.equals(BaseType.BIN.getName())) {
			lastType = BaseType.BIN;
		}

		final int registerBytes = DataLoadHelper.getRegisterByte(datamodel);
		final BaseType inputType = lastType;

		Job job = new Job(Messages.MainTabItemControl_writeValue) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				boolean success;
				try {
					// The value is turned into a decimal string by BaseType.DEC.convert and then
					// parsed as an int for the write call; the address text is parsed as hex.
					String writeValue = BaseType.DEC.convert(inputValue, inputType,
							registerBytes);

					// The leading true is the same flag that fetchRegisterValue passes as
					// manageSock; address and register byte counts come from the global settings.
					success = I2CDLL.INSTANCE.writeReg(true,
							I2CDLL.INSTANCE.getI2cport(),
							Util.getDevAddress(datamodel),
							Integer.parseInt(address.trim(), 16), datamodel
									.getGlobalSettings().getAddressBytes(),
							Integer.parseInt(writeValue), datamodel
									.getGlobalSettings().getRegisterBytes());
					if (success) {
						writeLog(Messages.MainTabItemControl_writeValueSuccess);
						logger.info("write register\t" + address
								+ "\t value\t" + writeValue + "\tsuccess");
					} else {
						writeLog(Messages.MainTabItemControl_writeValueFaild);
						logger.info("write register\t" + address
								+ "\t value\t" + writeValue + "\tfailed");
					}
				} catch (NumberFormatException e) {
					// A value or address that cannot be parsed is only logged; the job status
					// stays OK whatever happens, so failures surface only in the log.
					writeLog(Messages.MainTabItemControl_invalidValue);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					logger.error("Write Value failed", e);
				} catch (NativeException e) {
					e.printStackTrace();
					logger.error("Write Value failed", e);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Write Value failed", e);
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.schedule();
	}
	/**
	 * Same flow as handleUniversalWriteValue, but writes through COMM.writeUsbI2C, which takes the
	 * register byte count and not the address byte count.
	 */
	protected void handleUniversalWriteValueByUsb() {
		if (datamodel == null) {
			return;
		}
		final String address = universalAddressText.getText();
		if (address.trim().length() == 0) {
			displayWarningMessageDialog(Messages.MainTabItemControl_addressIsNull);
			return;
		}
		
		final String inputValue = universalValueText.getText();
		String text = universalBaseCombo.getText();
		if (text.equals(BaseType.DEC.getName())) {
			lastType = BaseType.DEC;
		} else if (text.equals(BaseType.HEX.getName())) {
			lastType = BaseType.HEX;
		} else if (text.equals(BaseType.BIN.getName())) {
			lastType = BaseType.BIN;
		}
		
		final int registerBytes = DataLoadHelper.getRegisterByte(datamodel);
		final BaseType inputType = lastType;
		
		Job job = new Job(Messages.MainTabItemControl_writeValue) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				boolean success;
				try {
					String writeValue = BaseType.DEC.convert(inputValue, inputType,
							registerBytes);
					
					success = COMM.INSTANCE.writeUsbI2C(
							Util.getDevAddress(datamodel),
							Integer.parseInt(address.trim(), 16), registerBytes,
							Integer.parseInt(writeValue));
					if (success) {
						writeLog(Messages.MainTabItemControl_writeValueSuccess);
						logger.info("write register\t" + address
								+ "\t value\t" + writeValue + "\tsuccess");
					} else {
						writeLog(Messages.MainTabItemControl_writeValueFaild);
						logger.info("write register\t" + address
								+ "\t value\t" + writeValue + "\tfailed");
					}
				} catch (NumberFormatException e) {
					writeLog(Messages.MainTabItemControl_invalidValue);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					logger.error("Write Value failed", e);
				} catch (NativeException e) {
					e.printStackTrace();
					logger.error("Write Value failed", e);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Write Value failed", e);
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.schedule();
	}

	/**
	 * Reads in a job and hands the result to the UI thread. A return of -1 marks a failed read and
	 * clears the value text; on success lastType is set to DEC before updateUniversalValueText, so
	 * the decimal reading is converted into whatever base the combo shows.
	 */
	protected void handleUniversalReadValue() {
		if (datamodel == null) {
			return;
		}
		final String address = universalAddressText.getText();
		if (address.trim().length() == 0) {
			displayWarningMessageDialog(Messages.MainTabItemControl_addressIsNull);
			return;
		}
		Job job = new Job(Messages.MainTabItemControl_reading) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {

					final int readReg = I2CDLL.INSTANCE.readReg(true,
							I2CDLL.INSTANCE.getI2cport(),
							Util.getDevAddress(datamodel),
							Integer.parseInt(address, 16), datamodel
									.getGlobalSettings().getAddressBytes(),
							datamodel.getGlobalSettings().getRegisterBytes());
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (readReg != -1) {
								lastType = BaseType.DEC;
								updateUniversalValueText(readReg + "");
								writeLog(Messages.MainTabItemControl_readValueSuccess);
								logger.info("read register\t" + address + "\t value\t" + readReg + "\tsuccess");
								
							} else {
								universalValueText.setText("");
								writeLog(Messages.MainTabItemControl_readValueFaild);
								logger.info("read register\t" + address + "\t failed");
							}
						}
					});
				} catch (Exception e) {
					// Every exception, including a non-hex address, is reported with the
					// address-too-long message.
					writeLog(Messages.MainTabItemControl_addressIsToLong);
					logger.error(
							"read register value is failed, address must small than 80000000",
							e);
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.schedule();
	}
	/**
	 * USB twin of handleUniversalReadValue, with the same -1 failure convention and the same
	 * hand-off to the UI thread.
	 */
	protected void handleUniversalReadValueByUsb() {
		if (datamodel == null) {
			return;
		}
		final String address = universalAddressText.getText();
		if (address.trim().length() == 0) {
			displayWarningMessageDialog(Messages.MainTabItemControl_addressIsNull);
			return;
		}
		Job job = new Job(Messages.MainTabItemControl_reading) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					
					final int readReg = COMM.INSTANCE.readRegister(
							Util.getDevAddress(datamodel),
							Integer.parseInt(address, 16), datamodel
							.getGlobalSettings().getAddressBytes(),
							datamodel.getGlobalSettings().getRegisterBytes());
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (readReg != -1) {
								lastType = BaseType.DEC;
								updateUniversalValueText(readReg + "");
								writeLog(Messages.MainTabItemControl_readValueSuccess);
								logger.info("read register\t" + address + "\t value\t" + readReg + "\tsuccess");
								
							} else {
								universalValueText.setText("");
								writeLog(Messages.MainTabItemControl_readValueFaild);
								logger.info("read register\t" + address + "\t failed");
							}
						}
					});
				} catch (Exception e) {
					writeLog(Messages.MainTabItemControl_addressIsToLong);
					logger.error(
							"read register value is failed, address must small than 80000000",
							e);
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.schedule();
	}

    /**
     * Converts lastValue from lastType into the combo's base and makes that base the new lastType.
     * Example: lastType DEC, value "255", combo HEX gives HEX.convert("255", DEC, registerBytes)
     * and lastType HEX. An empty value only syncs lastType with the combo. If conversion throws, a
     * warning names the old base, the combo and lastType go back to it, and the text is left
     * unchanged because convert stays null.
     */
    protected void updateUniversalValueText(String lastValue) {
        if (datamodel == null) {
            return;
        }
        String text = universalBaseCombo.getText();
        if (lastValue.length() == 0) {
            if (text.equals(BaseType.DEC.getName())) {
                lastType = BaseType.DEC;
            } else if (text.equals(BaseType.HEX.getName())) {
                lastType = BaseType.HEX;
            } else if (text.equals(BaseType.BIN.getName())) {
                lastType = BaseType.BIN;
            }
            return;
        }

        String convert = null;
        BaseType oldType = lastType;
        int registerBytes = DataLoadHelper.getRegisterByte(datamodel);
        try {
            if (text.equals(BaseType.DEC.getName())) {
                convert = BaseType.DEC.convert(lastValue, lastType, registerBytes);
                lastType = BaseType.DEC;
            } else if (text.equals(BaseType.HEX.getName())) {
                convert = BaseType.HEX.convert(lastValue, lastType, registerBytes);
                lastType = BaseType.HEX;
            } else if (text.equals(BaseType.BIN.getName())) {
                convert = BaseType.BIN.convert(lastValue, lastType, registerBytes);
                lastType = BaseType.BIN;
            }
        } catch (NumberFormatException e1) {

            displayWarningMessageDialog(Messages.MainTabItemControl_invalidValueType + oldType.getName());

            universalBaseCombo.select(universalBaseCombo.indexOf(oldType.getName()));
            lastType = oldType;
        }
        if (convert != null) {
            universalValueText.setText(convert);
        }

    }

    /**
     * Selects the combo entry whose name equals lastType; the combo is not changed when nothing
     * matches.
     */
    public void updateUniversalBaseCombo() {
        for (int i = 0; i < universalBaseCombo.getItemCount(); i++) {
            if (lastType.getName().equals(universalBaseCombo.getItem(i))) {
                universalBaseCombo.select(i);
            }
        }

    }

    /**
     * Three-column grid with one row per address source: radio, "0x" label and hex text. The Small
     * FPGA row is created disabled, and the communication label spans the full width beneath.
     */
    protected Group createI2CSetGroup(Composite parent) {

        Group i2cGroup = ControlFactory.createBoldGroup(parent, Messages.MainTabItemControl_i2cSet);
        i2cGroup.setLayout(new GridLayout(3, false));

        btnChipAddress = new Button(i2cGroup, SWT.RADIO);
        btnChipAddress.setText(Messages.MainTabItemControl_chipAddress);
        Label hexPrefixLabel = new Label(i2cGroup, SWT.NONE);
        hexPrefixLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        hexPrefixLabel.setText("   0x"); //$NON-NLS-1$
        chipAddressText = new Text(i2cGroup, SWT.BORDER);
        GridData textlayoutData = new GridData();
        textlayoutData.widthHint = textWidth;
        chipAddressText.setLayoutData(textlayoutData);

        largeFpgaButton = new Button(i2cGroup, SWT.RADIO);
        largeFpgaButton.setText(Messages.MainTabItemControl_largeFpga);

        hexPrefixLabel_1 = new Label(i2cGroup, SWT.NONE);
        hexPrefixLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        hexPrefixLabel_1.setText("   0x"); //$NON-NLS-1$

        largeFpgaText = new Text(i2cGroup, SWT.BORDER);
        textlayoutData = new GridData();
        textlayoutData.widthHint = textWidth;
        largeFpgaText.setLayoutData(textlayoutData);

        btnMiddleFpga = new Button(i2cGroup, SWT.RADIO);
        btnMiddleFpga.setText(Messages.MainTabItemControl_middleFpga);

        hexPrefixLabel_2 = new Label(i2cGroup, SWT.NONE);
        hexPrefixLabel_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        hexPrefixLabel_2.setText("   0x"); //$NON-NLS-1$

        middleFpgaText = new Text(i2cGroup, SWT.BORDER);
        textlayoutData = new GridData();
        textlayoutData.widthHint = textWidth;
        middleFpgaText.setLayoutData(textlayoutData);

        btnSmallFpga = new Button(i2cGroup, SWT.RADIO);
        btnSmallFpga.setText(Messages.MainTabItemControl_smallFpga);
        btnSmallFpga.setEnabled(false);
        hexPrefixLabel_3 = new Label(i2cGroup, SWT.NONE);
        hexPrefixLabel_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        hexPrefixLabel_3.setText("   0x"); //$NON-NLS-1$
        hexPrefixLabel_3.setEnabled(false);

        smallFpgaText = new Text(i2cGroup, SWT.BORDER);
        textlayoutData = new GridData();
        textlayoutData.widthHint = textWidth;
        smallFpgaText.setLayoutData(textlayoutData);
        smallFpgaText.setEnabled(false);

        communication = new Label(i2cGroup, SWT.NONE);
        communication.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true, 3, 1));
        return i2cGroup;
    }

    protected void handleNoFunctionManagerFound() {
        MessageDialog.openWarning(getShell(), Messages.Warning, Messages.MainTabItemControl_NoFunctionManager);
    }

    /**
     * Header row of five columns (label, segment combo, Add, Modify, Delete) above the register
     * table. updateSegmentData at the end returns early when there is no model, leaving the combo
     * empty.
     */
    private Group createRegisterGroup(Composite parent) {
        Group registerGroup = ControlFactory.createBoldGroup(parent, Messages.MainTabItemControl_register);
        registerGroup.setLayout(new GridLayout(1, false));
        Composite composite = new Composite(registerGroup, SWT.NONE);
        composite.setLayout(new GridLayout(5, false));
        composite.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1));

        Label segmentLabel = new Label(composite, SWT.NONE);
        segmentLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        segmentLabel.setText(Messages.MainTabItemControl_segment);

        segmentCombo = new Combo(composite, SWT.READ_ONLY);
        segmentCombo.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
        // Choosing a segment enables the update menu items again and switches the table input to
        // that segment or to all segments.
        segmentCombo.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                updateAllItem.setEnabled(true);
                updateItem.setEnabled(true);
                updateTableContent();
            }
        });

        Button segmentAddButton = new Button(composite, SWT.NONE);
        segmentAddButton.setText(Messages.MainTabItemControl_add);
        segmentAddButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if (Util.isDialogOpenning()) {
                    return;
                }
                handleAddSegment();
            }
        });
        GridData buttonData = new GridData();
        int buttonWidh = 70;
        buttonData.widthHint = buttonWidh;
        segmentAddButton.setLayoutData(buttonData);

        Button segmentModifyButton = new Button(composite, SWT.NONE);
        segmentModifyButton.setText(Messages.MainTabItemControl_modify);
        GridData segmentModifyButtonData = new GridData();
        segmentModifyButtonData.widthHint = buttonWidh;
        segmentModifyButton.setLayoutData(segmentModifyButtonData);
        segmentModifyButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if (Util.isDialogOpenning()) {
                    return;
                }
                handleModifySegment();
            }
        });
        Button segmentDeleteButton = new Button(composite, SWT.NONE);
        segmentDeleteButton.setText(Messages.MainTabItemControl_delete);
        GridData segmentDeleteButtonData = new GridData();
        segmentDeleteButtonData.widthHint = buttonWidh;
        segmentDeleteButton.setLayoutData(segmentDeleteButtonData);
        segmentDeleteButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if (Util.isDialogOpenning()) {
                    return;
                }
                handleDeleteSegment();
            }
        });
        Table table = createRegisterTableViewer(registerGroup, 115);
        table.setLayoutData(new GridData(GridData.FILL, SWT.FILL, true, true, 1, 1));

        updateSegmentData();
        return registerGroup;
    }

    /**
     * Combo item i is segment i of getRegisterSegments(), because updateSegmentData builds the
     * items in that order with ALL last. After confirmation the segment is removed from that list
     * and, by identity, from datamodel.getSegments(), and the combo is rebuilt, which selects the
     * first item. Selecting ALL only shows a warning.
     */
    protected void handleDeleteSegment() {
        if (datamodel == null) {
            MessageDialog.openWarning(getShell(), Messages.Warning, Messages.MainTabItemControl_noDataModelFound);
            return;
        }
        Segment segment;
        String selectedItem = segmentCombo.getItem(segmentCombo.getSelectionIndex());
        if (!selectedItem.equalsIgnoreCase("all")) { //$NON-NLS-1$
            boolean isOK = MessageDialog.openConfirm(getShell(), Messages.MessageDialog_Warning,
                    Messages.RegisterGroup_Sure_Deleted);
            if (isOK) {
                int index = segmentCombo.getSelectionIndex();

                segment = getRegisterSegments().get(index);
                getRegisterSegments().remove(index);
                List<Segment> segments = datamodel.getSegments();
                for (int i = 0; i < segments.size(); i++) {
                    // Compares references, not names, so only the object shown in the combo is
                    // removed from the model list.
                    if (segment == segments.get(i))
                        segments.remove(segments.get(i));
                }
                updateSegmentData();
                return;
            } else {
                return;
            }
        } else {
            MessageDialog.openWarning(getShell(), Messages.MessageDialog_Warning, Messages.RegisterGroup_Cannot_Deletde_ALL);
        }

    }

    /**
     * Splits the combo text on spaces to seed the dialog. Example: "0x1000 [Tuner]" gives parts
     * "0x1000" and "[Tuner]", so the address becomes "1000" and the name "Tuner". On OK the same
     * segment object is updated in both lists, every register gets the new base address, the combo
     * is rebuilt and the old index selected again.
     */
    protected void handleModifySegment() {
        if (datamodel == null) {
            MessageDialog.openWarning(getShell(), Messages.Warning, Messages.MainTabItemControl_noDataModelFound);
            return;
        }
        Segment segment;
        if (segmentCombo.getText().toLowerCase().equals("all")) { //$NON-NLS-1$
            MessageDialog.openWarning(getShell(), Messages.MessageDialog_Warning,
                    Messages.RegisterGroup_Cannot_Modify_ALL);
            return;
        }

        String[] parts = segmentCombo.getItem(segmentCombo.getSelectionIndex()).split(" "); //$NON-NLS-1$

        String newAddress = parts[0].substring(2, parts[0].length());
        String newSegment = parts[1].substring(1, parts[1].length() - 1);
        int addressBytes = datamodel.getGlobalSettings().getAddressBytes();
        SegmentModifyDialog modifyDialog = new SegmentModifyDialog(getShell(), newAddress, newSegment, addressBytes);
        if (modifyDialog.open() == Window.OK) {

            int index = segmentCombo.getSelectionIndex();

            segment = getRegisterSegments().get(index);
            List<Segment> segments = datamodel.getSegments();
            Segment temp = null;
            String modifyAddress = modifyDialog.getModifyAddress();
            for (int i = 0; i < segments.size(); i++) {
                if (segment == segments.get(i)) {
                    temp = segments.get(i);
                    temp.setBaseAddress(modifyAddress);
                    temp.setName(modifyDialog.getModifySegment());
                }
            }
            segment.setBaseAddress(modifyAddress);
            segment.setName(modifyDialog.getModifySegment());
            updateRegisterBaseAddress(segment, modifyAddress);
            updateSegmentData();
            segmentCombo.select(index);
        }

    }

    /**
     * The new segment goes to the front of the register segment list and the end of the model's
     * segment list, so updateSegmentData, which selects item 0, shows the new segment straight
     * away.
     */
    protected void handleAddSegment() {
        if (datamodel == null) {
            MessageDialog.openWarning(getShell(), Messages.Warning, Messages.MainTabItemControl_noDataModelFound);
            return;
        }
        // create dialog to deal with add segment.
        int addressBytes = datamodel.getGlobalSettings().getAddressBytes();
        SegmentAddDialog addDialog = new SegmentAddDialog(Display.getDefault().getActiveShell(), addressBytes);
        if (addDialog.open() != Window.OK) {
            return;
        }
        // add new segment
        Segment newSegment = new Segment(addDialog.getNewAddress(), addDialog.getNewName());
        getRegisterSegments().add(0, newSegment);
        datamodel.getSegments().add(newSegment);

        // update view
        updateSegmentData();
    }

    // set the hex base address on every register of the segment
    public void updateRegisterBaseAddress(Segment segment, String baseAddress) {
        // Parses the hex base once per register and stores it in each word or bit register of the
        // segment, depending on the register mode. Example: "1000" gives every register base
        // address 4096.
        if (datamodel == null) {
            return;
        }

        AdvanceSettings advanceSettings = datamodel.getAdvanceSettings();
        boolean wordRegister = advanceSettings.isWordRegister();
        if (wordRegister) {

            List<WordRegister> wordRegisters = segment.getWordRegisters();
            for (int i = 0; i < wordRegisters.size(); i++) {
                WordRegister wordRegister2 = wordRegisters.get(i);
                wordRegister2.setBaseAddress(Integer.parseInt(baseAddress, 16));
            }
        } else {

            List<BitRegister> bitRegisters = segment.getBitRegisters();
            for (int i = 0; i < bitRegisters.size(); i++) {
                BitRegister bitRegister = bitRegisters.get(i);
                bitRegister.setBaseAddress(Integer.parseInt(baseAddress, 16));
            }
        }

    }

    /**
     * Returns the segments of whichever register mode is active, or null without a model; callers
     * add to and remove from the returned list directly to edit segments.
     */
    public List<Segment> getRegisterSegments() {
        if (datamodel == null) {
            return null;
        }

        AdvanceSettings advanceSettings = datamodel.getAdvanceSettings();
        boolean wordRegister = advanceSettings.isWordRegister();
        if (wordRegister) {
            WordRegisterSettings wordRegisterSetting = datamodel.getWordRegisterSettings();
            return wordRegisterSetting.getSegments();
        } else {
            BitRegisterSettings bitRegisterSetting = datamodel.getBitRegisterSettings();
            return bitRegisterSetting.getSegments();
        }

    }

    /**
     * Four columns of equal width; only the value column has a cell editor, so only values can be
     * edited in place. The column property strings double as the names ValueCellModifier compares
     * against.
     */
    private Table createRegisterTableViewer(Composite parent, int columnWidth) {
        // table listing the registers
        registerTableViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);
        table = registerTableViewer.getTable();

        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        TableColumn nameCol = new TableColumn(table, SWT.CENTER);
        nameCol.setWidth(columnWidth);
        nameCol.setText(Messages.MainTabItemControl_name);

        TableColumn offsetCol = new TableColumn(table, SWT.CENTER);
        offsetCol.setWidth(columnWidth);
        offsetCol.setText(Messages.MainTabItemControl_offset);

        TableColumn defaultCol = new TableColumn(table, SWT.CENTER);
        defaultCol.setWidth(columnWidth);
        defaultCol.setText(Messages.MainTabItemControl_default);

        TableColumn valueCol = new TableColumn(table, SWT.CENTER);
        valueCol.setWidth(columnWidth);
        valueCol.setText(Messages.MainTabItemControl_value);
        // The label provider receives the model that is current at creation; updateUI recreates
        // the table after every model change, so it always matches the bound model.
        registerTableViewer.setLabelProvider(new RegisterLabelProvider(this, datamodel));

        registerContentProvider = new RegisterContentProvider();
        registerTableViewer.setContentProvider(registerContentProvider);
        addListener(registerTableViewer);
        registerTableViewer.setColumnProperties(new String[] { Messages.MainTabItemControl_name,
                Messages.MainTabItemControl_offset, Messages.MainTabItemControl_default, Messages.MainTabItemControl_value });
        // A null editor makes a column read-only; only index 3, the value column, gets
        // MyTextCellEditor.
        CellEditor[] cellEditors = new CellEditor[4];
        cellEditors[0] = null;
        cellEditors[1] = null;
        cellEditors[2] = null;
        cellEditors[3] = new MyTextCellEditor(table);
        registerTableViewer.setCellEditors(cellEditors);
        registerTableViewer.setCellModifier(new ValueCellModifier());
        createRegisterTableContextMenu(table);
        return table;
    }

    /**
     * Accepts an edited value for a register row, checks its range, stores it and writes it to the
     * device.
     */
    public class ValueCellModifier implements ICellModifier {
        public boolean canModify(Object element, String property) {
            return true;
        }

        public Object getValue(Object element, String property) {
            return element;
        }

        /**
         * The element is the TableItem whose data is the register. The text is parsed in the
         * register's radix (d, h or b), checked against the largest value the bit field holds and
         * against Integer.MAX_VALUE, stored as a decimal string and written. Example: bits 7..4
         * allow at most 15, so "1F" in hex (31) is refused with a message naming 15. Empty input
         * or an unchanged value does nothing.
         */
        public void modify(Object element, String property, Object value) {
            TableItem item = (TableItem) element;
            BitRegister register = (BitRegister) item.getData();
            if (property.equals(Messages.MainTabItemControl_value)) {
                String newValue = (String) value;
                if (newValue.equals("")) {//$NON-NLS-1$
                    return;
                }
                if (register.getValue() != null)
                    if (register.getValue().equals(newValue)) {
                        return;
                    }
                long realValue = -1;
                if (register.getRadix().equalsIgnoreCase("d")) {//$NON-NLS-1$
                    realValue = Long.parseLong(newValue);
                } else if (register.getRadix().equalsIgnoreCase("h")) {//$NON-NLS-1$
                    realValue = Long.parseLong(newValue, 16);
                } else if (register.getRadix().equalsIgnoreCase("b")) {//$NON-NLS-1$
                    realValue = Long.parseLong(newValue, 2);
                }
                long maxRange = getMaxRange(register);
                int maxValue = Integer.MAX_VALUE;
                // Both tests are evaluated; the message then shows the smaller of the two limits.
                if (realValue > maxRange | realValue > maxValue) {
                    maxRange = Math.min(maxValue, maxRange);
                    displayWarningMessageDialog(Messages.MainTabItemControl_valueMustSmall + maxRange);
                    return;
                }
                // The value is stored in decimal whatever radix was typed, because
                // writeRegisterValue parses getValue() as a decimal number.
                register.setValue(Long.toString(realValue));
                registerTableViewer.refresh();
                if (isUsb()) {
                    handleWirteRegisterItemByUsb(newValue);
                } else {
                    handleWirteRegisterItem(newValue);
                }
            }
        }
    }

    /**
     * A field from start to end holds end - start + 1 bits, so its largest value is 2^len - 1.
     * Example: bits 7..0 give 255.
     */
    long getMaxRange(BitRegister register) {
        int len = register.getEnd() - register.getStart() + 1;
        return (long) (Math.pow(2, len) - 1);
    }

    /**
     * Double-clicking a row reads that register from the device through the active path and then
     * refreshes the table.
     */
    private void addListener(TableViewer viewer) {
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                if (isUsb()) {
                    handleUpdateRegisterItemByUsb();
                } else {
                    handleUpdateRegisterItem();
                }
                registerTableViewer.refresh();
            }
        });
    }

    /**
     * Writes the register under the table selection, which is the row just edited; newValue is
     * only used in the log text.
     */
    public void handleWirteRegisterItem(String newValue) {
        IStructuredSelection selection = (IStructuredSelection) registerTableViewer.getSelection();
        if (selection.isEmpty())
            return;
        BitRegister br = (BitRegister) selection.getFirstElement();
        writeRegisterValue(br, newValue, datamodel.getGlobalSettings().getAddressBytes(), datamodel.getGlobalSettings()
                .getRegisterBytes());

    }

    public void handleWirteRegisterItemByUsb(String newValue) {
        IStructuredSelection selection = (IStructuredSelection) registerTableViewer.getSelection();
        if (selection.isEmpty())
            return;
        BitRegister br = (BitRegister) selection.getFirstElement();
        writeRegisterValueByUsb(br, newValue, datamodel.getGlobalSettings().getAddressBytes(), datamodel.getGlobalSettings()
                .getRegisterBytes());

    }

	/**
	 * Read-modify-write: reads the whole register at the field's absolute address, merges the
	 * stored decimal value into bits start..end with RegisterUtil.updateValueByBits, and writes
	 * the result back so bits outside the field are kept. Example: if that call replaces bits
	 * 7..4, register 0xA5 with field value 3 becomes 0x35. A read of -1 aborts the write and logs
	 * the failure; an empty stored value skips everything.
	 */
	private void writeRegisterValue(BitRegister br, String newValue,
			int addressBytes, int registerBytes) {
		if (br.getValue().equals("")) {
			return;
		}

		try {
			// Parsed as decimal because ValueCellModifier and the file loader both store values in
			// decimal form.
			int data = (int) Long.parseLong(br.getValue());
			int result = I2CDLL.INSTANCE.readReg(true, I2CDLL.INSTANCE
					.getI2cport(), Util.getDevAddress(datamodel),
					computeRegisterAbsoluteAddress(br), addressBytes,
					registerBytes);

			// merge the new bits into the current register value
			if (result != -1) {
				int newResult = RegisterUtil.updateValueByBits(result, br
						.getStart(), br.getEnd(), data);
				boolean success = I2CDLL.INSTANCE.writeReg(true, I2CDLL.INSTANCE
						.getI2cport(), Util.getDevAddress(datamodel),
						computeRegisterAbsoluteAddress(br), addressBytes,
						newResult, registerBytes);
				if (success) {
					writeLog(NLS.bind(Messages.MainTabItemControl_writeNewValueOK, new Object[] { br.getName(), br.getRadix(), newValue }));
					logger.info(br.getName() + " write " + br.getRadix() + newValue + ", OK");
				} else {
					writeLog(NLS.bind(Messages.MainTabItemControl_writeNewValueFalid,new Object[] { br.getName(), br.getRadix(), newValue }));
					logger.info(br.getName() + " write " + br.getRadix() + newValue + ", failed");
				}
			} else {
				writeLog(NLS.bind(Messages.MainTabItemControl_writeNewValueFalid,new Object[] { br.getName(), br.getRadix(), newValue }));
				logger.info(br.getName() + " write " + br.getRadix() + newValue + ", failed,please check your device and network");
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			logger.error("write failed", e);
		} catch (NativeException e) {
			e.printStackTrace();
			logger.error("write failed", e);
		} catch (NumberFormatException e) {
			writeLog(Messages.MainTabItemControl_invalidInputValue);
		} catch(Exception e) {
			writeLog(Messages.MainTabItemControl_writeFaild);
		}
	}

	/**
	 * USB form of writeRegisterValue with the same read, merge and write steps; the write call
	 * takes the register byte count only.
	 */
	private void writeRegisterValueByUsb(BitRegister br, String newValue,
			int addressBytes, int registerBytes) {
		if (br.getValue().equals("")) {
			return;
		}

		try {
			int data = (int) Long.parseLong(br.getValue());
			int result = COMM.INSTANCE.readRegister(Util.getDevAddress(datamodel), 
					computeRegisterAbsoluteAddress(br), addressBytes,
					registerBytes);

			// merge the new bits into the current register value
			if (result != -1) {
				int newResult = RegisterUtil.updateValueByBits(result, br
						.getStart(), br.getEnd(), data);
				boolean success = COMM.INSTANCE.writeUsbI2C(Util.getDevAddress(datamodel),
						computeRegisterAbsoluteAddress(br), registerBytes, newResult);
				if (success) {
					writeLog(NLS.bind(Messages.MainTabItemControl_writeNewValueOK,
							new Object[] { br.getName(), br.getRadix(), newValue }));
					logger.info(br.getName() + " write " + br.getRadix()
							+ newValue + ", OK");
				} else {
					writeLog(NLS.bind(
							Messages.MainTabItemControl_writeNewValueFalid,
							new Object[] { br.getName(), br.getRadix(), newValue }));
					logger.info(br.getName() + " write " + br.getRadix()
							+ newValue + ", failed");
				}
			} else {
				writeLog(NLS.bind(
						Messages.MainTabItemControl_writeNewValueFalid,
						new Object[] { br.getName(), br.getRadix(), newValue }));
				logger.info(br.getName() + " write " + br.getRadix() + newValue
						+ ", failed, please check your device and network");
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			logger.error("write failed", e);
		} catch (NativeException e) {
			e.printStackTrace();
			logger.error("write failed", e);
		} catch (NumberFormatException e) {
			writeLog(Messages.MainTabItemControl_invalidInputValue);
		} catch(Exception e) {
			writeLog(Messages.MainTabItemControl_writeFaild);
		}
	}

	/**
	 * Creates the context menu of the register table.
	 */
	private void createRegisterTableContextMenu(Table table) {
		Menu menu = new Menu(table);
		table.setMenu(menu);
		// Enabled states are recomputed each time the menu opens, so they reflect the current
		// segment and row selection.
		menu.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event event) {
				changeContextMenuItemEnable();
			}
		});

		// Update
		updateItem = new MenuItem(menu, SWT.NONE);
		updateItem.setText(Messages.MainTabItemControl_update);
		updateItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (isUsb()) {
					handleUpdateRegisterItemByUsb();
				} else {
					handleUpdateRegisterItem();
				}
				registerTableViewer.refresh();
			}
		});

		// Update All
		updateAllItem = new MenuItem(menu, SWT.NONE);
		updateAllItem.setText(Messages.MainTabItemControl_updateAll);
		updateAllItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (isUsb()) {
					handleUpdateAllRegisterItemByUsb();
				} else {
					handleUpdateAllRegisterItem();
				}
			}
		});

		// Separators group the read commands, the edit commands and the file commands.
		new MenuItem(menu, SWT.SEPARATOR);

		// Add
		addItem = new MenuItem(menu, SWT.NONE);
		addItem.setText(Messages.MainTabItemControl_add);
		addItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				handleAddRegisterItem();
			}
		});

		// Modify
		modifyItem = new MenuItem(menu, SWT.NONE);
		modifyItem.setText(Messages.MainTabItemControl_modify);
		modifyItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				handleModifyRegisterItem();
			}
		});

		// Delete
		deleteItem = new MenuItem(menu, SWT.NONE);
		deleteItem.setText(Messages.MainTabItemControl_delete);
		deleteItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				handleDeleteRegisterItem();
			}
		});

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem writeByFileItem = new MenuItem(menu, SWT.NONE);
		writeByFileItem.setText(Messages.MainTabItemControl_writeByFile);
		writeByFileItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				handleWriteByFileItem();
			}
		});

		MenuItem saveAsFile = new MenuItem(menu, SWT.NONE);
		saveAsFile.setText(Messages.MainTabItemControl_saveAsFile);
		saveAsFile.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				handleSaveAsFileItem();
			}
		});
	}

	/**
	 * The ALL item sits at index segList.size(), which isValidToEditRegister rejects, so Add,
	 * Modify and Delete are disabled while all segments are shown. Example: with three segments
	 * ALL is index 3. Modify and Delete also need a selected row.
	 */
	protected void changeContextMenuItemEnable() {
		if (!isValidToEditRegister(getRegisterSegments(), segmentCombo
				.getSelectionIndex())) {
			addItem.setEnabled(false);
			modifyItem.setEnabled(false);
			deleteItem.setEnabled(false);
		} else {
			addItem.setEnabled(true);
			if (table.getSelectionCount() != 0) {
				modifyItem.setEnabled(true);
				deleteItem.setEnabled(true);
			} else {
				modifyItem.setEnabled(false);
				deleteItem.setEnabled(false);
			}
		}
	}

	/**
	 * Save register item
	 */
	protected void handleSaveAsFileItem() {
		// Cancelling the file dialog returns null and saves nothing; the result of
		// handleSaveRegisterItem picks the success or failure dialog.
		FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
		String path = fd.open();
		if (path == null)
			return;
		if (handleSaveRegisterItem(path)) {
			MessageDialog.openInformation(getShell(), Messages.MainTabItemControl_success, Messages.MainTabItemControl_registerDataSaveSuccess);
		} else {
			MessageDialog.openInformation(getShell(), Messages.MainTabItemControl_faild, Messages.MainTabItemControl_registerDataSaveFaild);
		}
	}

	/**
	 * 
	 * Write register items to file.
	 * 
	 * @param path
	 * @return true if write successfully, otherwise false.
	 */
	protected boolean handleSaveRegisterItem(String path) {
		// Writes a header such as "BitRegister|ALL" followed by the segments shown in the table;
		// ALL is chosen when the viewer input is the whole segment list rather than one Segment.
		// Lines end in CRLF, and in ALL mode each segment block is followed by an empty line. A
		// single-segment save reports the result of writeSegmentToFile, and any IOException,
		// including one from closing, makes the result false.
		if (datamodel == null)
			return false;

		BufferedWriter bw = null;
		FileWriter out = null;
		boolean success = false;
		try {

			Object input = registerTableViewer.getInput();
			boolean all = false;
			if (input instanceof List) {
				all = true;
			}
			out = new FileWriter(path);
			bw = new BufferedWriter(out);

			// The header token comes from isBitRegister here, while the loader compares it with
			// both isWordRegister and isBitRegister.
			if (datamodel.getAdvanceSettings().isBitRegister()) {
				bw.write(BIT_REGISTER + "|" + (all ? "ALL" : "NOTALL"));
			} else {
				bw.write(WORD_REGISTER + "|" + (all ? "ALL" : "NOTALL"));
			}
			bw.write("\r\n");
			if (all) {
				List<Segment> list = (List<Segment>) input;
				Segment segment = null;
				for (int i = 0; i < list.size(); i++) {
					segment = list.get(i);
					if (writeSegmentToFile(segment, bw, true)) {
						bw.write("\r\n");
					}
				}
				success = true;
			} else {
				if (input instanceof Segment) {
					Segment segment = (Segment) input;
					success = writeSegmentToFile(segment, bw, false);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		} finally {
			if (bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch (IOException e) {
					success = false;
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					success = false;
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	/**
	 * Writes a "Segment=" line and then one line per register. With readAll each line starts with
	 * the register's absolute address from RegisterUtil; otherwise the segment line gets five
	 * spaces and the base address in brackets, and each line starts with the offset in hex.
	 * Example with ten-space gaps from createWhiteSpace(10): offset 4, bits 7..0, radix h, default
	 * 0, value 12, name Gain gives "04[7: 0]=8'h0", ten spaces, "12", ten spaces, "|Gain". A null
	 * value is written as "null".
	 */
	private boolean writeSegmentToFile(Segment segment, BufferedWriter bw,
			boolean readAll) throws IOException {
		if (segment == null)
			return false;
		if (datamodel == null)
			return false;

		AdvanceSettings advanceSettings = datamodel.getAdvanceSettings();
		if (advanceSettings == null)
			return false;

		// Word registers are added to a list of BitRegister, so both modes share one write loop.
		List<BitRegister> all = new ArrayList<BitRegister>();

		if (advanceSettings.isBitRegister()) {
			List<BitRegister> bitRegisters = segment.getBitRegisters();
			all.addAll(bitRegisters);
		} else {
			List<WordRegister> wordRegisters = segment.getWordRegisters();
			all.addAll(wordRegisters);
		}

		StringBuilder absoluteAddress;
		if (readAll) {
			// segment start line
			bw.write("Segment=" + segment.getName());
			bw.write("\r\n");

			// write registers
			for (int i = 0; i < all.size(); i++) {
				BitRegister br = all.get(i);
				absoluteAddress = new StringBuilder(RegisterUtil
						.getRegisterAbsoluteAddress(br, segment, datamodel));
				// Pads a single hex digit to two characters: "4" becomes "04".
				if (absoluteAddress.length() < 2) {
					absoluteAddress.insert(0, '0');
				}
				String line = absoluteAddress.toString() + "[" + br.getEnd()
						+ ": " + br.getStart() + "]=" + (br.getEnd() - br.getStart()	+ 1) + "'"
						+ br.getRadix().toLowerCase() + br.getDefaultValue()
						+ Util.createWhiteSpace(10) + br.getValue()
						+ Util.createWhiteSpace(10) + "|" + br.getName();

				bw.write(line); // abs address[end: start], default, value,
								// registerName
				bw.write("\r\n");
			}
		} else {
			bw.write("Segment=" + segment.getName() + Util.createWhiteSpace(5)
					+ "[" + segment.getBaseAddress() + "]");
			bw.write("\r\n");

			for (int i = 0; i < all.size(); i++) {
				BitRegister br = all.get(i);
				StringBuilder offset = new StringBuilder(Integer.toHexString(br
						.getOffset()));
				if (offset.length() < 2) {
					offset.insert(0, '0');
				}
				String line = offset.toString() + "[" + br.getEnd() + ": "
						+ br.getStart() + "]=" + (br.getEnd() - br.getStart() + 1) + "'"
						+ br.getRadix().toLowerCase() + br.getDefaultValue()
						+ Util.createWhiteSpace(10) + br.getValue()
						+ Util.createWhiteSpace(10) + "|" + br.getName();

				bw.write(line); // offset[end: start], default, value,
								// registerName
				bw.write("\r\n");
			}
		}
		return true;
	}

	/**
	 * open dialog to select the file which to be loaded
	 */
	private void handleWriteByFileItem() {
		// Any failure while loading, including a malformed line, is shown as a warning with the
		// exception message.
		FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
		String path = fd.open();
		if (path == null)
			return;
		try {
			handleReadRegisterItem(path);
		} catch (Exception e) {
			MessageDialog.openWarning(getShell(), Messages.Warning, e
					.getMessage());
		}
	}

	/**
	 * Load data from file and update value of register item.
	 * 
	 * @param path
	 * @throws InvalidLineException
	 * @throws IOException
	 */
	private void handleReadRegisterItem(String path) throws InvalidLineException,
			IOException {
		// Expects the format written by writeSegmentToFile: a header whose register type must
		// match the current mode, then a segment line with at least six space-separated tokens.
		// The segment is found by name and bracketed base address, its registers of the current
		// mode are cleared, and each following register line is rebuilt and written to the device
		// at once. Without a model nothing is read.
		if (datamodel == null)
			return;

		BufferedReader br = null;

		try {
			boolean all = false; // true: the file was saved with all segments
			br = new BufferedReader(new FileReader(path));
			String registerTypeFlag = br.readLine(); // line 1
			
			String line = "";
			boolean doit = false;
			String[] header = registerTypeFlag.split("\\|");
			if (header.length != 2) {
				throw new InvalidLineException(
						Messages.Loader_InvalidContent + 1);
			}
			if (header[0].equals(WORD_REGISTER)
					&& datamodel.getAdvanceSettings().isWordRegister()) {
				doit = true;
			} else if (header[0].equals(BIT_REGISTER)
					&& datamodel.getAdvanceSettings().isBitRegister()) {
				doit = true;
			}

			if (header[1].equals("ALL")) {
				all = true;
			}

			if (!doit) {
				throw new InvalidLineException(Messages.MainTabItemControl_CheckFile);
			}

			Segment currentSegment = null;

			List<Segment> segments = getRegisterSegments();

			if (segments == null || segments.size() == 0)
				throw new InvalidLineException(Messages.MainTabItemControl_SegmentsIsNull);
			
			// read segment name
			String segmentLine = br.readLine(); // line2
			// The second line must start with "Segment="; otherwise the file is rejected before
			// any register is touched.
			if (!segmentLine.startsWith("Segment=")) {
				throw new InvalidLineException(Messages.MainTabItemControl_InvalidSegment);
			}
			String[] segmentSplit = segmentLine.split(" ");
			
			// "Segment=Tuner", five spaces, "[1000]" splits into "Segment=Tuner", four empty
			// tokens and "[1000]", so the base address is token 5.
			if(segmentSplit.length<6) {
				throw new InvalidLineException(Messages.Loader_InvalidContent + 2);
			}
			String segmentName = segmentSplit[0].trim();
			String baseAddress = segmentSplit[5].trim();
			// Drops the brackets: "[1000]" becomes "1000".
			baseAddress = baseAddress .substring(1, baseAddress.length() - 1); // cut								
								// the "["
			// and "]", so we
			// can
			// get the single text of baseAddress
			int addressBytes = datamodel.getGlobalSettings().getAddressBytes();		
			// The base may use at most two hex digits per address byte; with two address bytes,
			// "1000" passes and "10000" is rejected.
			if (baseAddress.length() > 2 * addressBytes) {
				throw new InvalidLineException(NLS.bind(Messages.InvalidBaseAddress2,
						String.valueOf(2 * addressBytes)));
			}
			
			// "Segment=Tuner" becomes "Tuner", the name compared by findSegment.
			segmentName = segmentName.substring("Segment=".length());
			
			currentSegment = findSegment(segmentName, baseAddress, segments);
			if (currentSegment == null) {
				throw new InvalidLineException(Messages.MainTabItemControl_InvalidSegmentName);
			}
			
			// Existing registers of the segment are discarded, so after loading the segment holds
			// only the registers read from the file.
			if (datamodel.getAdvanceSettings().isBitRegister())
				currentSegment.getBitRegisters().clear();
			else if (datamodel.getAdvanceSettings().isWordRegister())
				currentSegment.getWordRegisters().clear();

			// Two lines have been read; index is incremented per line and so holds its 1-based
			// line number for messages from fillBitRegister.
			int index = 2;
			String[] split = null;
			while ((line = br.readLine()) != null) { // read line
				index++;
				// Splitting on single spaces turns each ten-space gap into nine empty tokens, so a
				// well-formed register line has exactly 22 tokens: address part, default part,
				// nine empties, value, nine empties, name. Any other count, such as a blank line
				// or a name containing a space, is skipped.
				split = line.split(" ");
				if (split.length != 22)
					continue;

				String addressAndDefault = split[0].trim();
				String readDefaultValue = split[1].trim();
				String value = split[11].trim();
				// Turns the literal "null" that writeSegmentToFile writes for a missing value back
				// into an empty value.
				if (value.equals("null"))
					value = "";
				String name = split[21].trim();
												
				// Example: "04[7:" gives offset "04" and end "7"; "0]=8'h0" gives start "0" and
				// the part after "=", "8'h0", which splits on the apostrophe into "8" and "h0", so
				// radix "h" and default "0".
				String offset = addressAndDefault.substring(0, addressAndDefault.indexOf("[")); // cut
																				// the
																				// string
				String end = addressAndDefault.substring(addressAndDefault
								.indexOf("[") + 1, addressAndDefault
								.indexOf(":")); // cut the string
				String start = readDefaultValue.substring(0, readDefaultValue
						.indexOf("]")); // cut the string
				String defaultValueStr = readDefaultValue.substring(readDefaultValue
						.indexOf("=") + 1); // cut the string
				String[] defaultParts = defaultValueStr.split("'");
				String radix = defaultParts[1].substring(0, 1);
				String defaultValue = defaultParts[1].substring(1).trim();

				if (datamodel.getAdvanceSettings().isBitRegister()) {
					BitRegister bitRegister = new BitRegister();
					// A line that fails to parse, or a word register whose top bit is wrong, is
					// skipped without stopping the load.
					boolean filled = fillBitRegister(currentSegment, name, offset, end, start,
							radix, defaultValue, value, all, bitRegister, false, index);
					if (!filled) {
						continue;
					}
					currentSegment.getBitRegisters().add(bitRegister);
					// Each loaded register is written to the device as soon as it is added to the
					// segment.
					writeRegisterByFile(bitRegister);
				} else if (datamodel.getAdvanceSettings().isWordRegister()) {
					WordRegister wordRegister = new WordRegister();
					boolean filled = fillBitRegister(currentSegment, name, offset, end,
							start, radix, defaultValue, value, all, wordRegister, true, index);
					if (!filled) {
						continue;
					}
					currentSegment.getWordRegisters().add(wordRegister);
					writeRegisterByFile(wordRegister);
				}
			}
			registerTableViewer.refresh();

		} finally {
			if (br != null)
				br.close();
		}
	}

	/**
	 * write the value a register got from the file to the chip, as the table's editor does
	 */
	private void writeRegisterByFile(BitRegister br) {
		// Uses the text of column 3, the value column, as the value for the log message; the data
		// written comes from the register's stored value.
		String newValue = ((ITableLabelProvider) registerTableViewer.getLabelProvider()).getColumnText(br, 3);
		int addressBytes = datamodel.getGlobalSettings().getAddressBytes();
		int registerBytes = datamodel.getGlobalSettings().getRegisterBytes();
		if (isUsb()) {
			writeRegisterValueByUsb(br, newValue, addressBytes, registerBytes);
		} else {
			writeRegisterValue(br, newValue, addressBytes, registerBytes);
		}
	}

	/**
	 * to fill a bit register with parameters from file 
	 * @param isAbsoluteAddress whether the offset is an absolute address read from a file
	 * @param bitRegister the input target bit register which will be filled with parameters
	 * @param isWrodRegister the current register is whether word register or not
	 * @param index the line index reported in the log
	 * @return true if the register was filled, false if the line is filtered or malformed
	 */
	private boolean fillBitRegister(Segment currentSegment, String name,
			String offsetStr, String endStr, String startStr, String radixStr,
			String defaultValueStr, String valueStr, boolean isAbsoluteAddress,
			BitRegister bitRegister, boolean isWrodRegister, int index){
		// Fills the register from the file's strings. The base address comes from the segment in
		// hex; an absolute file address is turned into an offset by dividing by the register byte
		// count and subtracting the segment base. Example: two register bytes, file address "2008"
		// (8200) and base "1000" (4096) give 8200 / 2 - 4096 = 4. Any NumberFormatException
		// returns false, so the caller skips the line.
		int offset = 0;
		int bitStart = 0;
		int bitEnd = 0;
		int defaultValue = 0;
		try{
			//in order to get the  absolute address
			bitRegister.setBaseAddress(Integer.parseInt(currentSegment
					.getBaseAddress(), 16));
			if(isAbsoluteAddress){
				String baseAddrStr = currentSegment.getBaseAddress();
				
				//if write register value by file, the offset need only be a bias  relative to current segment
				//the bias value pick current absolute value,divide the register byte,substract segment value
				int regByte = datamodel.getGlobalSettings().getRegisterBytes();
				int pickOffsetFromFile = Integer.parseInt(offsetStr, 16);
				offset = pickOffsetFromFile/regByte
				- Integer.parseInt(baseAddrStr, 16);
			} else {
				offset = Integer.parseInt(offsetStr, 16);
			}
			bitRegister.setOffset(offset);

			bitStart = Integer.parseInt(startStr.trim());
			bitRegister.setStart(bitStart);
			int tmpEnd = Integer.parseInt(endStr.trim());
			
			//if write by file is word register,the end bit pos should be the top of register byte
			if(isWrodRegister){
				int registerBytes = DataLoadHelper.getRegisterByte(datamodel);
				int topBit = DataLoadHelper.getBitWidth(registerBytes);
				if(tmpEnd + 1 != topBit){
					logger.warn("Write by File: " +
							"WordRegister bit area start must be " + (topBit-1) +
							",this line will be  filtered");
					writeLog(NLS.bind(Messages.InvalidBitAreaInFile, index, topBit - 1));
					return false;
				}
			}
			bitEnd = tmpEnd;
			bitRegister.setEnd(bitEnd);

			defaultValue = Integer.parseInt(defaultValueStr);
			bitRegister.setDefaultValue(defaultValue);

			bitRegister.setValue(valueStr);

			bitRegister.setRadix(radixStr);

			// Removes the leading "|" that marks the name in the file: "|Gain" becomes "Gain".
			bitRegister.setName(name.trim().substring(1));

		}catch(NumberFormatException e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the first segment whose name and base address string equal the given ones, or null;
	 * the comparison is on text, so "1000" does not match "01000".
	 */
	private Segment findSegment(String segName,String baseAddrStr,List<Segment> segList){
		Segment neededSeg = null;
		for (int i = 0; i < segList.size(); i++) {
			Segment segment = segList.get(i);
			if(segment.getName().equals(segName) && segment.getBaseAddress().equals(baseAddrStr)){
				neededSeg = segment;
				break;
			}
		}
		return neededSeg;
	}

	/**
	 * Does nothing while ALL or nothing is selected in the combo; otherwise removes the first
	 * selected register from the word or bit list of the selected segment and refreshes the table.
	 */
	protected void handleDeleteRegisterItem(){
		List<Segment> segList = getRegisterSegments();
		
		int selectedIndex = segmentCombo.getSelectionIndex();
		
		if(!isValidToEditRegister(segList, selectedIndex)) return;
		Segment segment = segList.get(selectedIndex);
		
		IStructuredSelection selection = (IStructuredSelection) registerTableViewer.getSelection();
		if(null != selection) {
			BitRegister selReg = (BitRegister)selection.getFirstElement();
			if(selReg instanceof WordRegister){
				segment.getWordRegisters().remove(selReg);
			} else {
				segment.getBitRegisters().remove(selReg);
			}
			registerTableViewer.refresh();
		}
	}
	
	/**
	 * True only for an index within the segment list; the ALL entry, at index size(), and a
	 * missing selection (-1) both fail.
	 */
	private boolean isValidToEditRegister(List<Segment> segList, int selectedIndex) {
		if(segList == null || selectedIndex < 0 || selectedIndex >= segList.size()) return false;
		else return true;
	}

	/**
	 * Opens RegisterModifyDialog for the first selected register of the selected segment and on OK
	 * copies name, offset, bit range, default and the first letter of the radix, in lower case,
	 * back into that register.
	 */
	protected void handleModifyRegisterItem(){
		List<Segment> segList =  getRegisterSegments();
		
		int selectedIndex = segmentCombo.getSelectionIndex();
		
		if(!isValidToEditRegister(segList, selectedIndex)) return;
		
		AdvanceSettings advSetting = datamodel.getAdvanceSettings();
		boolean wordReg = advSetting.isWordRegister();
		Segment segment = segList.get(selectedIndex);
		int registerBytes = DataLoadHelper.getRegisterByte(datamodel);
		
		IStructuredSelection selection = (IStructuredSelection) registerTableViewer.getSelection();
		if(null != selection) {
			BitRegister selReg = (BitRegister)selection.getFirstElement();
			if(selReg instanceof WordRegister)
				selReg = (WordRegister)selReg;
			RegisterModifyDialog dialog = new RegisterModifyDialog(Display
					.getDefault().getActiveShell(), segment, selReg, wordReg, registerBytes);
			if(dialog.open() == IDialogConstants.OK_ID){
				selReg.setName(dialog.getRegName());
				selReg.setOffset(dialog.getOffset());
				selReg.setStart(dialog.getEndRange());
				selReg.setEnd(dialog.getStartRange());
				selReg.setDefaultValue(dialog.getDefoult());
				char radix = dialog.getRadix().toLowerCase().charAt(0);
				selReg.setRadix(radix + "");
				registerTableViewer.refresh();
			}
		}		
	}
	
	/**
	 * Creates a WordRegister (a BitRegister subtype) in word mode and a plain BitRegister
	 * otherwise, takes its base address from the segment's hex base, fills it from the dialog, and
	 * appends it to the list of the active mode.
	 */
	protected void handleAddRegisterItem(){
		List<Segment> segList = getRegisterSegments();
		int selectedIndex =  segmentCombo.getSelectionIndex();
		if(!isValidToEditRegister(segList, selectedIndex)) return;
		AdvanceSettings advSetting = datamodel.getAdvanceSettings();
		boolean wordReg = advSetting.isWordRegister();
		Segment segment = segList.get(selectedIndex);
		int registerBytes = DataLoadHelper.getRegisterByte(datamodel);
		RegisterAddDialog dialog = new RegisterAddDialog(Display
				.getDefault().getActiveShell(), segment, wordReg, registerBytes);
		if(dialog.open() == IDialogConstants.OK_ID){
			boolean isWordRegister = false;
			BitRegister bitReg = new BitRegister();
			if(wordReg){
				bitReg = new WordRegister();
				isWordRegister = true;
			}
			int baseAddr = Integer.parseInt(segment.getBaseAddress(),16);
			bitReg.setBaseAddress(baseAddr);
			bitReg.setName(dialog.getRegName());
			bitReg.setOffset(dialog.getOffset());
			bitReg.setStart(dialog.getEndRange());
			bitReg.setEnd(dialog.getStartRange());
			bitReg.setDefaultValue(dialog.getDefoult());
			char radix = dialog.getRadix().toLowerCase().charAt(0);
			bitReg.setRadix(radix + "");
			if(isWordRegister){
				segment.getWordRegisters().add((WordRegister)bitReg);
			} else {
				segment.getBitRegisters().add(bitReg);
			}
			registerTableViewer.refresh();
		}	
	}
	
	/**
	 * With the ALL input every segment is read in turn on the calling UI thread; a single segment
	 * is read in a job whose listeners disable the update items while it runs and log the start
	 * and end.
	 */
	protected void handleUpdateAllRegisterItemByUsb() {
		Object inputData = registerTableViewer.getInput();
		if(inputData instanceof List){
			List<Segment> segments = (List<Segment>) inputData;
			for (int i = 0; i < segments.size(); i++) {
				Segment segment = segments.get(i);
				fetchRegisterValueByUsb(segment);
			}
		}else if(inputData instanceof Segment){
			final Segment segment = (Segment) inputData;
			Job readJob = new Job(Messages.MainTabItemControl_updateAll) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					fetchRegisterValueByUsb(segment);
					return Status.OK_STATUS;
				}

			};
			readJob.setUser(false);
			// aboutToRun and done may run off the UI thread, so the menu changes go through
			// asyncExec. The table is checked for disposal before posting and again inside the
			// runnable, because the tab can be rebuilt or closed in between.
			readJob.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					writeLog(Messages.MainTabItemControl_updateAllEnd);
					logger.info("update all register end of the segment");
					if(null != registerTableViewer && !registerTableViewer.getControl().isDisposed()){
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								if(null != registerTableViewer && !registerTableViewer.getControl().isDisposed()){
									updateAllEnd();
									registerTableViewer.refresh();
								}
							}
						});
					}
				}
				
				@Override
				public void aboutToRun(IJobChangeEvent event) {
					writeLog(Messages.MainTabItemControl_updateAllStart);
					logger.info("update all register start of the segment");
					updateAllStart();
				}
			});
			readJob.schedule();
		}
	}

	/**
	 * Opens the I2C socket once, reads every register with manageSock false so the individual
	 * reads neither open nor close it, and closes it in finally. The ALL case runs on the UI
	 * thread; a single segment runs in a job with the same listeners as the USB version.
	 */
	protected void handleUpdateAllRegisterItem() {
		Object inputData = registerTableViewer.getInput();
		if(inputData instanceof List){
			List<Segment> segments = (List<Segment>) inputData;
			try {
				boolean initRet = I2CDLL.INSTANCE.initSock();
				if(!initRet){
					displayWarningMessageDialog(Messages.MainTabItemControl_faildInitSocket);
					return;
				}
				for (int i = 0; i < segments.size(); i++) {
					Segment segment = segments.get(i);
					fetchRegisterValue(false,segment);
				}
			} catch (Exception e) {
				displayWarningMessageDialog(Messages.MainTabItemControl_faildInitSocket);
			}finally{
				try {
					boolean deinitRet = I2CDLL.INSTANCE.deinitSock();
					if(!deinitRet){
						displayWarningMessageDialog(Messages.MainTabItemControl_faildDeinitSocket);
						return;
					}
				} catch (Exception e) {
					displayWarningMessageDialog(Messages.MainTabItemControl_faildDeinitSocket);
					return;
				}
			}
		}else if(inputData instanceof Segment){
			final Segment segment = (Segment) inputData;
			Job readJob = new Job(Messages.MainTabItemControl_updateAll) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						boolean initRet = I2CDLL.INSTANCE.initSock();
						if(!initRet){
							displayWarningMessageDialog(Messages.MainTabItemControl_faildInitSocket);
							return  Status.OK_STATUS;
						}
						fetchRegisterValue(false,segment);
					} catch (Exception e) {
						displayWarningMessageDialog(Messages.MainTabItemControl_faildInitSocket);
					}finally{
						try {
							boolean deinitRet = I2CDLL.INSTANCE.deinitSock();
							if(!deinitRet){
								displayWarningMessageDialog(Messages.MainTabItemControl_faildDeinitSocket);
								return  Status.OK_STATUS;
							}
						} catch (Exception e) {
							displayWarningMessageDialog(Messages.MainTabItemControl_faildDeinitSocket);
							return  Status.OK_STATUS;
						}
					}
					return Status.OK_STATUS;
				}

			};
			readJob.setUser(false);
			readJob.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					writeLog(Messages.MainTabItemControl_updateAllEnd);
					logger.info("update all register end of the segment");
					if(null != registerTableViewer && !registerTableViewer.getControl().isDisposed()){
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								if(null != registerTableViewer && !registerTableViewer.getControl().isDisposed()){
									updateAllEnd();
									registerTableViewer.refresh();
								}
							}
						});
					}
				}
				
				@Override
				public void aboutToRun(IJobChangeEvent event) {
					writeLog(Messages.MainTabItemControl_updateAllStart);
					logger.info("update all register start of the segment");
					updateAllStart();
				}
			});
			readJob.schedule();
		}
	}
	
	/**
	 * Goes through HiChannelHelper so the warning can be raised from jobs as well as from UI
	 * handlers.
	 */
	public void displayWarningMessageDialog(String message) {
		HiChannelHelper.displayWarningMessageDialog(message);
	}
	
	/**
	 * Posted to the UI thread because it is called from the job's aboutToRun listener.
	 */
	private void updateAllStart(){
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				updateAllItem.setEnabled(false);
				updateItem.setEnabled(false);
			}
		});
		
	}
	
	private void updateAllEnd(){
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				updateAllItem.setEnabled(true);
				updateItem.setEnabled(true);
			}
		});
	}

	/**
	 * Reads the first selected register in a background job; with no row selected a warning asks
	 * for one.
	 */
	protected void handleUpdateRegisterItem(){
		ISelection selection = registerTableViewer.getSelection();
		if(selection != null){
			IStructuredSelection ss = (IStructuredSelection) selection;
			final BitRegister br = (BitRegister) ss.getFirstElement();
			if(br == null){
				MessageDialog.openWarning(getShell(), Messages.Warning, "Please select the one item which you want to update");
				return;
			}
			Job readJob = new Job(Messages.MainTabItemControl_update) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					fetchThreadRegisterValue(br);
					return Status.OK_STATUS;
				}
			};
			readJob.setUser(false);
			readJob.schedule();
		}
	}

	protected void handleUpdateRegisterItemByUsb(){
		ISelection selection = registerTableViewer.getSelection();
		if(selection != null){
			IStructuredSelection ss = (IStructuredSelection) selection;
			final BitRegister br = (BitRegister) ss.getFirstElement();
			if(br == null){
				displayWarningMessageDialog("Please select the one item which you want to update");
				return;
			}
			Job readJob = new Job(Messages.MainTabItemControl_update) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					fetchThreadRegisterValueByUsb(br);
					return Status.OK_STATUS;
				}
			};
			readJob.setUser(false);
			readJob.schedule();
		}
	}
	
	/**
	 * Reads every register of the segment in the active mode one after another; a missing model or
	 * segment does nothing.
	 */
	private void fetchRegisterValueByUsb(Segment segment) {
		if (datamodel == null)
			return;
		if(null == segment)
			return;

		GlobalSettings globalSettings = datamodel.getGlobalSettings();
		int addressBytes = globalSettings.getAddressBytes();
		int registerBytes = globalSettings.getRegisterBytes();

		AdvanceSettings advanceSetting = datamodel.getAdvanceSettings();
		if (advanceSetting.isBitRegister()) {
			List<BitRegister> bitRegisters = segment.getBitRegisters();
			for (int i = 0; i < bitRegisters.size(); i++) {
				BitRegister bitRegister = bitRegisters.get(i);
				fetchRegisterValueByUsb(bitRegister, addressBytes, registerBytes);
			}
		} else {
			List<WordRegister> wordRegisters = segment.getWordRegisters();
			for (int i = 0; i < wordRegisters.size(); i++) {
				WordRegister wordRegister = wordRegisters.get(i);
				fetchRegisterValueByUsb(wordRegister, addressBytes, registerBytes);
			}
		}
	}

	/**
	 * manageSock is handed to each read; handleUpdateAllRegisterItem passes false because it opens
	 * and closes the socket around the whole loop.
	 */
	private void fetchRegisterValue(boolean manageSock,Segment segment) {
		if (datamodel == null) {
			return;
		}
		if(null == segment)
			return;

		GlobalSettings globalSettings = datamodel.getGlobalSettings();
		int addressBytes = globalSettings.getAddressBytes();
		int registerBytes = globalSettings.getRegisterBytes();

		AdvanceSettings advanceSetting = datamodel.getAdvanceSettings();
		if (advanceSetting.isBitRegister()) {
			List<BitRegister> bitRegisters = segment.getBitRegisters();
			for (int i = 0; i < bitRegisters.size(); i++) {
				BitRegister bitRegister = bitRegisters.get(i);
				fetchRegisterValue(manageSock,bitRegister, addressBytes, registerBytes);
			}
		} else {
			List<WordRegister> wordRegisters = segment.getWordRegisters();
			for (int i = 0; i < wordRegisters.size(); i++) {
				WordRegister wordRegister = wordRegisters.get(i);
				fetchRegisterValue(manageSock,wordRegister, addressBytes, registerBytes);
			}
		}
	}
	
	/**
	 * Reads the whole register, extracts bits start..end with RegisterUtil.getValueFromInt, stores
	 * the field as a decimal string and refreshes the table on the UI thread. Example: if that
	 * call extracts bits 7..4, a register value of 0xA5 stores "10". A read of -1 logs a failure,
	 * while an extraction of -1 changes nothing and logs nothing.
	 */
	private void fetchRegisterValueByUsb(BitRegister br, int addressBytes, int registerBytes) {
		try {
			int value = COMM.INSTANCE.readRegister(Util.getDevAddress(datamodel),
					computeRegisterAbsoluteAddress(br),
					addressBytes,
					registerBytes);
			if(value != -1){
				int currentValue = RegisterUtil.getValueFromInt(value, br.getStart(), br.getEnd());
				if(currentValue != -1){
					br.setValue(String.valueOf(currentValue));
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							registerTableViewer.refresh();
						}
					});
					writeLog(br.getName()+ Messages.MainTabItemControl_readOK);
					logger.info(br.getName()+" read, OK");
				}
			} else {
				writeLog(br.getName()+ Messages.MainTabItemControl_readFaild);
				logger.info(br.getName()+" read, usb failed");
			}
		} catch (Exception e) {
			writeLog(br.getName()+ Messages.MainTabItemControl_readFaild);
			logger.error(br.getName()+" read, usb failed", e);
		}
	}

	/**
	 * Same read and extract steps as the USB version, passing manageSock through to
	 * I2CDLL.readReg.
	 */
	private void fetchRegisterValue(boolean manageSock, BitRegister br, int addressBytes, int registerBytes) {
		try {
			int data = I2CDLL.INSTANCE.readReg(manageSock, I2CDLL.INSTANCE.getI2cport(), Util.getDevAddress(datamodel), computeRegisterAbsoluteAddress(br), addressBytes, registerBytes);
			if (data != -1) {
				int currentValue = RegisterUtil.getValueFromInt(data,
						br.getStart(), br.getEnd());
				if (currentValue != -1) {
					br.setValue(String.valueOf(currentValue));
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							registerTableViewer.refresh();
						}
					});
					writeLog(br.getName() + Messages.MainTabItemControl_readOK);
					logger.info(br.getName() + " read, OK");
				}
			} else {
				writeLog(br.getName() + Messages.MainTabItemControl_readFaild);
				logger.info(br.getName() + " read, failed");
			}
		} catch (Exception e) {
			writeLog(br.getName() + Messages.MainTabItemControl_readFaild);
			logger.error(br.getName() + " read, failed", e);
		}
	}
	
	/**
	 * Single-register read for a job: takes the byte counts from the model itself and passes true
	 * as the socket flag, since no surrounding code opens the socket.
	 */
	private void fetchThreadRegisterValue(BitRegister br) {
		try {
			GlobalSettings globalSettings = datamodel.getGlobalSettings();
			int addressBytes = globalSettings.getAddressBytes();
			int registerBytes = globalSettings.getRegisterBytes();
			int data = I2CDLL.INSTANCE.readReg(true, I2CDLL.INSTANCE.getI2cport(), Util.getDevAddress(datamodel), computeRegisterAbsoluteAddress(br), addressBytes, registerBytes);
			if (data != -1) {
				int currentValue = RegisterUtil.getValueFromInt(data,
						br.getStart(), br.getEnd());
				if (currentValue != -1) {
					br.setValue(String.valueOf(currentValue));
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							registerTableViewer.refresh();
						}
					});
					writeLog(br.getName() + Messages.MainTabItemControl_readOK);
					logger.info(br.getName() + " read, OK");
				}
			} else {
				writeLog(br.getName() + Messages.MainTabItemControl_readFaild);
				logger.info(br.getName() + " read, failed");
			}
		} catch (Exception e) {
			writeLog(br.getName() + Messages.MainTabItemControl_readFaild);
			logger.info(br.getName() + " read, failed", e);
		}
	}
	
	private void fetchThreadRegisterValueByUsb(BitRegister br) {
		try {
			GlobalSettings globalSettings = datamodel.getGlobalSettings();
			int addressBytes = globalSettings.getAddressBytes();
			int registerBytes = globalSettings.getRegisterBytes();
			int data = COMM.INSTANCE.readRegister(Util.getDevAddress(datamodel), computeRegisterAbsoluteAddress(br), addressBytes, registerBytes);
			if (data != -1) {
				int currentValue = RegisterUtil.getValueFromInt(data,
						br.getStart(), br.getEnd());
				if (currentValue != -1) {
					br.setValue(String.valueOf(currentValue));
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							registerTableViewer.refresh();
						}
					});
					writeLog(br.getName() + Messages.MainTabItemControl_readOK);
					logger.info(br.getName() + " read, OK");
				}
			} else {
				writeLog(br.getName() + Messages.MainTabItemControl_readFaild);
				logger.info(br.getName() + " read, failed");
			}
		} catch (Exception e) {
			writeLog(br.getName() + Messages.MainTabItemControl_readFaild);
			logger.info(br.getName() + " read, failed", e);
		}
	}
	
	/**
	 * Example: base 0x1000 plus offset 4 gives 0x1004.
	 */
	public int computeRegisterAbsoluteAddress(BitRegister br) {
		return br.getBaseAddress() + br.getOffset();
	}

	/**
	 * Builds one combo item per segment as "0x" + base + " [" + name + "]", for example "0x1000
	 * [Tuner]", and appends "ALL" last, so item i matches segment i. The array always holds at
	 * least ALL, so the first item is always selected before the table input is refreshed.
	 */
	private void updateSegmentData() {
		List<Segment> segList = getRegisterSegments();
		if (null == segList) {
			return;
		}
		String[] segmentStrings = new String[segList.size()+1];

		for (int i = 0; i < segList.size(); i++) {
			Segment seg = segList.get(i);
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("0x");//$NON-NLS-1$
			stringBuilder.append(seg.getBaseAddress());
			stringBuilder.append(" [");//$NON-NLS-1$
			stringBuilder.append(seg.getName());
			stringBuilder.append("]");//$NON-NLS-1$
			segmentStrings[i] = stringBuilder.toString();
		}
		segmentStrings[segmentStrings.length-1] = "ALL";//$NON-NLS-1$
		segmentCombo.setItems(segmentStrings);
		if (segmentStrings.length > 0) {
			segmentCombo.select(0);
		}
		updateTableContent();
	}

	/**
	 * With only the ALL entry (no segments) the table is emptied; ALL shows the whole list, and
	 * any other item shows the segment at the same index.
	 */
	private void updateTableContent() {
		List<Segment> segList = getRegisterSegments();
		int index = segmentCombo.getSelectionIndex();
		if (segmentCombo.getItemCount() > 1) {
			if (segmentCombo.getText().equalsIgnoreCase("all")) {//$NON-NLS-1$
				registerTableViewer.setInput(segList);
			} else {
				Segment segment = segList.get(index);
				registerTableViewer.setInput(segment);
			}
		} else {
			registerTableViewer.setInput(null);
		}
	}	

	/**
	 * Three equal columns with 15 pixels between them for the buttons added by updateButtons.
	 */
	private void createButtonGroup(Composite composite) {
		buttonGroup = ControlFactory.createBoldGroup(composite, Messages.MainTabItemControl_button);
		GridLayout gridLayout = new GridLayout(3, true);
		gridLayout.horizontalSpacing = 15;
		buttonGroup.setLayout(gridLayout);
		GridData createGridData = createGridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH, 2);
		buttonGroup.setLayoutData(createGridData);
	}

	private Group createIndicatorGroup(Composite composite) {
		Group indicatorGroup = ControlFactory.createBoldGroup(composite, Messages.MainTabItemControl_indicator);
		indicatorGroup.setLayout(new GridLayout(2, false));
		return indicatorGroup;
	}

	/**
	 * Binds a model and brings the tab up to date in order: route the model's log to this tab,
	 * take the device address from an open connection, clear the error flag, rebuild the UI,
	 * update toggle states, then create the FunctionManager. Developers first clear the tab's C
	 * folders and compile every function in a job, and refreshModel runs only when that job ends
	 * without model errors; others go straight to refreshModel. If the compile job is null the
	 * method returns before refreshModel. Any exception is only logged.
	 */
	public void setDataModel(DataModel load) {
		// Read from the scrolled composite that updateUI is about to dispose, and applied in
		// finally to the new one so the scroll area keeps its minimum size.
		final int minWidth = scrolledComposite.getMinWidth();
		final int minHeight = scrolledComposite.getMinHeight();
		
		this.datamodel = load;
		// 设置load的输出接口
		load.setLogWorker(this);
		try {
			initModelDevAddress(datamodel);
			datamodel.setHaveError(false);
			updateUI();
			DefineCommands.updateToggleState(datamodel);
			
			if (PrivilegeManager.isDeveloper()) {
				logger.info("Clear current tab c source folder and clear c app folder(Developer)");
				if (TccPathUtil.clear(this.isMainTab())) {
					logger.info("Clear success");
				} else {
					logger.info("Clear failed");
				}
			}
			functionManager = new FunctionManager(datamodel, isMainTab());
			setFunctionManager(functionManager);
			if (PrivilegeManager.isDeveloper()) {
				Job job = functionManager.compileAllFunctionsJob(datamodel.getGlobalSettings());
				if (job == null) {
					return;
				}
				job.addJobChangeListener(new JobChangeAdapter() {
					@Override
					public void done(IJobChangeEvent event) {
						if (checkError(datamodel)) return;
						refreshModel();
					}
				});
				job.setUser(true);
				job.schedule();			
			} else {
				refreshModel();
			}		
		} catch (Exception e) {
			logger.info("load config file error " + e);
			return;
		} finally {
			// Posted to the UI thread so it runs after the rebuild has been laid out, even when an
			// exception ended the method early.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					scrolledComposite.setMinSize(minWidth, minHeight);
					control.redraw();
				}
			});
		}
	}
	
	/**
	 * An open USB connection takes priority; otherwise an open I2C connection supplies the
	 * address, and with neither the model keeps its own.
	 */
	private void initModelDevAddress(DataModel model) {
		if (COMM.INSTANCE.isUsb() && I2CUsbDLL.INSTANCE.isOpen()) {
			model.setDevAddress(I2CUsbDLL.INSTANCE.getDevAddress());
		} else if (I2CDLL.INSTANCE.isOpen()) {
			model.setDevAddress(I2CDLL.INSTANCE.getDevAddress());
		}
	}
	
	/**
	 * Can run in the compile job's done listener as well as directly from setDataModel. Developers
	 * get script and binding checks first; then the timed task starts and a new DataFactory bound
	 * to the current model and FunctionManager is created and cleared.
	 */
	private void refreshModel() {
		if (datamodel == null) return;
		if (PrivilegeManager.isDeveloper()) {
			checkScriptError(datamodel);
			checkFunctionError(datamodel);
		}	
		startAutoScheduleTask();
		setDataFactory(new DataFactory(datamodel, functionManager));
		getDataFactory().clear();
	}
	
	/**
	 * 检查C脚本语法错误
	 */
	private void checkScriptError(DataModel model) {
		// Nothing to report without errors or without known scripts, since the file lookup in
		// parseString needs the script map.
		List<String> list = model.getScriptErrorList();
		if (list.size() == 0)
			return;
		HashMap<String, File> scriptMap  = model.getScriptMap();
		if (scriptMap.size() == 0)
			return;	
		// 解析数据
		for (String str : list) {
			parseString(str, scriptMap);
		}
	}
	
	/**
	 * 解析字符串得到错误信息
	 * 
	 * @param str
	 *            包含错误信息的字符串
	 */
	private void parseString(String str, HashMap<String, File> scriptMap) {
		// Keeps the text after the last "/", splits it on ":" and reports only when exactly three
		// parts remain: function, line and message. Example: "a/b/fn:12:missing" gives "fn", "12"
		// and "missing"; a message that itself contains ":" gives more parts and is not reported.
		// The script file path is added when the function is in the script map.
		logger.info("Start check c script on");

		int index = 0;
		// 获取文件名
		if ((index = str.lastIndexOf(SPIT)) != -1) {
			str = str.substring(index + 1);
			// 数组有3个元素生成Message，否则不生存Message
			String strs[] = str.split(SPIT_2);
			String functionName = "";
			String line = "";
			String errorStr = "";
			if (3 == strs.length) {
				functionName = strs[0];
				line = strs[1];
				errorStr = strs[2];

				File file = null;
				if ((file = scriptMap.get(functionName)) != null) {
					writeLog(NLS.bind(Messages.MainTabItemControl_cScriptGrammarError, new Object[] { file.getAbsolutePath(),
							functionName, line, errorStr }));
					logger.info("C in the script( " + file.getAbsolutePath() + " ) have grammar error\r\n"
							+ "Details( the function :" + functionName + "  line: " + line + " have error: "
							+ errorStr + ")\r\n");
				} else {
					writeLog(NLS.bind(Messages.MainTabItemControl_cScriptGrammarError2,
							new Object[] { functionName, line, errorStr }));
					logger.info("C in the script function grammar error,the function: " + functionName + "  line: "
							+ line + " have error,\r\n" + "Details:" + errorStr + "\r\n");
				}
			}
		}
	}
	
	/**
	 * 检查function错误
	 */
	private void checkFunctionError(DataModel model) {
		// Clears every function binding that names a script not in the script map and logs which
		// setting lost it; a null binding becomes empty, and an empty one is left alone. It covers
		// buttons, indicators, traces, the seven monitor keys, the I2C communication function and
		// the spectrum function. Without any scripts nothing is checked.
		HashMap<String, File> scriptMap  = model.getScriptMap();
		if (scriptMap.size() == 0)
			return;	
		
		String functionName = null;
		List<ButtonSetting> listButton = model.getButtonSettings();
		ButtonSetting bs = null;

		for (int i = 0; i < listButton.size(); i++) {
			bs = listButton.get(i);
			functionName = bs.getFunctionName();
			if (functionName == null) {
				bs.setFunctionName("");
			}

			else if (functionName.isEmpty()) {
				continue;
			}

			else if (scriptMap.get(functionName) == null) {
				bs.setFunctionName("");
				writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						"Button " + (i + 1) + " of the Button settings"));
				logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						"Button " + (i + 1) + " of the Button settings"));
			}
		}

		List<IndicatorSettings> listIndicator = model.getIndicatorSettings();
		IndicatorSettings is = null;

		for (int i = 0; i < listIndicator.size(); i++) {
			is = listIndicator.get(i);
			functionName = is.getFunctionName();
			if (functionName == null) {
				is.setFunctionName("");
			}

			else if (functionName.isEmpty()) {
				continue;
			}

			else if (scriptMap.get(functionName) == null) {
				is.setFunctionName("");
				writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						"Indicator " + (i + 1) + " of the Indicator settings"));
				logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						"Indicator " + (i + 1) + " of the Indicator settings"));
			}
		}

		List<TraceSettings> listTrace = model.getTraceSettings();
		TraceSettings ts = null;

		for (int i = 0; i < listTrace.size(); i++) {
			ts = listTrace.get(i);
			functionName = ts.getFunctionName();
			if (functionName == null) {
				ts.setFunctionName("");
			}

			else if (functionName.isEmpty()) {
				continue;
			}

			else if (scriptMap.get(functionName) == null) {
				ts.setFunctionName("");
				writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						"Trace " + (i + 1) + " of the Trace settings"));
				logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						"Trace " + (i + 1) + " of the Trace settings"));
			}
		}

		// The monitor keys checked below are the same strings createMonitorGroup uses for its
		// controls.
		MonitorSettings ms = model.getMonitorSettings();
		HashMap<String, String> map = ms.getMappings();
		functionName = map.get("Lock Time");
		if (functionName == null) {
			map.put("Lock Time", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("Lock Time", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Lock Time of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Lock Time of the Monitor settings"));
		}

		functionName = map.get("Symbol Error");
		if (functionName == null) {
			map.put("Symbol Error", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("Symbol Error", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Symbol Error of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Symbol Error of the Monitor settings"));
		}

		functionName = map.get("Carrier Error");
		if (functionName == null) {
			map.put("Carrier Error", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("Carrier Error", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Carrier Error of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Carrier Error of the Monitor settings"));
		}

		functionName = map.get("Signal Intensity");
		if (functionName == null) {
			map.put("Signal Intensity", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("Signal Intensity", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Signal Intensity of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Signal Intensity of the Monitor settings"));
		}

		functionName = map.get("Signal Quality");
		if (functionName == null) {
			map.put("Signal Quality", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("Signal Quality", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Signal Quality of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Signal Quality of the Monitor settings"));
		}

		functionName = map.get("C/N");
		if (functionName == null) {
			map.put("C/N", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("C/N", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"C/N of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"C/N of the Monitor settings"));
		}

		functionName = map.get("Error Rate");
		if (functionName == null) {
			map.put("Error Rate", "");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			map.put("Error Rate", "");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Error Rate of the Monitor settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"Error Rate of the Monitor settings"));
		}

		I2CSettings i2cSettings = model.getI2cSettings();
		functionName = i2cSettings.getCommunicationFunction();
		if (functionName == null) {
			i2cSettings.setCommunicationFunction("");
		}

		else if (functionName.isEmpty()) {
		} else if (scriptMap.get(functionName) == null) {
			i2cSettings.setCommunicationFunction("");
			writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"I2C Communication of the I2C settings"));
			logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
					"I2C Communication of the I2C settings"));
		}
		
		AdvanceSettings advanceSettings = model.getAdvanceSettings();
		FunctionSetting spectrum = advanceSettings.getSpectrumFunction();
		if (spectrum != null) {
			functionName = spectrum.getName();
			if (functionName == null) {
				spectrum.setName("");
			} else if (functionName.isEmpty()) {
			} else if (scriptMap.get(functionName) == null) {
				spectrum.setName("");
				writeLog(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						" Spectrum Function of the Advance settings "));
				logger.info(NLS.bind(Messages.MainTabItemControl_InvalidFunctionBind, functionName,
						" Spectrum Function of the Advance settings"));
			}
		}
	}
	
	/**
	 * False only for a SlaveTabItemControl; the answer selects which folders TccPathUtil clears
	 * and is passed to the FunctionManager.
	 */
	boolean isMainTab() {
		return !(this instanceof SlaveTabItemControl);
	}

	/**
	 * Returns true whenever both a model and a FunctionManager exist, even if auto update is off
	 * or the period is not positive and nothing was started. With auto update on and a positive
	 * period, the manager's schedule parameters are refreshed and a new ScheduledExecutorManager
	 * starts with that period.
	 */
	public boolean startAutoScheduleTask() {

		if (this.datamodel != null && this.functionManager != null) {

			AdvanceSettings advanceSettings = datamodel.getAdvanceSettings();
			if (advanceSettings.isAutoUpdate()) {
				logger.info("Status:\tAutoUpdate");
				int timerPeriod = advanceSettings.getTimerPeriod();
				logger.info("TimerPeriod:\t" + timerPeriod);
				if (timerPeriod > 0) {
					this.functionManager.updateScheduleFunctionParamMap();
					scheduledExecutorManager = new ScheduledExecutorManager(
							this.functionManager, timerPeriod, this.datamodel);
					scheduledExecutorManager.start();
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Returns true only if a started schedule was stopped.
	 */
	public boolean stopAutoScheduleTask() {
		if (scheduledExecutorManager != null
				&& scheduledExecutorManager.isStarted()) {
			scheduledExecutorManager.stop();

			return true;
		}
		return false;
	}

	
	public DataModel getDataModel() {
		return datamodel;
	}

	public FunctionManager getFunctionManager() {
		return functionManager;
	}

	/**
	 * Registers this tab on the manager's runtime data map so each function result reaches
	 * propertyChange.
	 */
	public void setFunctionManager(final FunctionManager functionManager) {
		this.functionManager = functionManager;

		functionManager.getRuntimeDataMap().addPropertyChangeListener(this);
	}

	/**
	 * Update the function UI map.
	 * 
	 * @param setting
	 * @param oldFunctionName
	 * @param newFunctionName
	 */
	public void updateFunctionUIMap(Object setting, String oldFunctionName,
			String newFunctionName) {

		// setting is declared Object, so both calls resolve to the Object overloads, which look up
		// the setting's controls instead of treating it as a control.
		removeFromFunctionUIMap(oldFunctionName, setting);
		addToFunctionUIMap(newFunctionName, setting);
	}

	/**
	 * For MonitorSettings the seven-control array is replaced by the single control named under
	 * MONITOR_ITEM_KEY, or by null when no key or no control is found; any other setting keeps the
	 * array it came with.
	 */
	private Control[] findMonitorUIItemByKey(Object setting,
			Control[] uiItems) {

		if (setting instanceof MonitorSettings) {
			uiItems = null;

			MonitorSettings monitorSetting = (MonitorSettings) setting;

			String key = monitorSetting.getMappings().get(
					MONITOR_ITEM_KEY);

			if (key != null) {
				Control control = this.monitorKeyUIMap.get(key);

				if (control != null) {
					uiItems = new Control[] { control };
				}
			}
		}

		return uiItems;
	}

	/**
	 * Find the UI item of a setting (the monitor UI item bound by key, or the
	 * communication label for I2C settings).
	 * 
	 * @param setting
	 * @param uiItems
	 * @return
	 */
	private Control[] findUIItem(Object setting, Control[] uiItems) {

		if (setting instanceof MonitorSettings) {
			MonitorSettings monitorSetting = (MonitorSettings) setting;

			String key = monitorSetting.getMappings().get(
					MONITOR_ITEM_KEY);

			if (key != null) {
				Control control = this.monitorKeyUIMap.get(key);

				if (control != null) {
					uiItems = new Control[] { control };
				}
			}
		} else if (setting instanceof I2CSettings) {

			Control control = this.communication;

			if (control != null) {
				uiItems = new Control[] { control };
			}
		}

		return uiItems;
	}

	/**
	 * Removes the setting's controls from the list of the given function; a null name, a setting
	 * with no controls or a function with no list does nothing.
	 */
	private void removeFromFunctionUIMap(String functionName, Object setting) {
		if (functionName == null)
			return;

		Control[] uiItems = this.settingsUIMap.get(setting);

		uiItems = findMonitorUIItemByKey(setting, uiItems);

		if (uiItems == null || uiItems.length <= 0)
			return;

		List<Control> list = functionUIMap.get(functionName);

		if (list == null)
			return;

		for (Control uiItem : uiItems) {
			if (list.contains(uiItem))
				list.remove(uiItem);
		}
	}

	/**
	 * Only the first control is bound: the image label of an indicator, the value label of a
	 * trace, or the keyed monitor control.
	 */
	private void addToFunctionUIMap(String functionName, Object setting) {
		if (functionName == null)
			return;

		Control[] uiItems = this.settingsUIMap.get(setting);

		uiItems = findMonitorUIItemByKey(setting, uiItems);

		if (uiItems == null || uiItems.length <= 0)
			return;
		addToFunctionUIMap(functionName, uiItems[0]);
	}

	/**
	 * Keeps one list per function without duplicates, creating it on the first control.
	 */
	private void addToFunctionUIMap(String functionName, Control uiItem) {

		List<Control> list = functionUIMap.get(functionName);

		if (list != null) {
			if (!list.contains(uiItem)) {
				list.add(uiItem);
			}
		} else {
			list = new ArrayList<Control>();
			list.add(uiItem);

			functionUIMap.put(functionName, list);
		}
	}

	/**
	 * The property name is the function name and the new value its result. A null value is logged;
	 * a non-String value is treated as empty text, which the parsing below reports as a format
	 * error. A valid result is drawn on the function's controls through asyncExec, since these
	 * events can arrive off the UI thread.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		String functionName = evt.getPropertyName();
		if (functionName == null)
			return;

		Object value = evt.getNewValue();

		if (value == null) {
			writeLog("No data can be returnd when called " + functionName);
			return;
		}

		String newValue = null;

		if (value instanceof String) {
			newValue = (String) value;
		} else {
			newValue = "";
		}

		String[] result = checkResultFromFunction(newValue, functionName);

		if (result == null || result[0] == null || result[1] == null) {
			return;
		}

		final List<Control> list = functionUIMap.get(functionName);
		if (list != null && !list.isEmpty()) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					ResultProcesser.showFunctionAutoScheduleResult(result[1],
							list);
				}
			});
		}
	}

	/**
	 * Returns the parsed pair (status, payload) only when the text has no error prefix, parses
	 * into two non-null parts and its status is not a failure; each rejection is logged and gives
	 * null.
	 */
	private String[] checkResultFromFunction(String newValue,
			String functionName) {

		String error = this.processErrorResult(newValue);

		if (error != null) {
			writeLog(error);
			return null;
		}

		String[] result = DataHelper.parseExcuteResult(newValue);

		if (result == null || result[0] == null || result[1] == null) {
			writeLog("Recevied data format error when calling " + functionName);
			return null;
		}

		if (DataHelper.isFailed(result[0])) {
			writeLog("The " + functionName + " executes failed, error:"
					+ result[0]);

			return null;
		}

		return result;
	}

	/**
	 * A result that starts with POPUP_RESULT_KEY has that prefix removed, is checked, logged and
	 * shown in an information dialog on the UI thread; any other result is checked and logged
	 * only.
	 */
	private void processPopupResult(final String functionName,
			String buttonName, String newValue) {

		if (newValue.startsWith(FunctionInvocationTask.POPUP_RESULT_KEY)) {// POPUP result
			// strip the popup prefix, then check the remaining result

			newValue = newValue.substring(FunctionInvocationTask.POPUP_RESULT_KEY.length());

			final String[] result = this.checkResultFromFunction(newValue,
					functionName);

			if (result == null || result[0] == null || result[1] == null) {
				writeLog("Butoon push:" + buttonName + ", failed.");
				return;
			}

			writeLog(NLS.bind(Messages.MainTabItemControl_buttonPushOK, buttonName));

			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {

					MessageDialog.openInformation(
							getShell(),
							Messages.MainTabItemControl_functionExecuteResult,
							NLS.bind(
									Messages.MainTabItemControl_executeFunctionFaild,
									new Object[] { functionName,
											result[1] }));

				}
			});

		} else {// plain result without popup

			final String[] result = this.checkResultFromFunction(newValue,
					functionName);

			if (result == null || result[0] == null || result[1] == null) {
				writeLog("Butoon push:" + buttonName + ", failed.");
				return;
			}

			writeLog(NLS.bind(Messages.MainTabItemControl_buttonPushOK, buttonName));
		}

	}

	/**
	 * Returns the text after ERROR_KEY when the result starts with it, which is an empty string
	 * when nothing follows, and null when there is no error prefix.
	 */
	private String processErrorResult(String newValue) {
		if (newValue.startsWith(FunctionInvocationTask.ERROR_KEY)) {
			newValue = newValue.substring(FunctionInvocationTask.ERROR_KEY.length());

			return newValue;
		}

		return null;
	}

	/**
	 * monitorKeyUIMap is not emptied here; createMonitorGroup overwrites its seven keys on each
	 * rebuild.
	 */
	public void clearUIMap() {
		functionUIMap.clear();
		settingsUIMap.clear();

	}

	public Map<String, List<Control>> getFunctionUIMap() {
		return functionUIMap;
	}

	/**
	 * Relabels the controls of an edited setting: index 1 is the caption for indicators and
	 * traces, index 0 the button itself. Other setting types are ignored.
	 */
	public void refreshUI(Object setting) {
		Control[] uiItems = this.settingsUIMap.get(setting);

		if (setting instanceof IndicatorSettings) {
			IndicatorSettings indicatorSetting = (IndicatorSettings) setting;
			Label caption = (Label) uiItems[1];
			caption.setText(indicatorSetting.getCaption());
			caption.getParent().layout();
		} else if (setting instanceof ButtonSetting) {
			ButtonSetting buttonSetting = (ButtonSetting) setting;
			Button btn = (Button) uiItems[0];
			btn.setText(buttonSetting.getCaption());
		} else if (setting instanceof TraceSettings) {
			TraceSettings traceSetting = (TraceSettings) setting;
			Label caption = (Label) uiItems[1];
			caption.setText(traceSetting.getCaption());
			caption.getParent().layout();
		}
	}

	/**
	 * The scheduled function list is updated only for settings that take part in auto scheduling
	 * and only while auto update is on; the UI binding moves in every case.
	 */
	public void updateFunctionBinding(String oldFunctionName,
			String newFunctionName, Object setting, boolean autoScheduleFunction) {

		if (autoScheduleFunction
				&& datamodel.getAdvanceSettings().isAutoUpdate()) {
			this.functionManager.updateAutoScheduleFunction(oldFunctionName,
					newFunctionName);
		}

		this.updateFunctionUIMap(setting, oldFunctionName, newFunctionName);
	}

	/**
	 * Order matters: the binding is removed while the old function name is still known, the parent
	 * is read before disposing both labels, and the parent is laid out again before the setting is
	 * removed from the model.
	 */
	public void uninstallIndicator(IndicatorSettings indicatorSetting) {
		String needRemoveFunctionName = indicatorSetting.getFunctionName();

		indicatorSetting.setFunctionName("");

		updateFunctionBinding(needRemoveFunctionName, null, indicatorSetting,
				true);

		Control[] uiItems = this.settingsUIMap.get(indicatorSetting);

		Composite parent = uiItems[0].getParent();

		uiItems[0].dispose();
		uiItems[1].dispose();

		parent.layout();

		this.datamodel.getIndicatorSettings().remove(indicatorSetting);
	}

	/**
	 * Buttons are not in the auto schedule, so false is passed and only the button control is
	 * disposed.
	 */
	public void uninstallButton(ButtonSetting buttonSetting) {
		String needRemoveFunctionName = buttonSetting.getFunctionName();

		buttonSetting.setFunctionName("");

		updateFunctionBinding(needRemoveFunctionName, null, buttonSetting,
				false);

		Control[] uiItems = this.settingsUIMap.get(buttonSetting);

		Composite parent = uiItems[0].getParent();

		uiItems[0].dispose();

		parent.layout();

		this.datamodel.getButtonSettings().remove(buttonSetting);
	}

	public void uninstallTrace(TraceSettings traceSetting) {
		String needRemoveFunctionName = traceSetting.getFunctionName();

		traceSetting.setFunctionName("");

		updateFunctionBinding(needRemoveFunctionName, null, traceSetting, true);

		Control[] uiItems = this.settingsUIMap.get(traceSetting);

		Composite parent = uiItems[0].getParent();

		uiItems[0].dispose();
		uiItems[1].dispose();

		parent.layout();

		this.datamodel.getTraceSettings().remove(traceSetting);
	}

	public RegisterContentProvider getRegisterContentProvider() {
		return registerContentProvider;
	}

	/**
	 * Hands the append to the UI thread so jobs and model code can log; text is dropped once the
	 * log widget is disposed. Each message is preceded by CRLF.
	 */
	@Override
	public void writeLog(final String message) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {

				if (logContentText == null || logContentText.isDisposed()) {
					return;
				}

				logContentText.append("\r\n" + message);
			}
		});
	}

	/**
	 * Same scheduling rule as updateFunctionBinding, but instead of moving the controls to a new
	 * function it blanks them and unbinds them from the old one.
	 */
	public void updateNoFunctionBiding(String oldFunctionName,
			String newFunctionName, Object setting, boolean autoScheduleFunction) {

		if (autoScheduleFunction
				&& datamodel.getAdvanceSettings().isAutoUpdate()) {
			this.functionManager.updateAutoScheduleFunction(oldFunctionName,
					newFunctionName);
		}

		this.updateNoFunctionUI(oldFunctionName, setting);
	}

	/**
	 * update no bind function UI.
	 * 
	 * @param oldFunctionName
	 * @param oldSetting
	 */
	public void updateNoFunctionUI(String oldFunctionName, Object oldSetting) {
		// Delegates to removeNoFunctionFromFunctionUIMap with the old name and setting.
		removeNoFunctionFromFunctionUIMap(oldFunctionName, oldSetting);
	}

	/**
	 * Remove no bind function UI.
	 * 
	 * @param functionName
	 * @param setting
	 */
	private void removeNoFunctionFromFunctionUIMap(String functionName,
			Object setting) {
		// no Bind to function.
		if (functionName == null || functionName.trim().equals(""))
			return;

		// A blank function name means nothing was bound, so no control is cleared. Otherwise the
		// setting's controls are found, shown as empty through ResultProcesser, and removed from
		// the function's list.
		Control[] uiItems = this.settingsUIMap.get(setting);

		uiItems = findUIItem(setting, uiItems);

		// no UI item found
		if (uiItems == null || uiItems.length == 0)
			return;

		List<Control> controlList = Arrays.asList(uiItems);

		ResultProcesser.showFunctionAutoScheduleResult("", controlList);

		// remove the UI items from the functionUIMap
		List<Control> list = functionUIMap.get(functionName);

		if (list == null || list.size() == 0)
			return;

		for (Control uiItem : uiItems) {
			if (list.contains(uiItem))
				list.remove(uiItem);
		}
	}

	/**
	 * Register BitType Change
	 */
	public void registerBitTypeChange() {
		// Switches the content provider to the model's register mode, rebuilds the segment combo
		// from the matching segment list and refreshes the table; it needs a model to be set.
		AdvanceSettings advanceSettings = datamodel.getAdvanceSettings();

		boolean wordRegister = advanceSettings.isWordRegister();

		getRegisterContentProvider().setWordRegister(wordRegister);

		this.updateSegmentData();

		this.registerTableViewer.refresh();
	}

	public DataFactory getDataFactory() {
		return dataFactory;
	}

	public void setDataFactory(DataFactory dataFactory) {
		this.dataFactory = dataFactory;
	}

	public ScheduledExecutorManager getScheduledExecutorManager() {
		return scheduledExecutorManager;
	}

	/**
	 * False while the combo is missing or disposed; otherwise compares the shown text with "all"
	 * regardless of case.
	 */
	@Override
	public boolean isAllSegment() {
		if (segmentCombo == null || segmentCombo.isDisposed())
			return false;

		return segmentCombo.getText().toLowerCase().equals("all");
	}

	@Override
	public DataModel getCurrentModel() {
		return getDataModel();
	}

	/**
	 * Builds grid data with the given style bits and column span.
	 */
	public GridData createGridData(int style, int horizontalSpan) {
		GridData layoutData = new GridData(style);
		layoutData.horizontalSpan = horizontalSpan;

		return layoutData;
	}

	/**
	 * Sets the scroll minimum to the content's preferred size, raised to the viewport size and
	 * capped by the content's bounds and by the screen area less 80 pixels. Example: preferred
	 * 1200x900, viewport 1000x700, bounds 1300x1000, screen 1920x1080 keep 1200x900. Does nothing
	 * once the content is disposed.
	 */
	public void refreshScollBar() {
		if (control == null || control.isDisposed())
			return;

		Point point = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);

		Point containerSize = scrolledComposite.getSize();

		Rectangle client = control.getDisplay().getClientArea();

		point.x = Math.max(point.x, containerSize.x);
		point.x = Math.min(point.x, control.getBounds().width);
		point.x = Math.min(point.x, client.width - 80);
		point.y = Math.max(point.y, containerSize.y);
		point.y = Math.min(point.y, control.getBounds().height);
		point.y = Math.min(point.y, client.height - 80);

		scrolledComposite.setMinSize(point);

		control.redraw();
	}

	@Override
	public void controlMoved(ControlEvent e) {
	}

	/**
	 * Deferred with asyncExec so the sizes read in refreshScollBar are the ones after the resize
	 * has been laid out.
	 */
	@Override
	public void controlResized(ControlEvent e) {
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				refreshScollBar();

			}
		});
	}

	/**
	 * Every read and write path chooses between COMM's USB calls and the I2CDLL calls with this
	 * test.
	 */
	private boolean isUsb() {
		return COMM.INSTANCE.isUsb();
	}

	/**
	 * True when there is no model or the model flags an error; the error case also shows a warning
	 * and logs that execution stopped, so the compile listener skips refreshModel.
	 */
	private boolean checkError(DataModel datamodel) {
		if (datamodel == null) {
			return true;
		}
		if (datamodel.isHaveError()) {
			HiChannelHelper
					.displayWarningMessageDialog("Load configuration failed, app is not created");
			writeLog("Execution is interrupted, please fix c script error then try to it");
			return true;
		}
		return false;
	}

}
