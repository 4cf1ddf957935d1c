package org.obvelin.s2.ui.controls;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.obvelin.s2.advance.DataFactory;
import org.obvelin.s2.ide.ImageFactory;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.log.ILogWorker;
import org.obvelin.s2.model.BaseType;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.I2CSettings;
import org.obvelin.s2.model.TraceSettings;
import org.obvelin.s2.privilege.PrivilegeManager;
import org.obvelin.s2.runtime.FunctionManager;
import org.obvelin.s2.runtime.ScheduledExecutorManager;
import org.obvelin.s2.ui.dialog.FunctionSetDialog;
import org.obvelin.s2.ui.dialog.TraceSetDialog;
import org.obvelin.s2.ui.register.tableView.RegisterContentProvider;
import org.obvelin.s2.util.StringUtil;

public class MainTabItemControl extends Composite implements PropertyChangeListener, ControlListener, ILogWorker,
        ISegmentProvider {

    private static final String WORD_REGISTER = "WordRegister";
    private static final String BIT_REGISTER = "BitRegister";
    private DataFactory dataFactory;
    final Pattern HEXPattern = Pattern.compile("[0-9a-fA-F]{0,8}");

    public static final String MONITOR_ITEM_KEY = "monitor-item-key";

    private List<Button> buttons = new ArrayList<Button>();
    private Label[][] indicatorLabels = new Label[0][2];
    private Label[][] traceLabels = new Label[0][2];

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
    private Label communication;
    private DataModel datamodel = null;
    private FunctionManager functionManager = null;
    int textWidth = 85;
    private Map<String, List<Control>> functionUIMap = new HashMap<String, List<Control>>();
    private Map<Object, Control[]> settingsUIMap = new HashMap<Object, Control[]>();
    private Map<String, Control> monitorKeyUIMap = new HashMap<String, Control>();

    private Label msLabel;
    private Label cnValueLabel;
    private ProgressBar progressBar;
    private ProgressBar progressBar_1;
    private Label ppmLabel;
    private Label signalQualityLabel;
    private Label errorRateValueLabel;

    private RegisterContentProvider registerContentProvider;
    private MenuItem addItem;
    private MenuItem modifyItem;
    private MenuItem deleteItem;
    private Combo universalBaseCombo;
    private BaseType lastType = BaseType.HEX;
    private ScheduledExecutorManager scheduledExecutorManager;
    private MenuItem updateAllItem;
    private Button universalReadButton;
    protected Text chipAddressText;
    protected Text largeFpgaText;
    protected Text middleFpgaText;
    protected Text smallFpgaText;
    private I2CSettings i2cSettings;
    protected Button btnChipAddress;
    protected Button largeFpgaButton;
    protected Button btnMiddleFpga;
    protected Button btnSmallFpga;
    protected Label hexPrefixLabel_1;
    protected Label hexPrefixLabel_2;
    protected Label hexPrefixLabel_3;
    private MenuItem updateItem;
    private String writeValue;
    public static String SPIT = "/";
    public static String SPIT_2 = ":";
    VerifyListener verifyListener = new VerifyListener() {

        public void verifyText(VerifyEvent e) {
            Widget w = e.widget;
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

    static Logger logger = Logger.getLogger(MainTabItemControl.class);

    public MainTabItemControl(Composite parent, int style) {
        super(parent, style);
        this.setLayout(new GridLayout(1, false));
        this.createContents(this);
    }

    private void createContents(final Composite parent) {
        scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        scrolledComposite.setLayoutData(layoutData);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setMinHeight(50);
        scrolledComposite.setAlwaysShowScrollBars(true);
        final ScrollBar verticalBar = scrolledComposite.getVerticalBar();
        verticalBar.setIncrement(10);
        control = new Composite(scrolledComposite, SWT.NONE);
        parent.addControlListener(this);
        control.setLayout(new GridLayout());
        control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        scrolledComposite.setContent(control);
        SashForm mainSash = new SashForm(control, SWT.VERTICAL);
        mainSash.setLayoutData(new GridData(1808));

        SashForm topHorizantalSash = new SashForm(mainSash, SWT.HORIZONTAL);
        topHorizantalSash.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        indicatorGroup = createIndicatorGroup(topHorizantalSash);
        GridData indicatorlayoutData = new GridData(1040);
        indicatorlayoutData.widthHint = 180;
        indicatorGroup.setLayoutData(indicatorlayoutData);

        createButtonGroup(topHorizantalSash);

        Group registerGroup = createRegisterGroup(topHorizantalSash);
        GridData data = new GridData(1040);
        data.horizontalSpan = 2;
        data.minimumHeight = 300;
        data.widthHint = 515;
        registerGroup.setLayoutData(data);
        topHorizantalSash.setWeights(new int[] { 2, 5, 5 });

        SashForm middleHorizantalSH = new SashForm(mainSash, SWT.HORIZONTAL);
        middleHorizantalSH.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        SashForm middleLeftVerticalSH = new SashForm(middleHorizantalSH, SWT.VERTICAL);
        middleLeftVerticalSH.setLayoutData(new GridData(1040));
        SashForm middleTopHorizantalSH = new SashForm(middleLeftVerticalSH, SWT.HORIZONTAL);
        middleTopHorizantalSH.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Group i2cGroup = createI2CSetGroup(middleTopHorizantalSH);
        GridData i2cgroupLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        i2cGroup.setLayoutData(i2cgroupLayoutData);
        traceGroup = createTraceGroup(middleTopHorizantalSH);
        GridData layoutData2 = new GridData(1808);
        layoutData2.grabExcessHorizontalSpace = false;
        layoutData2.grabExcessVerticalSpace = false;
        traceGroup.setLayoutData(layoutData2);

        Group universalGroup = createUniversalReadWrite(middleTopHorizantalSH);
        data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.horizontalSpan = 2;
        universalGroup.setLayoutData(data);
        middleTopHorizantalSH.setWeights(new int[] { 5, 5, 7 });

        monitorGroup = createMonitorGroup(middleLeftVerticalSH);
        middleLeftVerticalSH.setWeights(new int[] { 5, 5 });

        Group logGroup = createLogGroup(middleHorizantalSH);
        data = new GridData(1808);
        data.verticalSpan = 2;
        logGroup.setLayoutData(data);
        middleHorizantalSH.setWeights(new int[] { 6, 4 });
        if (monitorGroup != null) {

            GridData gridData = createGridData(1808, 4);
            gridData.grabExcessHorizontalSpace = false;
            monitorGroup.setLayoutData(gridData);
        }
        mainSash.setWeights(new int[] { 4, 5 });
    }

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
        if (PrivilegeManager.isDeveloper()) {
            updateLog();
        }
        layout();
    }

    private void updateUniversalArea() {
        int registerBytes = datamodel.getGlobalSettings().getRegisterBytes();
        int bitWidth = DataLoadHelper.getBitWidth(registerBytes);
        GridData layoutData = (GridData) universalValueText.getLayoutData();
        GC gc = null;
        try {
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

    private void updateLog() {
        if (datamodel == null) {
            return;
        }
        String[] cscripts = datamodel.getGlobalSettings().getCscripts();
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

    protected void updateI2cSet() {
        if (datamodel == null) {
            return;
        }

        i2cSettings = datamodel.getI2cSettings();
        if (i2cSettings == null) {
            return;
        }
        communication.setImage(ImageFactory.getImage(ImageFactory.OFFLINE));
        communication.setData(i2cSettings);
        addToFunctionUIMap(i2cSettings.getCommunicationFunction(), communication);
        settingsUIMap.put(i2cSettings, new Control[] { communication });
        communication.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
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

        chipAddressText.setText(StringUtil.convertNull(Integer.toHexString((i2cSettings.getChipaddress())))
                .toUpperCase());
        largeFpgaText.setText(StringUtil.convertNull(Integer.toHexString((i2cSettings.getLargeFPGA()))).toUpperCase());
        middleFpgaText
                .setText(StringUtil.convertNull(Integer.toHexString((i2cSettings.getMiddleFGPA()))).toUpperCase());
        smallFpgaText.setText(StringUtil.convertNull(Integer.toHexString((i2cSettings.getSmallFGPA()))).toUpperCase());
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
        chipAddressText.addVerifyListener(verifyListener);
        largeFpgaText.addVerifyListener(verifyListener);
        middleFpgaText.addVerifyListener(verifyListener);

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

    protected void handleBtnSmallFpag() {
        if (btnSmallFpga.getSelection()) {
            i2cSettings.setSelectionItem("Small FPGA");
            String text = smallFpgaText.getText();
            if (text == null || text.isEmpty()) {
                return;
            }
            int parseInt = Integer.parseInt(text, 16);
            datamodel.setDevAddress(parseInt);
        }

    }

    protected void handleBtnMiddleFpga() {
        if (btnMiddleFpga.getSelection()) {
            i2cSettings.setSelectionItem("Middle FPGA");
            String text = middleFpgaText.getText();
            if (text == null || text.isEmpty()) {
                return;
            }
            int parseInt = Integer.parseInt(text, 16);
            datamodel.setDevAddress(parseInt);
        }

    }

    protected void handleBtnLargeFpga() {
        if (largeFpgaButton.getSelection()) {
            i2cSettings.setSelectionItem("Large FPGA");
            String text = largeFpgaText.getText();
            if (text == null || text.isEmpty()) {
                return;
            }
            int parseInt = Integer.parseInt(text, 16);
            datamodel.setDevAddress(parseInt);
        }

    }

    protected void handleBtnChipAddress() {
        if (btnChipAddress.getSelection()) {
            i2cSettings.setSelectionItem("Chip Address");
            String text = chipAddressText.getText();
            if (text == null || text.isEmpty()) {
                return;
            }
            int parseInt = Integer.parseInt(text, 16);
            datamodel.setDevAddress(parseInt);
        }
    }

    protected void modifySmallFpagText() {
        String text = smallFpgaText.getText();
        if (text != null && !text.isEmpty()) {
            int parseInt = Integer.parseInt(text, 16);
            i2cSettings.setSmallFGPA(parseInt);
            if (btnSmallFpga.getSelection()) {
                datamodel.setDevAddress(parseInt);
            }

        }
    }

    protected void modifyMiddleFpgaText() {
        String text = middleFpgaText.getText();
        if (text != null && !text.isEmpty()) {
            int parseInt = Integer.parseInt(text, 16);
            i2cSettings.setMiddleFGPA(parseInt);
            if (btnMiddleFpga.getSelection()) {
                datamodel.setDevAddress(parseInt);
            }

        }

    }

    protected void modifyLargeFpagText() {
        String text = largeFpgaText.getText();
        if (text != null && !text.isEmpty()) {
            int parseInt = Integer.parseInt(text, 16);
            i2cSettings.setLargeFPGA(parseInt);
            if (largeFpgaButton.getSelection()) {
                datamodel.setDevAddress(parseInt);
            }

        }

    }

    protected void modifyChipAddressText() {
        String text = chipAddressText.getText();
        if (text != null && !text.isEmpty()) {
            int parseInt = Integer.parseInt(text, 16);
            i2cSettings.setChipaddress(parseInt);
            if (btnChipAddress.getSelection()) {
                datamodel.setDevAddress(parseInt);
            }

        }
    }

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
        for (Control child : this.getChildren()) {
            child.dispose();
        }
    }

    private void updateTraces() {
        if (datamodel == null) {
            return;
        }
        final List<TraceSettings> traceSettings = datamodel.getTraceSettings();
        traceLabels = new Label[traceSettings.size()][2];
        for (int i = 0; i < traceSettings.size(); i++) {
            final TraceSettings traceSetting = traceSettings.get(i);
            traceLabels[i][0] = new Label(traceGroup, SWT.NONE);
            traceLabels[i][1] = new Label(traceGroup, SWT.BORDER);
            traceLabels[i][0].setLayoutData(new GridData(1, 16777216, false, false, 1, 1));
            traceLabels[i][0].setText(traceSetting.getCaption());
            traceLabels[i][1].setData(traceSetting);
            addToFunctionUIMap(traceSetting.getFunctionName(), traceLabels[i][1]);
            settingsUIMap.put(traceSetting, new Control[] { traceLabels[i][1], traceLabels[i][0] });
            GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            layoutData.widthHint = 120;
            traceLabels[i][1].setLayoutData(layoutData);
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

    private void updateRegisters() {

        registerBitTypeChange();
    }

}
