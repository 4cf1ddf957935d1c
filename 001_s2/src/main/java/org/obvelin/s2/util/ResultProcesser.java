/*
 * Pushes one received value string to every control in a list, choosing how to show it from the
 * object stored as each control's data: indicator images picked by lamp mode, raw text for traces,
 * online or offline images for I2C, and text or progress bars for monitor fields named by a
 * caption string. Values that fail to parse are reported through writeLog, which climbs the parent
 * chain to the enclosing MainTabItemControl. The only shared state is the static DecimalFormat
 * used by two monitor fields.
 */
package org.obvelin.s2.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.obvelin.s2.constants.LampMode;
import org.obvelin.s2.ide.ImageFactory;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.I2CSettings;
import org.obvelin.s2.model.IndicatorSettings;
import org.obvelin.s2.model.MonitorSettings;
import org.obvelin.s2.model.TraceSettings;
import org.obvelin.s2.ui.controls.MainTabItemControl;

public class ResultProcesser {

	/**
	 * Shared by all calls; the pattern gives exactly five decimals and no leading zero, so values
	 * below 1 format as ".12346" and need parseDoubleString.
	 */
	private static DecimalFormat format = new DecimalFormat("###.00000");

	public static void showFunctionAutoScheduleResult(String receivedValue,
			List<Control> list) {
		// Each control gets the same receivedValue; disposed controls and controls without data
		// are skipped, and the type of the data picks the display below.
		for (int i = 0; i < list.size(); i++) {
			Control control = list.get(i);
			if (control.isDisposed()) {
				continue;
			}
			Object data = control.getData();
			if (data == null) {
				continue;
			}

			if (data instanceof IndicatorSettings) {
				IndicatorSettings indicatorSettings = (IndicatorSettings) data;
				Label imageLabel = (Label) control;
				// An empty value resets the lamp; otherwise the lamp mode maps the number to an
				// image.
				if (receivedValue.equals("")) {
					imageLabel.setImage(ImageFactory
							.getImage(ImageFactory.BUTTON_NONE));
				} else {
					try {
						int val = Integer.parseInt(receivedValue);
						Image image = null;
						// In Gray_Green mode 0 shows BUTTON_NONE and any positive value
						// BUTTON_RUN; Gray_Green_Red also shows BUTTON_STOP for 2 and above.
						if (indicatorSettings.getLampMode().equals(
								LampMode.Gray_Green.getType())) {
							if (val == 0) {
								image = ImageFactory.getImage(ImageFactory.BUTTON_NONE);
							} else if (val >= 1) {
								image = ImageFactory.getImage(ImageFactory.BUTTON_RUN);
							}
						} else if (indicatorSettings.getLampMode().equals(
								LampMode.Gray_Green_Red.getType())) {
							if (val == 0) {
								image = ImageFactory.getImage(ImageFactory.BUTTON_NONE);
							} else if (val == 1) {
								image = ImageFactory.getImage(ImageFactory.BUTTON_RUN);
							} else if (val >= 2) {
								image = ImageFactory.getImage(ImageFactory.BUTTON_STOP);
							}
						}
						// A negative value, or a lamp mode matching neither branch, leaves image
						// null so the label keeps its current image.
						if (image != null) {
							imageLabel.setImage(image);
						}
					} catch (NumberFormatException e) {
						writeLog(
								control,
								NLS.bind(Messages.ResultProcesser_invalidIndicator,
										indicatorSettings.getCaption()));
					}
				}
			} else if (data instanceof TraceSettings) {
				Label traceLabel = (Label) control;
				traceLabel.setText(receivedValue);
			} else if (data instanceof I2CSettings) {
				Label communication = (Label) control;
				try {
					if (receivedValue.equals("")) {
						communication.setImage(ImageFactory
								.getImage(ImageFactory.OFFLINE));
						communication.pack();
					} else {
						// Only this branch trims the value, so " 1 " counts as online here while
						// the integer parses elsewhere would reject it; pack then resizes the
						// label to the new image.
						int val = Integer.parseInt(receivedValue.trim());
						if (val >= 1) {
							communication.setImage(ImageFactory
									.getImage(ImageFactory.ONLINE));
						} else {
							communication.setImage(ImageFactory
									.getImage(ImageFactory.OFFLINE));
						}
						communication.pack();
					}
				} catch (NumberFormatException e) {
					writeLog(control, Messages.ResultProcesser_invalidI2cSet);
				}
			} else if (data instanceof Object[]) {
				Object[] objects = (Object[]) data;
				// The array holds the MonitorSettings at index 0 and a field caption at index 1;
				// the caption alone selects the control type and the format.
				if (objects[0] instanceof MonitorSettings) {
					if (objects[1].equals("Lock Time")) { //$NON-NLS-1$
						Label lblMs = (Label) control;
						try {
							if (receivedValue.equals("")) {
								lblMs.setText("");
							} else {
								int lockTime = Integer.parseInt(receivedValue);
								if (lockTime < 0) {
									writeLog(
											control,
											Messages.ResultProcesser_invalidLockTime);
									// A negative lock time is logged and the label keeps its
									// previous text; continue moves straight to the next control.
									continue;
								}
								lblMs.setText(String.valueOf(lockTime));
							}
						} catch (NumberFormatException e) {
							writeLog(control,
									Messages.ResultProcesser_invalidLockTime);
						}
					} else if (objects[1].equals("Signal Intensity")) { //$NON-NLS-1$
						try {
							ProgressBar progressBar = (ProgressBar) control;
							if (receivedValue.equals("")) {
								progressBar.setSelection(0);
								progressBar.redraw();
							} else {
								int selection = Integer.parseInt(receivedValue);
								// Clamped to 0..100 before display, so "150" shows as 100 and "-5"
								// as 0.
								if (selection < 0) {
									selection = 0;
								} else if (selection > 100) {
									selection = 100;
								}
								progressBar.setSelection(selection);
								progressBar.redraw();
							}
						} catch (NumberFormatException e) {
							writeLog(
									control,
									Messages.ResultProcesser_invalidSingnalInsensity);
						}
					} else if (objects[1].equals("C/N")) { //$NON-NLS-1$
						Label lblDb = (Label) control;
						try {
							if (receivedValue.equals("")) {
								lblDb.setText("");
							} else {
								double cn = Double.parseDouble(receivedValue);
								// Unlike the rounded fields, this uses Double's own text, so
								// 0.0001 shows as "1.0E-4".
								lblDb.setText((String.valueOf(cn)));
							}
						} catch (NumberFormatException e) {
							writeLog(control, Messages.ResultProcesser_invalidCn);
						}
					} else if (objects[1].equals("Symbol Error")) { //$NON-NLS-1$
						Label lblPpm = (Label) control;
						try {
							if (receivedValue.equals("")) {
								lblPpm.setText("");
							} else {
								// Rounds half up to five decimals: 0.123456 formats as ".12346"
								// and is shown as "0.12346".
								format.setRoundingMode(RoundingMode.HALF_UP);
								double symbolError = Double
										.parseDouble(receivedValue);
								lblPpm.setText(parseDoubleString(format
										.format(symbolError)));
							}
						} catch (NumberFormatException e) {
							writeLog(control,
									Messages.ResultProcesser_invalidSymbol);
						}
					} else if (objects[1].equals("Carrier Error")) { //$NON-NLS-1$
						Label lblKhz = (Label) control;
						try {
							if (receivedValue.equals("")) {
								lblKhz.setText("");
							} else {
								// Same formatting as the symbol error, so 12.5 shows as
								// "12.50000".
								format.setRoundingMode(RoundingMode.HALF_UP);
								double carrierError = Double
										.parseDouble(receivedValue);
								lblKhz.setText(parseDoubleString(format
										.format(carrierError)));
							}
						} catch (NumberFormatException e) {
							writeLog(control,
									Messages.ResultProcesser_invalidCarrier);
						}
					} else if (objects[1].equals("Signal Quality")) { //$NON-NLS-1$
						try {
							ProgressBar progressBar = (ProgressBar) control;
							if (receivedValue.equals("")) {
								progressBar.setSelection(0);
								progressBar.redraw();
							} else {
								int selection = Integer.parseInt(receivedValue);
								if (selection < 0) {
									selection = 0;
								} else if (selection > 100) {
									selection = 100;
								}
								progressBar.setSelection(selection);
								progressBar.redraw();
							}
						} catch (NumberFormatException e) {
							writeLog(control,
									Messages.ResultProcesser_invalidSignalQuality);
						}
					} else if (objects[1].equals("Error Rate")) { //$NON-NLS-1$
						Label lblE = (Label) control;
						try {
							if (receivedValue.equals("")) {
								lblE.setText("");
							} else {
								double errorRate = Double
										.parseDouble(receivedValue);
								lblE.setText((String.valueOf(errorRate)));
							}
						} catch (NumberFormatException e) {
							writeLog(control,
									Messages.ResultProcesser_invalidErrorRate);
						}
					}
				}
			}

		}
	}

	/**
	 * Walks up the parent chain until a MainTabItemControl is found; returns null past the top or
	 * at a disposed control.
	 */
	static Control findMainTabItemControl(final Control control) {
		if (control == null || control.isDisposed()) {
			return null;
		}
		if (control instanceof MainTabItemControl) {
			return control;
		}
		return findMainTabItemControl(control.getParent());
	}

	public static void writeLog(final Control control, final String message) {
		final Control tab = findMainTabItemControl(control);
		// With no enclosing tab the message is dropped silently.
		if (tab == null) {
			return;
		}
		((MainTabItemControl) tab).writeLog(message);
	}

	/*
	 * Prepends a "0" to a formatted number that starts with the decimal
	 * point, e.g. ".50000" becomes "0.50000".
	 */
	private static String parseDoubleString(final String doubleString) {
		StringBuilder sb = new StringBuilder(doubleString);
		// Returns the text unchanged when it has no point or the point is not the first character,
		// as in "12.50000".
		if (sb.indexOf(".") == -1) {
			return doubleString;
		}

		if (sb.indexOf(".") != 0) {
			return doubleString;
		}
		// Reversing, appending and reversing back puts the "0" in front.
		sb.reverse().append("0");
		sb.reverse();
		return sb.toString();
	}

}
