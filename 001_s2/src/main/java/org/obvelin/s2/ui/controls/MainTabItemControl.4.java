package org.obvelin.s2.ui.controls;

import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.log.ILogWorker;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.BaseType;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.BitRegisterSettings;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.Segment;
import org.obvelin.s2.model.WordRegister;
import org.obvelin.s2.model.WordRegisterSettings;
import org.obvelin.s2.ui.dialog.SegmentAddDialog;
import org.obvelin.s2.ui.dialog.SegmentModifyDialog;
import org.obvelin.s2.ui.register.tableView.MyTextCellEditor;
import org.obvelin.s2.ui.register.tableView.RegisterContentProvider;
import org.obvelin.s2.ui.register.tableView.RegisterLabelProvider;
import org.obvelin.s2.util.ControlFactory;
import org.obvelin.s2.util.Util;

public class MainTabItemControl extends Composite implements PropertyChangeListener, ControlListener, ILogWorker,
        ISegmentProvider {
    private Table table;
    private Combo segmentCombo;
    private TableViewer registerTableViewer;
    private DataModel datamodel = null;
    int textWidth = 85;
    private RegisterContentProvider registerContentProvider;
    private Text universalValueText;
    private Combo universalBaseCombo;
    private BaseType lastType = BaseType.HEX;
    private MenuItem updateAllItem;
    protected Button btnChipAddress;
    protected Text chipAddressText;
    protected Button largeFpgaButton;
    protected Text largeFpgaText;
    protected Button btnMiddleFpga;
    protected Text middleFpgaText;
    protected Button btnSmallFpga;
    protected Text smallFpgaText;
    private Label communication;
    protected Label hexPrefixLabel_1;
    protected Label hexPrefixLabel_2;
    protected Label hexPrefixLabel_3;
    private MenuItem updateItem;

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

    public void updateUniversalBaseCombo() {
        for (int i = 0; i < universalBaseCombo.getItemCount(); i++) {
            if (lastType.getName().equals(universalBaseCombo.getItem(i))) {
                universalBaseCombo.select(i);
            }
        }

    }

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
        GridData segmentAddButtonData = new GridData();
        segmentAddButtonData.widthHint = buttonWidh;
        segmentModifyButton.setLayoutData(segmentAddButtonData);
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

    protected void handleDeleteSegment() {
        if (datamodel == null) {
            MessageDialog.openWarning(getShell(), Messages.Warning, Messages.MainTabItemControl_noDataModelFound);
            return;
        }
        Segment se;
        String str = segmentCombo.getItem(segmentCombo.getSelectionIndex());
        if (!str.equalsIgnoreCase("all")) { //$NON-NLS-1$
            boolean isOK = MessageDialog.openConfirm(getShell(), Messages.MessageDialog_Warning,
                    Messages.RegisterGroup_Sure_Deleted);
            if (isOK) {
                int index = segmentCombo.getSelectionIndex();

                se = getRegisterSegments().get(index);
                getRegisterSegments().remove(index);
                List<Segment> segments = datamodel.getSegments();
                for (int i = 0; i < segments.size(); i++) {
                    if (se == segments.get(i))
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

    protected void handleModifySegment() {
        if (datamodel == null) {
            MessageDialog.openWarning(getShell(), Messages.Warning, Messages.MainTabItemControl_noDataModelFound);
            return;
        }
        Segment se;
        if (segmentCombo.getText().toLowerCase().equals("all")) { //$NON-NLS-1$
            MessageDialog.openWarning(getShell(), Messages.MessageDialog_Warning,
                    Messages.RegisterGroup_Cannot_Modify_ALL);
            return;
        }

        String[] str = segmentCombo.getItem(segmentCombo.getSelectionIndex()).split(" "); //$NON-NLS-1$

        String newAddress = str[0].substring(2, str[0].length());
        String newSegment = str[1].substring(1, str[1].length() - 1);
        int addressBytes = datamodel.getGlobalSettings().getAddressBytes();
        SegmentModifyDialog modifyDialog = new SegmentModifyDialog(getShell(), newAddress, newSegment, addressBytes);
        if (modifyDialog.open() == Window.OK) {

            int index = segmentCombo.getSelectionIndex();

            se = getRegisterSegments().get(index);
            List<Segment> segments = datamodel.getSegments();
            Segment temp = null;
            String modifyAddress = modifyDialog.getModifyAddress();
            for (int i = 0; i < segments.size(); i++) {
                if (se == segments.get(i)) {
                    temp = segments.get(i);
                    temp.setBaseAddress(modifyAddress);
                    temp.setName(modifyDialog.getModifySegment());
                }
            }
            se.setBaseAddress(modifyAddress);
            se.setName(modifyDialog.getModifySegment());
            updateRegisterBaseAddress(se, modifyAddress);
            updateSegmentData();
            segmentCombo.select(index);
        }

    }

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
        registerTableViewer.setLabelProvider(new RegisterLabelProvider(this, datamodel));

        registerContentProvider = new RegisterContentProvider();
        registerTableViewer.setContentProvider(registerContentProvider);
        addListener(registerTableViewer);
        registerTableViewer.setColumnProperties(new String[] { Messages.MainTabItemControl_name,
                Messages.MainTabItemControl_offset, Messages.MainTabItemControl_default, Messages.MainTabItemControl_value });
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

    public class ValueCellModifier implements ICellModifier {
        public boolean canModify(Object element, String property) {
            return true;
        }

        public Object getValue(Object element, String property) {
            return element;
        }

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
                if (realValue > maxRange | realValue > maxValue) {
                    maxRange = Math.min(maxValue, maxRange);
                    displayWarningMessageDialog(Messages.MainTabItemControl_valueMustSmall + maxRange);
                    return;
                }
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

    long getMaxRange(BitRegister register) {
        int len = register.getEnd() - register.getStart() + 1;
        return (long) (Math.pow(2, len) - 1);
    }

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

}
