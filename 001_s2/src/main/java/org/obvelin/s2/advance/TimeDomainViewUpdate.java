/*
 * Shows a dialog that plots up to nine columns of a numeric data file on a fixed 480 by 400 draw2d
 * canvas, each column drawn as a bus, a dot series or a line. The right-hand panel collects the
 * file, the per-column settings and the axis bounds; pressing Plot or Re-plot runs validate, then
 * initViewAtPlot to rebuild the layers, then plotDataFromDataFile. plotDataFromDataFile reads the
 * file in chunks, and for each chunk it loads a TimeDomainModel, fills it from the widgets through
 * prepare and draws it through draw. The model in currentModel, the image layer and the controls
 * table are shared by these steps, so drawing relies on prepare having run first for the same
 * chunk.
 */
package org.obvelin.s2.advance;

import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.TimeDomainModel;
import org.obvelin.s2.ui.figure.BusFigure;
import org.obvelin.s2.ui.figure.LineFigure;
import org.obvelin.s2.ui.figure.PointFigure;
import org.obvelin.s2.ui.figure.ScaleLine;
import org.obvelin.s2.ui.figure.VerticalLine;
import org.obvelin.s2.util.ColorComboBoxDemo;
import org.obvelin.s2.util.ComputeUtil;
import org.obvelin.s2.util.ControlFactory;
import org.obvelin.s2.util.DataHelper;

public class TimeDomainViewUpdate extends Dialog {
	/**
	 * Style names shown in each row's style combo; draw looks columns up by these same strings, so
	 * the two sets must stay in step.
	 */
	private static String[] STYLE = new String[]{"bus", "dot", "line"};
	/**
	 * Radix names shown in each row's base combo; prepare maps them to 10, 16 and 2.
	 */
	private static String[] RADIX = new String[]{"dec", "hex", "bin"};
	//file radix
	public static int file_default_radix = 10;
	/**
	 * Number of horizontal grid bands; together with client_height it gives vertical_interval as
	 * 400 / 10 = 40 pixels.
	 */
	private static int ySpan = 10;
	/**
	 * Number of x samples across the canvas, used to derive the horizontal spacing; it is static,
	 * so it keeps its value between dialog instances.
	 */
	private static int pointNum = 11;
	private static int client_width = 480;
	private static int client_height = 400;
	/**
	 * Computed once when the class loads, so a later change to client_height or ySpan does not
	 * update it.
	 */
	private static int vertical_interval = client_height / ySpan;
	private Text xMaxText;
	private Text xMinText;
	private Text yMaxText;
	private Text yMinText;
	private LayeredPane pane;
	private Button plotButton;
	private Button rePlotButton;
	private File selectFile;
	private int lineNumber = 0;
	/**
	 * Accepts only decimal digits, including the empty string; the x bound fields use it.
	 */
	Pattern intPattern = Pattern.compile("[0-9]{0,}");
	/**
	 * An expression must start with one or more arithmetic operators, followed by digits,
	 * parentheses, operators or dots; for example "*2" and "-0.5" match, but "2*" does not.
	 */
	Pattern expressPattern = Pattern.compile("[\\+\\-\\*\\/]+[\\(\\)\\d\\+\\-\\*/\\.]*");
	/**
	 * Shared by the column, expression and y bound fields, so any edit after a first plot switches
	 * the buttons to re-plot mode.
	 */
	ModifyListener modifyListener = new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			updatePlotStatus();
		}
	};
	/**
	 * Same purpose as modifyListener, but for the style and radix combos.
	 */
	SelectionAdapter adapter = new SelectionAdapter() {

		@Override
		public void widgetSelected(SelectionEvent e) {
			updatePlotStatus();
		}

	};
	/**
	 * Set once the bus figures of the current plot are drawn, so draw adds them only on the first
	 * chunk; initViewAtPlot clears it.
	 */
	boolean stopPlotBus = false;

	public TimeDomainViewUpdate(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The default dialog area uses a GridLayout, so the cast is valid; its margins are zeroed
		// so the bordered panel fills the dialog.
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayout areaGridLayout = (GridLayout) area.getLayout();
		areaGridLayout.marginWidth = 0;
		areaGridLayout.marginHeight = 0;
		Composite contents = new Composite(area, SWT.BORDER);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		contents.setLayout(gridLayout);
		contents.setLayoutData(new GridData(GridData.FILL_BOTH));
		// create left panel
		pointNum = 11;
		// pointNum is static and plotting overwrites it, so it is reset here to give each new
		// dialog the same initial 11-column grid.
		createLeft(contents);
		// create right panel
		createRight(contents);
		return area;
	}

	private void createLeft(Composite contents) {
		// Double buffering avoids flicker while draw2d repaints many figures.
		Canvas left = new Canvas(contents, SWT.BORDER | SWT.DOUBLE_BUFFERED);
		GridData gridData = new GridData();
		// The border width is added so the inner client area stays exactly client_width by
		// client_height, matching the pixel coordinates used for every figure.
		gridData.widthHint = client_width + left.getBorderWidth();
		gridData.heightHint = client_height + left.getBorderWidth();
		left.setLayoutData(gridData);
		left.setLayout(new FillLayout());
		LightweightSystem lws = new LightweightSystem(left);
		pane = new LayeredPane();
		pane.add(createScaleLayer(computeSpan(pointNum)));
		lws.setContents(pane);
	}

	/**
	 * Builds the initial grid layer: vertical lines at every x step plus the horizontal band
	 * lines.
	 */
	private IFigure createScaleLayer(float span) {
		Layer layer = new Layer();
		layer.setLayoutManager(new XYLayout());
		// draw the plot of x axis
		drawX(layer, span);
		// draw the plot of y axis;
		drawY(layer);
		return layer;
	}

	/**
	 * Draws ySpan - 1 horizontal lines at multiples of vertical_interval; with the defaults that
	 * gives nine lines at y = 40, 80, ..., 360, so the canvas edges stay unlined.
	 */
	private void drawY(Layer layer) {
		for (int i = 1; i < ySpan; i++) {
			ScaleLine scaleLine = new ScaleLine();
			scaleLine.setStart(new Point(0, vertical_interval * i));
			scaleLine.setEnd(new Point(client_width, vertical_interval * i));
			layer.add(scaleLine);
		}
	}

	/**
	 * Draws vertical lines at 0, span, 2*span and so on while they stay within client_width. With
	 * span 120 the lines fall at 0, 120, 240, 360 and 480; at i = 5 the value 600 fails the inner
	 * check and the while condition then ends the loop.
	 */
	private void drawX(Layer layer, float span) {
		float currentX = span;
		int i = 0;
		while (currentX <= client_width) {
			currentX = span * i;
			if (currentX <= client_width) {
				ScaleLine scaleLine = new ScaleLine();
				scaleLine.setStart(new PrecisionPoint(currentX, 0));
				scaleLine.setEnd(new PrecisionPoint(currentX, client_height));
				layer.add(scaleLine);
			}
			i++;
		}
	}

	Layer layer = null;
	private Layer imageLayer;
	/**
	 * Builds a grid layer with only the horizontal lines; a re-plot uses this one, so the vertical
	 * grid from createScaleLayer does not come back after the first plot. The layer is also kept
	 * in the layer field.
	 */
	private IFigure createYScaleLayer(float span) {
		layer = new Layer();
		layer.setLayoutManager(new XYLayout());
		// draw the plot of y axis;
		drawY(layer);
		return layer;
	}

	/**
	 * Pixel distance between consecutive samples, as client_width divided by the count; for
	 * example 11 points give 480 / 11 = 43.64 and 100 points give 4.8.
	 */
	private float computeSpan(int pointNum) {
		double span = 0;
		if (pointNum == 1) {
			span = client_width;
		} else {
			span = (client_width + 0.0) / pointNum;
		}
		return (float) span;
	}

	/**
	 * Both buttons call this; validation runs first so that the UI-thread work below can parse the
	 * x fields without checking them again.
	 */
	protected void plot(final boolean isPlot) {
		if (!validate()) {
			return;// Check plot information.
		}
		try {
			// ProgressMonitorDialog runs this forked, off the UI thread, so all widget and figure
			// work is posted back to the display thread with asyncExec.
			IRunnableWithProgress op = new IRunnableWithProgress() {
				public void run(
						IProgressMonitor monitor)
						throws InvocationTargetException,
						InterruptedException {
					monitor.beginTask(
							"Updating",
							100);
					monitor.setTaskName("Drawing data");
					// asyncExec only queues the drawing, so the progress steps and the 500 ms
					// pause below run without waiting for it to finish.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							int xmaxInput = Integer
									.parseInt(xMaxText
											.getText());
							int xminInput = Integer
									.parseInt(xMinText
											.getText());
							float span = initViewAtPlot(
									xmaxInput,
									xminInput);
							plotDataFromDataFile(
									span, xmaxInput,
									xminInput);
						}
					});
					monitor.worked(99);
					monitor.setTaskName("Updating");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			// Forked and not cancelable; a failure to start or run the operation lands in the
			// catch below.
			new ProgressMonitorDialog(
					getParentShell()).run(true,
					false, op);
		} catch (final Throwable e) {
			e.printStackTrace();
			// Restores the buttons to their state for a fresh plot so the user can try again.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					plotButton.setEnabled(true);
					rePlotButton.setEnabled(false);
				}
			});
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first problem, showing one warning and focusing
	 * the faulty field where there is one. Equal bounds, such as xmin equal to xmax, pass.
	 */
	private boolean validate() {
		if (selectFile == null || !selectFile.exists() || selectFile.isDirectory()) {
			MessageDialog
					.openWarning(
							getShell(),
							Messages.TimeDomainView_fileError,
							Messages.InputNewFile);
			return false;
		}
		try {
			// The data line count sets the upper limit for the x maximum below; a read failure is
			// reported in the same way as a missing file.
			lineNumber = DataHelper.getLineNumber(selectFile);
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog
					.openWarning(
							getShell(),
							Messages.TimeDomainView_fileError,
							Messages.InputNewFile);
			return false;
		}

		if (xMaxText.getText().length() == 0) {
			MessageDialog.openWarning(getShell(),
					Messages.TimeDomainView_xmaxSettingError,
					Messages.TimeDomainView_inputMaxX);
			xMaxText.setFocus();
			return false;
		}
		// The x fields only accept digits through xlistener, so this parse is expected to succeed
		// once the field is non-empty.
		int xmaxInput = Integer.parseInt(xMaxText.getText());
		if (xmaxInput > lineNumber) {
			MessageDialog.openWarning(getShell(),
					Messages.TimeDomainView_xmaxSettingError,
					NLS.bind(Messages.TimeDomainView_InvalidMaxX,
							lineNumber));
			return false;
		}
		if (xMinText.getText().length() == 0) {
			MessageDialog.openWarning(getShell(),
					Messages.TimeDomainView_xminSettingError,
					Messages.TimeDomainView_inputMinX);
			xMinText.setFocus();
			return false;
		}

		if (yMaxText.getText().length() == 0) {
			MessageDialog.openWarning(getShell(),
					Messages.TimeDomainView_yMaxSettingError,
					Messages.TimeDomainView_inputMaxY);
			yMaxText.setFocus();
			return false;
		}

		if (yMinText.getText().length() == 0) {
			MessageDialog.openWarning(getShell(),
					Messages.TimeDomainView_yMinSettingError,
					Messages.TimeDomainView_inputMinY);
			yMinText.setFocus();
			return false;
		}
		int xmin = Integer.parseInt(xMinText.getText());
		int xmax = Integer.parseInt(xMaxText.getText());
		double ymin = Double.parseDouble(yMinText.getText());
		double ymax = Double.parseDouble(yMaxText.getText());
		if (xmin > xmax) {
			MessageDialog
					.openWarning(
							getShell(),
							Messages.TimeDomainView_xminSettingError,
							Messages.TimeDomainView_invalidXValue);
			return false;
		}
		if (ymin > ymax) {
			MessageDialog
					.openWarning(
							getShell(),
							Messages.TimeDomainView_yMinSettingError,
							Messages.TimeDomainView_invalidYValue);
			return false;
		}
		return true;
	}

	private TimeDomainModel currentModel;
	private int columnCount = 0;
	/**
	 * Draws one loaded chunk: bus columns only once per plot, and line and dot columns for the
	 * sample range lastLineNumber up to readLineNumber of this chunk.
	 */
	private void draw(float span, int index, int lastLineNumber,
			int readLineNumber) {
		if (!stopPlotBus) {
			createBusImage(imageLayer);
			stopPlotBus = true;
		}
		createLineImage(imageLayer, index, lastLineNumber, readLineNumber, span);
		createPointImage(imageLayer, index, lastLineNumber, readLineNumber,
				span);
	}

	/**
	 * Draws every column whose style is "bus"; the layer is returned only for the caller's
	 * convenience.
	 */
	private IFigure createBusImage(Layer imageLayer) {
		List<Integer> styleIndex = currentModel.getSpecifyStyleIndex("bus");
		for (int i = 0; i < styleIndex.size(); i++) {
			drawBusImage(styleIndex.get(i), imageLayer);
		}
		return imageLayer;
	}
	/**
	 * The most samples a bus column shows: drawBusImage keeps only the first 10 values of its
	 * column.
	 */
	private int Bus_Display  = 10;
	/**
	 * Draws one bus column as two horizontal rails for the values 1 and 0 after the expression is
	 * applied, plus vertical transition lines and the value figure. These take their own span from
	 * plotSize, not the span of the plot, so a bus always spreads its at most 10 samples across
	 * the full width.
	 */
	private void drawBusImage(Integer rowIndex, Layer imageLayer) {
		List<Double> columnData = currentModel.getColumnDataMap()[currentModel
				.getIndexColumnMap().get(rowIndex)];
		// get express of the column
		String expression = currentModel.getIndexExpressionMap().get(rowIndex);
		// get the radix value of the column
		Integer radix = currentModel.getIndexRadixMap().get(rowIndex);
		// get the color of the column
		RGB rgb = currentModel.getIndexColorMap().get(rowIndex);
		// A new SWT Color is created for each column drawn.
		Color c = new Color(Display.getDefault(), rgb);
		List<Double> plotData = new ArrayList<Double>();
		int size = columnData.size();
		int plotSize = 0;
		if(size<=Bus_Display){
			plotSize = size;
		}else{
			plotSize = Bus_Display;
		}
		for (int i = 0; i < plotSize; i++) {
			plotData.add(columnData.get(i));
		}
		float span = computeSpan(plotSize);
		String top = "1";
		String bottom = "0";
		// The expression is appended to the literal values, so "*5" yields the strings "1*5" and
		// "0*5" for ComputeUtil.computeString to work out; with no expression the rails sit at 1
		// and 0.
		if (expression.length() > 0) {
			top = ComputeUtil.computeString(1 + expression);
			bottom = ComputeUtil.computeString(0 + expression);
		}
		double computeTop;
		double computeBottom;
		try {
			computeTop = computeY(Double.parseDouble(top));
			computeBottom = computeY(Double.parseDouble(bottom));
		} catch (NumberFormatException e) {
			MessageDialog.openWarning(getShell(), Messages.Warning, NLS.bind(Messages.InvalidExpression, rowIndex));
			return;
		}
		// draw the top line
		Polyline topline = new Polyline();
		topline.setForegroundColor(c);
		topline.setStart(new PrecisionPoint(0, computeTop));
		topline.setEnd(new PrecisionPoint(client_width, computeTop));
		imageLayer.add(topline);
		// draw the bottom line
		Polyline bottomline = new Polyline();
		bottomline.setForegroundColor(c);
		bottomline.setStart(new PrecisionPoint(0, computeBottom));
		bottomline.setEnd(new PrecisionPoint(client_width, computeBottom));
		imageLayer.add(bottomline);
		// draw the vertical line
		VerticalLine verticalLine = new VerticalLine(span, c, computeTop,
				computeBottom, plotSize);
		// Both figures are given the whole pane as their bounds so that they can paint in canvas
		// coordinates.
		imageLayer.add(verticalLine,
				new Rectangle(new Point(0, 0), pane.getSize()));
		// draw the point and the line
		BusFigure busFigure = new BusFigure(plotData, span, c, radix, computeTop);
		imageLayer.add(busFigure, new Rectangle(new Point(0, 0), pane.getSize()));
	}

	/**
	 * Draws every column whose style is "line" for the current chunk.
	 */
	private IFigure createLineImage(Layer imageLayer, int index,
			int lastLineNumber, int readLineNumber, float span) {
		List<Integer> styleIndex = currentModel.getSpecifyStyleIndex("line");
		for (int i = 0; i < styleIndex.size(); i++) {
			drawColumnLine(styleIndex.get(i), imageLayer, index, lastLineNumber,
					readLineNumber, span);
		}
		return imageLayer;
	}

	private void drawColumnLine(Integer rowIndex, Layer imageLayer, int index,
			int lastLineNumber, int readLineNumber, float span) {
		List<Point> points = extractAllPoints(rowIndex, index, lastLineNumber,
				readLineNumber, span);
		// A null list means the column's expression failed and a warning was already shown.
		if (points == null) {
			return;
		}
		RGB rgb = currentModel.getIndexColorMap().get(rowIndex);
		Color c = new Color(Display.getDefault(), rgb);
		LineFigure lineFigure = new LineFigure(points, c);
		imageLayer.add(lineFigure, new Rectangle(new Point(0, 0), pane
				.getSize()));
	}

	/**
	 * Same as drawColumnLine but uses a PointFigure, for the "dot" style.
	 */
	private void drawColumnPoint(Integer rowIndex, Layer imageLayer, int index,
			int lastLineNumber, int readLineNumber, float span) {
		List<Point> points = extractAllPoints(rowIndex, index, lastLineNumber,
				readLineNumber, span);
		if (points == null) {
			return;
		}
		System.err.println("Draw point data size:" + points.size());
		RGB rgb = currentModel.getIndexColorMap().get(rowIndex);
		Color c = new Color(Display.getDefault(), rgb);
		PointFigure pointFigure = new PointFigure(points, c);
		imageLayer.add(pointFigure, new Rectangle(new Point(0, 0), pane
				.getSize()));
	}

	/**
	 * Draws every column whose style is "dot" for the current chunk.
	 */
	private IFigure createPointImage(Layer imageLayer, int index,
			int lastLineNumber, int readLineNumber, float span) {
		List<Integer> styleIndex = currentModel.getSpecifyStyleIndex("dot");
		for (int i = 0; i < styleIndex.size(); i++) {
			drawColumnPoint(styleIndex.get(i), imageLayer, index,
					lastLineNumber, readLineNumber, span);
		}
		return imageLayer;
	}

	/**
	 * Turns one chunk of a column into canvas points. Here i is the global sample number, giving x
	 * = span * i, while dataIndex walks the chunk's own list from 0. The upper bound is the
	 * smaller of readLineNumber and data.size() * index, where index is the chunk count, so a
	 * short chunk cannot overrun its list. Returns null after warning if an expression result does
	 * not parse.
	 */
	private List<Point> extractAllPoints(Integer rowIndex, int index,
			int lastLineNumber, int readLineNumber, float span) {
		List<Point> points = new ArrayList<Point>();
		List<Double> data = currentModel.getColumnDataMap()[currentModel
				.getIndexColumnMap().get(rowIndex)];
		String expression = currentModel.getIndexExpressionMap().get(rowIndex);
		int dataIndex = 0;
		for (int i = lastLineNumber; i < Math.min(readLineNumber, data.size()
				* index); i++) {
			Point point = new Point();
			// The cast truncates; with span 43.64 and i = 3, x = (int) 130.9 = 130.
			point.x = (int) (span * i);
			double ydata = data.get(dataIndex);
			dataIndex++;
			String yStr = ydata + "";
			if (expression.length() > 0) {
				// The value's decimal text is prefixed to the expression, so 2.0 with "+1" is
				// passed as "2.0+1".
				yStr = ComputeUtil.computeString(ydata + expression);
			}
			double screenY;
			try {
			    screenY = computeY(Double.parseDouble(yStr));
			} catch (NumberFormatException e) {
	            MessageDialog.openWarning(getShell(), Messages.Warning, NLS.bind(Messages.InvalidExpression, rowIndex));
	            return null;
			}
			point.y = (int) screenY;
			points.add(point);
		}
		return points;
	}

	/**
	 * Maps a data value to a canvas y that grows downward: maxY lands on 0 and minY on
	 * client_height. With maxY 10 and minY 0 the scale is 40 pixels per unit, so y = 2.5 gives (10
	 * - 2.5) * 40 = 300.
	 */
	private double computeY(double y) {
		double maxY = currentModel.getMaxY();
		double minY = currentModel.getMinY();
		double interval = client_height / (maxY - minY);
		return (maxY - y) * interval;
	}

	/**
	 * Stacks three sections vertically: file choice, per-column settings, then axis bounds and
	 * buttons.
	 */
	private void createRight(Composite contents) {
		Composite right = new Composite(contents, SWT.NONE);
		right.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		right.setLayout(gridLayout);
		// create top group
		createRightTop(right);
		// create middle group
		createRightMiddle(right);
		// create bottom group
		createRightBottom(right);
	}

	private void createRightTop(Composite right) {
		Composite top = new Composite(right, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label fileLabel = ControlFactory.createLabel(top, Messages.TimeDomainView_fileSelect, SWT.BEGINNING);
		fileLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));
		// Read-only, so the only way to set it is the mouse handler below, which writes the path
		// only after the file has been checked.
		final Text fileValue = ControlFactory.createTextField(top);
		fileValue.setLayoutData(new GridData(GridData.FILL_BOTH));
		fileValue.setEditable(false);
		fileValue.addMouseListener(/*fileDialog*/new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
				String open = fileDialog.open();
				// A cancelled dialog returns null and leaves the previous selection in place.
				if (open == null) {
					return;
				}
				// selectFile is replaced even when the checks below fail, which is why validate
				// checks the file again before plotting.
				selectFile = new File(open);
				if (!selectFile.exists() || selectFile.isDirectory()) {
					MessageDialog.openWarning(getShell(),
							Messages.TimeDomainView_fileError, Messages.Invalid_file);
					return;
				} else {
					try {
						// Reads the column count used to limit the column numbers typed into each
						// row.
						columnCount = DataHelper.getColumnCount(selectFile);
					} catch (Exception e1) {
						MessageDialog.openError(getShell(),
								Messages.TimeDomainView_fileError, Messages.TimeDomainView_fileFormatError + e1.getMessage());
						return;
					}
				}
				fileValue.setText(open);
			}
		});
		// Fires when the mouse handler sets the path: it enables every row's check box and resets
		// the buttons to Plot-enabled and Re-plot-disabled.
		fileValue.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				boolean hasFile = !(fileValue.getText().isEmpty());
				// Row 0 of controls is never filled, so null entries are skipped.
				for (Object[] objs : controls) {
					if (objs[0] != null) {
						Button check = (Button) objs[0];
						check.setEnabled(hasFile);
					}
				}
				if (hasFile) {
					plotButton.setEnabled(true);
					rePlotButton.setEnabled(false);
				}
			}
		});
	}

	/**
	 * One row per plottable column, indexed from 1; the slots hold the check box, column text,
	 * expression text, style combo, color combo and radix combo, in that order.
	 */
	private Object[][] controls;

	private void createRightMiddle(Composite right) {
		Composite rightMiddle = new Composite(right, SWT.NONE);
		rightMiddle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		rightMiddle.setLayout(new GridLayout(6, false));
		/*
		 * The left 5 item in first line.
		 */
		ControlFactory.createLabel(rightMiddle, "", SWT.BEGINNING);
		ControlFactory.createLabel(rightMiddle, Messages.Column, SWT.DEFAULT,
				SWT.DEFAULT, SWT.CENTER, 1);
		ControlFactory.createLabel(rightMiddle,
				Messages.TimeDomainView_expression, SWT.DEFAULT, SWT.DEFAULT,
				SWT.CENTER, 1);
		ControlFactory.createLabel(rightMiddle, Messages.TimeDomainView_style,
				SWT.DEFAULT, SWT.DEFAULT, SWT.CENTER, 1);
		ControlFactory.createLabel(rightMiddle, Messages.TimeDomainView_color,
				SWT.DEFAULT, SWT.DEFAULT, SWT.CENTER, 1);
		ControlFactory.createLabel(rightMiddle, Messages.TimeDomainView_base,
				SWT.DEFAULT, SWT.DEFAULT, SWT.CENTER, 1);
		// Ten rows where row 0 stays empty, giving nine column rows numbered 1 to 9.
		controls = new Object[10][6];
		createControls(controls, rightMiddle);

	}

	private void createControls(final Object[][] controls,
			Composite rightMiddle) {
		// Checks the text the field would hold after the edit, built by replacing the selected
		// range with the typed text. An empty result is allowed, so the field can be cleared;
		// otherwise the value must be an integer from 1 to columnCount.
		VerifyListener columnListener = new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				Widget w = e.widget;
				if (w.isDisposed()) {
					return;
				}
				Text t = (Text) w;
				StringBuilder sb = new StringBuilder(t.getText());
				sb.delete(e.start, e.end);
				sb.insert(e.start, e.text);
				if (sb.length() > 0) {
					try {
						int input = Integer.parseInt(sb
								.toString());
						if (input > columnCount) {
							MessageDialog
									.openWarning(
											getShell(),
											Messages.TimeDomainView_inputError,
											Messages.TimeDomainView_invalidColumn + columnCount);
							e.doit = false;
						} else if(input<=0){
							MessageDialog
							.openWarning(
									getShell(),
									Messages.TimeDomainView_inputError,
									Messages.InvalidColumnCount2);
							e.doit = false;
						}
					} catch (NumberFormatException e1) {
						MessageDialog
								.openWarning(
										getShell(),
										Messages.TimeDomainView_inputError,
										Messages.TimeDomainView_inputIteger);
						e.doit = false;
					}
				}
			}
		};
		// Backspace is always let through, and so is an edit that leaves the field empty; any
		// other edit is kept only if the resulting text still matches expressPattern.
		VerifyListener expressListerner = new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				Widget w = e.widget;
				if (w.isDisposed()) {
					return;
				}
				if (e.keyCode == SWT.BS) {
					return;
				} else {
					Text t = (Text) w;
					StringBuilder sb = new StringBuilder(t.getText());
					sb.delete(e.start, e.end);
					sb.insert(e.start, e.text);
					String value = sb.toString();
					if(value.length()==0){
						return;
					}
					e.doit = expressPattern.matcher(sb.toString()).matches();
				}
			}
		};
		// Starts at 1 so that the row number, the check box label and the index prepare uses all
		// agree.
		for (int i = 1; i < controls.length; i++) {
			final Button checkBtn = ControlFactory.createCheckBox(rightMiddle, i
					+ "");
			controls[i][0] = checkBtn;
			// Every control in the row starts disabled or read-only; the file selection enables
			// the check box and the check box then unlocks the rest.
			checkBtn.setEnabled(false);
			final Text columnText = ControlFactory.createTextField(rightMiddle);
			columnText.addVerifyListener(columnListener);
			columnText.addModifyListener(modifyListener);
			columnText.setEditable(false);
			controls[i][1] = columnText;
			final Text expressionText = ControlFactory.createTextField(rightMiddle);
			expressionText.addVerifyListener(expressListerner);
			expressionText.addModifyListener(modifyListener);
			expressionText.setEditable(false);
			controls[i][2] = expressionText;
			final CCombo styleCCombo = ControlFactory
					.createSelectCCombo(rightMiddle, STYLE, "dot");
			styleCCombo.setEditable(false);
			styleCCombo.setEnabled(false);
			styleCCombo.addSelectionListener(adapter);
			controls[i][3] = styleCCombo;
			Composite c = new Composite(rightMiddle, SWT.CENTER);
			GridData g = new GridData();
			g.widthHint = 35;
			g.heightHint = 20;
			c.setLayoutData(g);
			// The color chooser is an AWT component, so it is hosted in an SWT_AWT frame inside a
			// small fixed-size composite.
			Frame frame = SWT_AWT.new_Frame(c);
			// AWT Component combo
			final ColorComboBoxDemo colorCombo = new ColorComboBoxDemo(c
					.getBackground().getRed(), c.getBackground().getGreen(), c
					.getBackground().getBlue());
			colorCombo.getColorList().addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						// AWT events arrive on the AWT event thread, so the SWT update is posted
						// to the display thread.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								updatePlotStatus();
							}
						});
					}
				}
			});
			frame.add(colorCombo);
			colorCombo.setEnabled(false, false);
			controls[i][4] = colorCombo;
			final CCombo radixCCombo = ControlFactory.createSelectCCombo(
					rightMiddle, RADIX, "dec");
			radixCCombo.setEditable(false);
			radixCCombo.setEnabled(false);
			radixCCombo.addSelectionListener(adapter);
			controls[i][5] = radixCCombo;
			// Toggles the whole row's editability with the check box and marks the plot as needing
			// a re-plot.
			checkBtn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (checkBtn.getSelection()) {
						columnText.setEditable(true);
						expressionText.setEditable(true);
						styleCCombo.setEnabled(true);
						colorCombo.setEnabled(false, true);
						radixCCombo.setEnabled(true);
					} else {
						columnText.setEditable(false);
						expressionText.setEditable(false);
						styleCCombo.setEnabled(false);
						colorCombo.setEnabled(false, false);
						radixCCombo.setEnabled(false);
					}
					updatePlotStatus();
				}
			});
		}
	}

	private void createRightBottom(Composite right) {
		Composite rightBottom = new Composite(right, SWT.NONE);
		rightBottom.setLayout(new GridLayout(4, false));
		rightBottom.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING,
				false, true, 1, 1));
		xMaxText = ControlFactory.createLabeledText(rightBottom,
				Messages.Xmax, SWT.NONE, null);
		xMinText = ControlFactory.createLabeledText(rightBottom,
				Messages.Xmin, SWT.NONE, null);
		yMaxText = ControlFactory.createLabeledText(rightBottom,
				Messages.Ymax, SWT.NONE, null);
		yMinText = ControlFactory.createLabeledText(rightBottom,
				Messages.TimeDomainView_ymin, SWT.NONE, null);
		// Lets digits only into the x bounds; backspace and edits that leave the field empty are
		// let through unchecked.
		VerifyListener xlistener = new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				Widget widget = e.widget;
				if (widget.isDisposed()) {
					return;
				}
				if (e.keyCode == SWT.BS) {
					return;
				}
				Text t = (Text) widget;
				StringBuilder sb = new StringBuilder(t.getText());
				sb.delete(e.start, e.end);
				sb.insert(e.start, e.text);
				String value = sb.toString();
				if (value.length() == 0) {
					return;
				}
				e.doit = intPattern.matcher(value).matches();
			}
		};

		// Rejects spaces and then builds the candidate text by placing the typed text in front
		// when inserting at position 0 and after the current text otherwise. A lone "-" is allowed
		// so a negative number can be typed; anything else must parse as a double.
		VerifyListener ylistener = new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				Widget widget = e.widget;
				if (widget.isDisposed()) {
					return;
				}
				if (e.keyCode == SWT.SPACE) {
					e.doit = false;
					return;
				}
				String text = null;
				if (widget == yMaxText) {
					if (e.start == 0) {
						text = e.text + yMaxText.getText();
					} else {
						text = yMaxText.getText() + e.text;
					}
				} else if (widget == yMinText) {
					if (e.start == 0) {
						text = e.text + yMinText.getText();
					} else {
						text = yMinText.getText() + e.text;
					}
				}
				try {
					if (!text.equals("-")) {
						Double.parseDouble(text);
					}
				} catch (NumberFormatException e1) {
					e.doit = false;
				}
			}
		};
		// The x fields get no modify listener, so changing them does not switch the buttons to
		// re-plot mode.
		xMaxText.addVerifyListener(xlistener);
		xMinText.addVerifyListener(xlistener);
		yMaxText.addVerifyListener(ylistener);
		yMaxText.addModifyListener(modifyListener);
		yMinText.addVerifyListener(ylistener);
		yMinText.addModifyListener(modifyListener);
		/*
		 * New line
		 */
		ControlFactory.createLabel(rightBottom, "",
				SWT.BEGINNING).setLayoutData(
				new GridData(SWT.CENTER, SWT.CENTER, true, true, 4, 1));
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.heightHint = 23;
		gridData.widthHint = 78;
		plotButton = ControlFactory.createPushButton(rightBottom,
				Messages.Plot, null);
		plotButton.setLayoutData(gridData);
		rePlotButton = ControlFactory.createPushButton(rightBottom,
				Messages.Re_plot, null);
		rePlotButton.setLayoutData(gridData);
		plotButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				plot(true);
			}
		});
		rePlotButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				plot(false);
			}
		});
		// Re-plot stays disabled until a plot exists and a setting is then changed.
		rePlotButton.setEnabled(false);
	}

	/**
	 * Copies the axis bounds and each enabled row into the freshly loaded model. index counts
	 * every non-null row, checked or not, so it always equals the row number; the typed column
	 * number is stored zero-based, so an entry of 3 becomes column 2.
	 */
	private void prepare() {
		currentModel.reset();
		currentModel.setMaxX(Integer.parseInt(xMaxText.getText()));
		currentModel.setMinX(Integer.parseInt(xMinText.getText()));
		currentModel.setMaxY(Double.parseDouble(yMaxText.getText()));
		currentModel.setMinY(Double.parseDouble(yMinText.getText()));
		if (controls == null) {
			return;
		}
		int index = 0;
		for (Object[] objs : controls) {
			if (objs[0] != null) {
				index++;
				Button check = (Button) objs[0];
				if (check.getSelection()) {
					Text columnText = (Text) objs[1];
					// A checked row with an empty column field is left out of the model, so it is
					// not drawn.
					if (columnText.getText().length() != 0) {
						int column = Integer.parseInt(columnText
								.getText());
						Text expressionText = (Text) objs[2];
						String expression = expressionText.getText();
						CCombo styleCCombo = (CCombo) objs[3];
						String style = styleCCombo.getText();
						ColorComboBoxDemo colorCombo = (ColorComboBoxDemo) objs[4];
						RGB rgb = colorCombo.getSelectRGB();
						CCombo radixCCombo = (CCombo) objs[5];
						String radix = radixCCombo.getText();
						currentModel.updateIndexColumnMap(index, column - 1);
						currentModel.updateIndexExpressionMap(index,
								expression);
						currentModel.updateIndexStyleMap(index, style);
						currentModel.updateIndexColorMap(index, rgb);
						// Combo text other than the three known names leaves the radix unset for
						// that row.
						if (radix.equals("dec")) {
							currentModel.updateIndexRadix(index, 10);
						} else if (radix.equals("hex")) {
							currentModel.updateIndexRadix(index, 16);
						} else if (radix.equals("bin")) {
							currentModel.updateIndexRadix(index, 2);
						}
					}
				}
			}
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.TimeDomainView_chartName);
	}

	/**
	 * Width is fixed at 850 pixels, and height is the packed height with a 450-pixel minimum.
	 */
	@Override
	protected org.eclipse.swt.graphics.Point getInitialSize() {
		org.eclipse.swt.graphics.Point p = super.getInitialSize();
		Shell shell = getShell();
		shell.pack();
		p.x = 850;
		p.y = Math.max(450, p.y);
		return p;
	}

	/**
	 * Returning the parent instead of a button bar leaves the dialog without the standard OK and
	 * Cancel buttons.
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		return parent;
	}

	/**
	 * Does nothing before the first plot has loaded a model; after that, any setting change
	 * disables Plot and enables Re-plot.
	 */
	private void updatePlotStatus(){
		if (currentModel == null) {
			return;
		}
		plotButton.setEnabled(false);
		rePlotButton.setEnabled(true);
	}

	/**
	 * Clears all layers, resets the bus flag and sets pointNum to the inclusive x range, so xmin 1
	 * and xmax 100 give 100 points and a span of 4.8. The image layer is reused and emptied, not
	 * replaced.
	 */
	private float initViewAtPlot(int xmaxInput, int xminInput) {
		pane.removeAll();
		pane.revalidate();
		stopPlotBus = false;
		pointNum = xmaxInput - xminInput + 1;
		float span = computeSpan(pointNum);
		pane.add(createYScaleLayer(span));

		if (imageLayer == null) {
			imageLayer = new Layer();
			imageLayer.setLayoutManager(new XYLayout());
		} else {
			imageLayer.removeAll();// remove previous drawn image
		}
		pane.add(imageLayer);
		return span;
	}

	/**
	 * Streams the file in chunks of at most 10000 lines, or pointNum when that is smaller, so
	 * large files are never loaded all at once. The static DataHelper.READ_LINE_NUMBER is reset
	 * here and read after each load to find where the chunk ended, and the loop runs until it
	 * reaches xmaxInput.
	 */
	private void plotDataFromDataFile(float span, int xmaxInput, int xminInput) {
		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(new FileReader(selectFile));
			// The first line is read as the header that gives the column count, before any data is
			// loaded.
			columnCount = DataHelper.loadColumnCount(reader.readLine());
			int index = 0;
			int lastLineNumber = 0;
			int readNumber = 0;
			DataHelper.READ_LINE_NUMBER = 0;
			if(10000>=pointNum){
				readNumber = pointNum;
			}else{
				readNumber = 10000;
			}
			while (DataHelper.READ_LINE_NUMBER < xmaxInput) {
				index++;
				// The counter includes the header line, so one is subtracted to get a zero-based
				// sample number for where this chunk starts.
				if (DataHelper.READ_LINE_NUMBER != 0) {
					lastLineNumber = DataHelper.READ_LINE_NUMBER - 1;// header
																		// 1,data
																		// start
																		// from
																		// 0;
				}
				currentModel = DataHelper.loadDataByPoint(reader, readNumber,
						columnCount, xminInput, xmaxInput);
				// Each chunk produces a new model, so prepare must run again before drawing to
				// copy the column settings into it.
				prepare();
				draw(span, index, lastLineNumber,
						DataHelper.READ_LINE_NUMBER - 1);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			MessageDialog.openWarning(getShell(),
					Messages.TimeDomainView_readScriptFileError,
					Messages.TimeDomainView_createModelFaildFromFile
							+ e1.getMessage());
		} finally {
			// The reader is closed on every path, and errors while closing are ignored.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Opens the dialog on its own display and shell and pumps events until the shell is disposed.
	 */
	public static void main(String[] args) {
		Display dis = new Display();
		Shell shell = new Shell(dis);
		TimeDomainViewUpdate d = new TimeDomainViewUpdate(shell);
		d.open();
		while (!shell.isDisposed()) {
			if (!dis.readAndDispatch()) {
				dis.sleep();
			}
		}
		dis.dispose();
	}

}
