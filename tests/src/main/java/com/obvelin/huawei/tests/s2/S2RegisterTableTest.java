/*
 * Drives the Main tab control of the S2 view against chip registers that each test seeds with
 * chip(dev, reg, value) and reads back with chip(dev, reg). Every test first loads a config
 * through S2Fixture.load for its own device address. It then invokes the control's handlers by
 * method name with S2Fixture.call and reads the control's widgets by field name with
 * TestSupport.get. Reads and writes run as background jobs, so results are awaited with until and
 * a timeout in milliseconds. Widget access is wrapped in UIThread.call. The helpers at the end
 * format table rows, read the segment combo and fill the Universal group.
 */
package com.obvelin.huawei.tests.s2;

import static com.obvelin.huawei.tests.TestSupport.get;
import static com.obvelin.huawei.tests.TestSupport.until;
import static com.obvelin.huawei.tests.s2.S2Fixture.chip;
import static com.obvelin.huawei.tests.s2.S2Fixture.command;
import static com.obvelin.huawei.tests.s2.S2Fixture.edit;
import static com.obvelin.huawei.tests.s2.S2Fixture.load;
import static com.obvelin.huawei.tests.s2.S2Fixture.register;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.Segment;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.ui.dialog.RegisterAddDialog;

import com.obvelin.huawei.tests.TestSupport;
import com.obvelin.huawei.tests.UIThread;

/**
 * The register jobs of the S2 view over the DUT network, against the chip stand-in: Load Config then Update All, a
 * value edited in the table, Universal read/write (a value that is no number, an address typed over), the I2C Set
 * group, segments and registers added/modified/deleted, register values saved to a file and written from it to the
 * chip, the Bit and Word views, a 32-bit default in the Add register dialog.
 * Each test uses its own device address and writes the registers before it reads them.
 */
public class S2RegisterTableTest {

	@Test
	public void loadedConfigTableIsFilledFromChipByUpdateAll() throws Exception {
		// 0x7A is 0111 1010. The expected row shows its upper four bits as GAIN=7 and its lower
		// four bits, in binary, as MODE=1010.
		chip(0x51, 0x00, 0x7A);
		chip(0x51, 0x01, 77);
		final MainTabItemControl control = load(0x51);
		S2Fixture.call(control, "handleUpdateAllRegisterItem");
		// Waits until the job has stored FREQ's value in the model before the table text is
		// compared.
		until("registers read", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "77".equals(register(control, "FREQ").getValue());
			}
		}, 10000);
		assertEquals("[GAIN=7, MODE=1010, FREQ=77]", tableValues(control));
	}

	@Test
	public void editedValueIsWrittenToChipAndReadBack() throws Exception {
		chip(0x52, 0x00, 0xA5);
		final MainTabItemControl control = load(0x52);
		final BitRegister mode = register(control, "MODE");
		mode.setValue("5");
		// 0xA5 is 1010 0101. Writing MODE 0110 into bits 3..0 gives 1010 0110, which is 0xA6.
		edit(control, mode, "0110");
		assertEquals(0xA6, chip(0x52, 0x00), "bits 3..0 written, bits 7..4 kept");

		// Clearing the value first means the wait below only succeeds if Update actually read the
		// register again. 0110 reads back as 6.
		mode.setValue("");
		S2Fixture.call(control, "handleUpdateRegisterItem"); // Update, with MODE still selected
		until("MODE read back", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "6".equals(mode.getValue());
			}
		}, 10000);
	}

	@Test
	public void universalWritesAndReadsByAddressAndRefusesNonNumber() throws Exception {
		final MainTabItemControl control = load(0x53);
		universal(control, "21", "c3");
		S2Fixture.call(control, "handleUniversalWriteValue");
		until("0x21 written", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return chip(0x53, 0x21) == 0xC3;
			}
		}, 10000);

		chip(0x53, 0x22, 0x05);
		universal(control, "22", "");
		S2Fixture.call(control, "handleUniversalReadValue");
		until("0x22 read", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The byte 0x05 is expected back as the two hex digits "05".
				return "05".equals(((Text) get(control, "universalValueText")).getText());
			}
		}, 10000);

		// the harmless mistake: a value that is no hex number is not written, the log says so
		universal(control, "21", "zz");
		S2Fixture.call(control, "handleUniversalWriteValue");
		until("the log's warning", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((Text) get(control, "logContentText")).getText()
						.contains(Messages.MainTabItemControl_invalidValue);
			}
		}, 10000);
		// The rejected "zz" must leave 0xC3, written earlier, in register 0x21.
		assertEquals(0xC3, chip(0x53, 0x21));

		// typing over the selected address: GTK first deletes the selection, which leaves the field empty
		final Event delete = new Event();
		delete.doit = true;
		delete.text = "";
		delete.end = 2;
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				((Text) get(control, "universalAddressText")).notifyListeners(SWT.Verify, delete);
				return null;
			}
		});
		assertTrue(delete.doit, "the empty address accepted while typing");
	}

	@Test
	public void i2cSetGroupChoosesChipOrFpgaAddressAsDevice() throws Exception {
		final MainTabItemControl control = load(0x54);
		final DataModel model = control.getDataModel();
		assertEquals(0x54, model.getDevAddress(), "Chip Address is selected in the config");
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				((Button) get(control, "btnChipAddress")).setSelection(false);
				((Button) get(control, "largeFpgaButton")).setSelection(true);
				return null;
			}
		});
		// Button.setSelection fires no Selection event in SWT, so the radio button's listener is
		// invoked by name.
		S2Fixture.call(control, "handleBtnLargeFpga"); // the Large FPGA radio button's listener
		// 0x55 is the Large FPGA address the loaded config gives, so the edit below lands on
		// device 0x55 rather than 0x54.
		assertEquals(0x55, model.getDevAddress());
		BitRegister freq = register(control, "FREQ");
		freq.setValue("0");
		edit(control, freq, "99");
		assertEquals(99, chip(0x55, 0x01));

		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				((Text) get(control, "largeFpgaText")).setText("5C");
				return null;
			}
		});
		// Typing a new Large FPGA address moves both the device address and the stored setting,
		// with the selection left on Large FPGA.
		assertEquals(0x5C, model.getDevAddress());
		assertEquals(0x5C, model.getI2cSettings().getLargeFPGA());
		assertEquals("Large FPGA", model.getI2cSettings().getSelectionItem());
	}

	@Test
	public void segmentsAndRegistersAreAddedModifiedAndDeleted() throws Exception {
		final MainTabItemControl control = load(0x56);
		final DataModel model = control.getDataModel();
		final Segment segment = new Segment("60", "Extra");
		final BitRegister xr = new BitRegister();
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				// Add segment, after its dialog (handleAddSegment)
				control.getRegisterSegments().add(0, segment);
				// Like handleAddSegment without its dialog: the segment goes first in the
				// control's list and at the end of the model's, then updateSegmentData refreshes
				// the segment combo.
				model.getSegments().add(segment);
				S2Fixture.call(control, "updateSegmentData");
				// Add register, after its dialog (handleAddRegisterItem): offset 3, bits 7..0, hex, default 2a
				xr.setBaseAddress(Integer.parseInt(segment.getBaseAddress(), 16));
				xr.setName("XR");
				xr.setOffset(3);
				xr.setStart(0);
				xr.setEnd(7);
				xr.setDefaultValue(0x2a);
				xr.setRadix("h");
				segment.getBitRegisters().add(xr);
				((TableViewer) get(control, "registerTableViewer")).refresh();
				return null;
			}
		});
		assertEquals("0x60 [Extra]", comboText(control));
		xr.setValue("0");
		edit(control, xr, "3c");
		// The absolute address is segment base plus offset: the hex string "60" parsed as 0x60,
		// plus 3, gives 0x63.
		assertEquals(0x3C, chip(0x56, 0x63));

		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				// Modify segment, after its dialog (handleModifySegment): base 70, name ExtraX
				segment.setBaseAddress("70");
				segment.setName("ExtraX");
				// XR carries its own base address (set when it was added), so this call moves that
				// as well. The next write is then expected at 0x70 + 4 = 0x74.
				control.updateRegisterBaseAddress(segment, "70");
				S2Fixture.call(control, "updateSegmentData");
				// Modify register, after its dialog (handleModifyRegisterItem): offset 4
				xr.setOffset(4);
				return null;
			}
		});
		assertEquals("0x70 [ExtraX]", comboText(control));
		edit(control, xr, "4d");
		assertEquals(0x4D, chip(0x56, 0x74));

		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				((TableViewer) get(control, "registerTableViewer")).setSelection(new StructuredSelection(xr));
				// The delete handler acts on the table selection made just above.
				S2Fixture.call(control, "handleDeleteRegisterItem");
				assertTrue(segment.getBitRegisters().isEmpty());
				// Delete segment, after its confirmation (handleDeleteSegment)
				control.getRegisterSegments().remove(segment);
				model.getSegments().remove(segment);
				S2Fixture.call(control, "updateSegmentData");
				// With Extra removed, the combo holds the config's two segments and the ALL entry.
				assertEquals("[0x00 [Tuner], 0x40 [Demod], ALL]",
						Arrays.toString(((Combo) get(control, "segmentCombo")).getItems()));
				return null;
			}
		});
	}

	@Test
	public void registerValuesAreSavedToFileAndWrittenFromIt() throws Exception {
		chip(0x57, 0x42, 0x99);
		final MainTabItemControl control = load(0x57);
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				Combo combo = get(control, "segmentCombo");
				// The Selection event lets the control's listener switch the table to Demod before
				// Update All runs.
				combo.select(1); // 0x40 [Demod]
				combo.notifyListeners(SWT.Selection, new Event());
				return null;
			}
		});
		S2Fixture.call(control, "handleUpdateAllRegisterItem");
		until("CTRL read", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// 0x99, seeded at 0x42, shows as decimal 153.
				return "153".equals(register(control, "CTRL").getValue());
			}
		}, 10000);

		File file = File.createTempFile("s2regs", ".txt");
		// The handler gets the path directly instead of through a file dialog, and the test
		// expects TRUE back.
		assertEquals(Boolean.TRUE, S2Fixture.call(control, "handleSaveRegisterItem", file.getPath()));
		String text = new String(Files.readAllBytes(file.toPath()));
		assertTrue(text.contains("Segment=Demod     [40]") && text.contains(" 153 "), text);

		// Only the value column changes, because the spaces around " 153 " are matched. Reading
		// the file then writes 34 to CTRL at 0x40 + 2 = 0x42.
		Files.write(file.toPath(), text.replace(" 153 ", " 34 ").getBytes());
		S2Fixture.call(control, "handleReadRegisterItem", file.getPath());
		BitRegister ctrl = register(control, "CTRL");
		assertEquals("34", ctrl.getValue());
		assertEquals(0x42, control.computeRegisterAbsoluteAddress(ctrl));
		assertEquals(34, chip(0x57, 0x42), "the file's value written to the chip");
	}

	@Test
	public void bitAndWordViewsShowTheirRegisters() throws Exception {
		chip(0x58, 0x00, 0x3C);
		chip(0x58, 0x01, 0x12);
		final MainTabItemControl control = load(0x58);
		// The word-register toggle command switches the model to word registers, and the table
		// then lists W0 and W1.
		command("org.obvelin.s2.ide.command.wordRegister");
		assertTrue(control.getDataModel().getAdvanceSettings().isWordRegister());
		S2Fixture.call(control, "handleUpdateAllRegisterItem");
		until("word registers read", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "18".equals(register(control, "W1").getValue());
			}
		}, 10000);
		// W0 is shown in hex as 3c, and W1 in decimal: 0x12 = 18.
		assertEquals("[W0=3c, W1=18]", tableValues(control));

		command("org.obvelin.s2.ide.command.bitRegister");
		assertFalse(control.getDataModel().getAdvanceSettings().isWordRegister());
		// Switching back to bit registers lists their rows again, each with an empty shown value.
		assertEquals("[GAIN=, MODE=, FREQ=]", tableValues(control));
	}

	/** Add register (its dialog): a 32-bit register with the decimal default 3000000000, above the int maximum. */
	@Test
	public void registerDialogTakesA32BitDecimalDefault() throws Exception {
		// The dialog opens without blocking so the test can fill its fields, press OK through
		// buttonPressed and read the stored default. The finally block closes it even if a step
		// fails.
		int defaultValue = UIThread.call(() -> {
			RegisterAddDialog dialog = new RegisterAddDialog(Display.getCurrent().getActiveShell(),
					new Segment("00", "Tuner"), false, 4);
			dialog.setBlockOnOpen(false);
			dialog.open();
			try {
				((Text) get(dialog, "regNameText")).setText("BIG");
				((Text) get(dialog, "offsetText")).setText("3");
				((Text) get(dialog, "startText")).setText("31");
				((Text) get(dialog, "endText")).setText("0");
				((Combo) get(dialog, "dataBaseCombo")).select(0); // Dec
				((Text) get(dialog, "defaultText")).setText("3000000000");
				TestSupport.call(dialog, "buttonPressed", IDialogConstants.OK_ID);
				return dialog.getDefoult();
			} finally {
				dialog.close();
			}
		});
		// 3000000000 does not fit in an int. Its 32 bits are 0xB2D05E00, which as an int is
		// negative, so the default is compared by bit pattern.
		assertEquals(0xB2D05E00, defaultValue);
	}

	/** The register table's rows as name=shown value. */
	private static String tableValues(final MainTabItemControl control) throws Exception {
		return UIThread.call(new Callable<String>() {
			public String call() throws Exception {
				List<String> rows = new ArrayList<String>();
				for (TableItem item : ((TableViewer) get(control, "registerTableViewer")).getTable().getItems()) {
					// Column 0 holds the register name and column 3 the value as shown.
					rows.add(item.getText(0) + "=" + item.getText(3));
				}
				return rows.toString();
			}
		});
	}

	/**
	 * Returns the segment combo's current text, such as "0x60 [Extra]".
	 */
	private static String comboText(final MainTabItemControl control) throws Exception {
		return UIThread.call(new Callable<String>() {
			public String call() throws Exception {
				return ((Combo) get(control, "segmentCombo")).getText();
			}
		});
	}

	/** Address and value typed into the Universal group, base HEX. */
	private static void universal(final MainTabItemControl control, final String address, final String value)
			throws Exception {
		UIThread.call(new Callable<Void>() {
			public Void call() throws Exception {
				((Text) get(control, "universalAddressText")).setText(address);
				((Text) get(control, "universalValueText")).setText(value);
				Combo base = get(control, "universalBaseCombo");
				// HEX is selected by its text rather than by index, so the combo's item order does
				// not matter.
				base.select(base.indexOf("HEX"));
				return null;
			}
		});
	}
}
