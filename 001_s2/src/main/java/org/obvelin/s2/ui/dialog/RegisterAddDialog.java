/*
 * Collects a new register's name, hex offset, high-to-low bit range, radix and default value for a
 * given segment, whose name and base address are shown read-only. Each text field has a Verify
 * listener that builds the text as it would be after the edit and rejects it unless it matches
 * that field's pattern; the default field's pattern follows the chosen radix. Once the button bar
 * exists, init hooks every field to vaild, which enables OK only when all values are present and
 * the bit range is consistent. Pressing OK parses the fields into plain fields that the getters
 * return.
 */
package org.obvelin.s2.ui.dialog;

import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.Segment;

public class RegisterAddDialog extends Dialog {
	/**
	 * Names allow letters, digits and underscore, up to 20 characters; offsets up to 8 hex digits;
	 * bit positions up to 2 decimal digits.
	 */
	final Pattern namePattern = Pattern.compile("[0-9a-z_A-Z]{0,20}");
	final Pattern offsetPattern = Pattern.compile("[0-9a-fA-F]{0,8}");
	final Pattern startPattern = Pattern.compile("[0-9]{0,2}");
	/**
	 * Default-value patterns per radix, picked by the combo index, which follows the order of
	 * DATABASE: up to 10 decimal, 8 hex or 32 binary digits.
	 */
	final Pattern DECPattern = Pattern.compile("[0-9]{0,10}");
	final Pattern HEXPattern = Pattern.compile("[0-9a-fA-F]{0,8}");
	final Pattern BINPattern = Pattern.compile("[0-1]{0,32}");
	private String[] DATABASE = { "Dec", "Hex", "Bin" };

	private Segment segment;

	public Combo dataBaseCombo;
	public Text regNameText;
	public Text offsetText;
	public Text startText;
	public Text endText;
	public Text defaultText;

	// register's name
	String regName;
	/**
	 * Radix label as shown in the combo ("Dec", "Hex" or "Bin"), stored on OK only when a radix is
	 * chosen.
	 */
	String radix;

	// register's offset
	int offset;

	/**
	 * Bit positions from the range fields: startRange is the high bit and endRange the low bit, as
	 * the "H==>L" label between them shows.
	 */
	int startRange;
	int endRange;

	// register's default
	int defoult;

	/**
	 * When set, the low bit is fixed at 0 and the high bit must be the top bit of a register of
	 * registerByte bytes.
	 */
	boolean isWord;
	
	//one register occupied registerByte(bytes)
	int registerByte;
	
	/**
	 * Shared by all five text fields, so any edit rechecks the whole form.
	 */
	ModifyListener modifyListener = new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			vaild();
		}
	};

	public RegisterAddDialog(Shell parentShell, Segment segment,boolean word,int registerByte) {
		super(parentShell);
		this.segment = segment;
		this.isWord=word;
		this.registerByte=registerByte;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		
		Composite content = new Composite(area, SWT.NONE);
		content.setLayout(new GridLayout(1, false));
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite segmentControl = createSegmentControl(content);
		segmentControl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite registerControl = createRegisterControl(content);
		registerControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		return area;
	}

	private Composite createRegisterControl(final Composite parent) {
		Group content = new Group(parent, SWT.NONE);
		content.setText(Messages.RegisterGroup_RegisterAddDialog_config);
		content.setLayout(new GridLayout(2, true));
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite nameCom = new Composite(content, SWT.NONE);
		nameCom.setLayout(new GridLayout(3, true));
		nameCom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label regNameLable = new Label(nameCom, SWT.None);
		regNameLable.setText(Messages.RegisterGroup_RegisterAddDialog_RegName
				+ ":");
		regNameLable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true, 1, 1));

		regNameText = new Text(nameCom, SWT.BORDER);
		regNameText.setFocus();
		regNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true, 2, 1));		
		regNameText.addListener(SWT.Verify, new Listener() {
			public void handleEvent(Event event) {
				StringBuilder sb = new StringBuilder(regNameText.getText());
				// Applies the pending edit to a copy of the current text by removing the replaced
				// range start..end and inserting the new text, giving the value the field would
				// hold.
				sb.delete(event.start, event.end);
				sb.insert(event.start, event.text);
				String value = sb.toString();
				// An empty result is accepted because doit keeps its default, so the field can
				// always be cleared.
				if (value.length() == 0) {
					return;
				}

				event.doit = namePattern.matcher(value).matches();
			}
		});

		Composite offsetCom = new Composite(content, SWT.NONE);
		offsetCom.setLayout(new GridLayout(3, true));
		offsetCom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label offsetLable = new Label(offsetCom, SWT.None);
		offsetLable.setText(Messages.RegisterGroup_RegisterAddDialog_Offset
				+ ":" + "0x");
		offsetLable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true, 1, 1));

		offsetText = new Text(offsetCom, SWT.BORDER);
		offsetText.addListener(SWT.Verify, new Listener() {

			@Override
			public void handleEvent(Event event) {
				StringBuilder sb = new StringBuilder(offsetText.getText());
				sb.delete(event.start, event.end);
				sb.insert(event.start, event.text);
				String value = sb.toString();
				if (value.length() == 0) {
					return;
				}

				event.doit = offsetPattern.matcher(value).matches();
			}
		});
		offsetText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true, 2, 1));
		
		Composite bitRangeCom = new Composite(content, SWT.NONE);
		bitRangeCom.setLayout(new GridLayout(4, false));
		bitRangeCom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label bitRangeLable = new Label(bitRangeCom, SWT.None);
		bitRangeLable
				.setText(Messages.RegisterGroup_RegisterAddDialog_Bit_Range
						+ ":");

		startText = new Text(bitRangeCom, SWT.BORDER);
		GridData ldata = new GridData(SWT.FILL, SWT.CENTER, true, false);
		ldata.widthHint = 50;
		startText.setLayoutData(ldata);
		startText.addListener(SWT.Verify, new Listener() {
			public void handleEvent(Event event) {
				StringBuilder sb = new StringBuilder(startText.getText());
				sb.delete(event.start, event.end);
				sb.insert(event.start, event.text);
				String value = sb.toString();
				if (value.length() == 0) {
					return;
				}

				event.doit = startPattern.matcher(value).matches();
			}
		});

		Label symbolLable = new Label(bitRangeCom, SWT.None);
		symbolLable.setText("H==>L");

		endText = new Text(bitRangeCom, SWT.BORDER);
		GridData ldata2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		ldata2.widthHint = 50;
		endText.setLayoutData(ldata2);
		endText.addListener(SWT.Verify, new Listener() {
			public void handleEvent(Event event) {
				StringBuilder sb = new StringBuilder(endText.getText());
				sb.delete(event.start, event.end);
				sb.insert(event.start, event.text);
				String value = sb.toString();
				if (value.length() == 0) {
					return;
				}

				// The low bit uses the same two-digit pattern as the high bit.
				event.doit = startPattern.matcher(value).matches();
			}
		});

		Composite dataBaseCom = new Composite(content, SWT.NONE);
		dataBaseCom.setLayout(new GridLayout(3, true));
		dataBaseCom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label dataBaseLable = new Label(dataBaseCom, SWT.None);
		dataBaseLable.setText(Messages.RegisterGroup_RegisterAddDialog_DataBase
				+ ":");
		dataBaseLable.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true,
				true, 1, 1));

		dataBaseCombo = new Combo(dataBaseCom, SWT.BORDER | SWT.READ_ONLY);
		dataBaseCombo.setItems(DATABASE);
		dataBaseCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true, 2, 1));
		
		dataBaseCombo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Clears the default when the radix changes, since digits entered for one radix
				// may not fit another's pattern; once init has run, this also fires vaild through
				// the modify listener.
				defaultText.setText("");	
				
			}
		});

		Composite defoultCom = new Composite(content, SWT.NONE);
		defoultCom.setLayout(new GridLayout(3, true));
		defoultCom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label defoultLable = new Label(defoultCom, SWT.None);
		defoultLable.setText(Messages.RegisterGroup_RegisterAddDialog_Default
				+ ":");
		defoultLable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true, 1, 1));

		defaultText = new Text(defoultCom, SWT.BORDER);
		defaultText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true, 2, 1));
		defaultText.addListener(SWT.Verify, new Listener() {
			public void handleEvent(Event event) {
				StringBuilder sb = new StringBuilder(defaultText.getText());
				sb.delete(event.start, event.end);
				sb.insert(event.start, event.text);
				String value = sb.toString();
				if (value.length() == 0) {
					return;
				}
				// With no radix selected the index is -1, none of the branches run and the edit is
				// accepted.
				if(dataBaseCombo.getSelectionIndex() == 0){
					event.doit = DECPattern.matcher(value).matches();
				}else if(dataBaseCombo.getSelectionIndex() == 1){
					event.doit = HEXPattern.matcher(value).matches();
				}else if (dataBaseCombo.getSelectionIndex() == 2){
					event.doit = BINPattern.matcher(value).matches();
				}
			}
		});

		return content;
	}

	private void init() {
		// OK starts disabled; the modify listeners registered next turn it back on through vaild.
		getButton(Dialog.OK).setEnabled(false);

		regNameText.addModifyListener(modifyListener);
		defaultText.addModifyListener(modifyListener);
		offsetText.addModifyListener(modifyListener);
		startText.addModifyListener(modifyListener);
		endText.addModifyListener(modifyListener);
		dataBaseCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				vaild();
			}
		});
		// In word mode the low bit is forced to 0 and locked; setting it fires vaild because the
		// listener is already attached.
		if(isWord){
			endText.setText("0");
			endText.setEnabled(false);
		}

	}

	private Composite createSegmentControl(final Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayout(new GridLayout(2, false));
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite segmentNameCom = new Composite(content, SWT.NONE);
		segmentNameCom.setLayout(new GridLayout(2, false));
		segmentNameCom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));

		Label segmentNameLabel = new Label(segmentNameCom, SWT.None);
		segmentNameLabel
				.setText(Messages.RegisterGroup_RegisterAddDialog_SegName + ":");
		segmentNameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, true, 1, 1));

		Text segmentNameText = new Text(segmentNameCom, SWT.BORDER);
		segmentNameText.setText(segment.getName());
		segmentNameText.setEditable(false);
		segmentNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true, 1, 1));

		Composite segmentAddressCom = new Composite(content, SWT.NONE);
		segmentAddressCom.setLayout(new GridLayout(2, false));
		segmentAddressCom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));

		Label segmentAddressLabel = new Label(segmentAddressCom, SWT.None);
		segmentAddressLabel
				.setText(Messages.RegisterGroup_RegisterAddDialog_SegAddress
						+ ":");
		segmentAddressLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, true, 1, 1));

		Text segmentAddressText = new Text(segmentAddressCom, SWT.BORDER);
		segmentAddressText.setText(segment.getBaseAddress());
		segmentAddressText.setEditable(false);
		segmentAddressText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, true, 1, 1));

		return content;
	}
	
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		getShell().pack();
		Point size = getShell().getSize();
		// Width is fixed at 1.6 times the packed height, e.g. a 300-pixel-high shell becomes 480
		// pixels wide.
		size.x = (int) (size.y * 16d / 10d);
		getShell().setSize(size.x, size.y);
	}
	
	public static void main(String[] args) {
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// the default may use all 32 bits, so parse as long
			if(dataBaseCombo.getSelectionIndex() == 0 ){
				setDefoult((int) Long.parseLong(defaultText.getText()));
			}else if (dataBaseCombo.getSelectionIndex() == 1){
				// The cast keeps the low 32 bits, e.g. hex FFFFFFFF parses to 4294967295 and is
				// stored as -1.
				setDefoult((int) Long.parseLong(defaultText.getText(), 16));
			}else if (dataBaseCombo.getSelectionIndex() == 2){
				setDefoult((int) Long.parseLong(defaultText.getText(), 2));
			}
			if(!dataBaseCombo.getText().isEmpty()){
				setRadix(dataBaseCombo.getText());
			}
			
			// These parses rely on vaild having enabled OK only with every field filled; two-digit
			// bit positions always fit an int.
			startRange = Integer.parseInt(startText.getText());
			endRange = Integer.parseInt(endText.getText());
			regName = regNameText.getText();
			// Up to eight hex digits, cast like the default, e.g. "80000000" parses to 2147483648
			// and is stored as -2147483648.
			offset = (int) Long.parseLong(offsetText.getText(), 16);

		}
		// For OK and Cancel the base class then closes the dialog through okPressed or
		// cancelPressed.
		super.buttonPressed(buttonId);
	}

	protected void vaild() {
		
		// The checks below stop at the first empty name, offset, default, radix or bit field and
		// mark the form invalid.
		boolean valid = true;
        if (regNameText.getText() == null
                || regNameText.getText().isEmpty()) {
            valid = false;
        } else if (offsetText.getText() == null
                || offsetText.getText().isEmpty()) {
            valid = false;
        }else if(defaultText.getText() == null
        		|| defaultText.getText().isEmpty()){
        	 valid = false;
        }	
        else if(dataBaseCombo.getText().isEmpty()){
        	valid = false;
        }else if(defaultText.getText().isEmpty()||regNameText.getText().isEmpty()||offsetText.getText().isEmpty()){
        	valid = false;
        }else  if(startText.getText().isEmpty() || endText.getText().isEmpty()){
        	valid = false;
        }    
       
    
		// Runs even when an earlier check failed; a low bit above the high bit, e.g. high 7 and
		// low 8, is rejected.
		if(!startText.getText().isEmpty() && !endText.getText().isEmpty()){
			int maxValue = Integer.parseInt(startText.getText());
			int minValue = Integer.parseInt(endText.getText());
			if(minValue>maxValue){
				 valid = false;
			}
		}
		
		// A word register's high bit must equal 8*registerByte-1, e.g. 15 for a 2-byte register;
		// an empty high bit counts as 0 and always fails this test.
		if(isWord){
			int endValue=0;
			if(!startText.getText().trim().isEmpty()){
				endValue=Integer.parseInt(startText.getText().trim());
			}
			if((endValue+1)!=8*registerByte){
				valid = false;
			}
		}
       
        getButton(IDialogConstants.OK_ID).setEnabled(valid);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite createButtonBar = (Composite) super.createButtonBar(parent);
		createButtonBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER
				| GridData.VERTICAL_ALIGN_CENTER));
		// Called here because the OK button only exists once the base button bar has been created,
		// while the text fields were already built by createDialogArea.
		init();
		return createButtonBar;
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Neither button is made the shell's default button.
		createButton(parent, OK, Messages.MessageDialog_OK, false);
		createButton(parent, CANCEL, Messages.MessageDialog_Cancel, false);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(getTitle());
	}

	protected String getTitle() {
		return Messages.RegisterGroup_RegisterAddDialog_New_Register;
	}

	/**
	 * These values are only filled in when OK is pressed; before that they hold the field
	 * defaults, null or 0.
	 */
	public String getRegName() {
		return regName;
	}

	public void setRegName(String regName) {
		this.regName = regName;
	}

	public int getStartRange() {
		return startRange;
	}

	public void setStartRange(int startRange) {
		this.startRange = startRange;
	}

	public int getEndRange() {
		return endRange;
	}

	public void setEndRange(int endRange) {
		this.endRange = endRange;
	}

	public int getDefoult() {
		return defoult;
	}

	public void setDefoult(int defoult) {
		this.defoult = defoult;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
	public String getRadix() {
		return radix;
	}

	public void setRadix(String radix) {
		this.radix = radix;
	}
}
