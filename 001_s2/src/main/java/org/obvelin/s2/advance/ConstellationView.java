package org.obvelin.s2.advance;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Panel;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;
import org.obvelin.s2.cmm.Point;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.util.HiChannelHelper;

public class ConstellationView extends Dialog {
	/**
	 * Choices for the symmetric axis limit; the first entry, 8, matches the default bounds below,
	 * so combo.select(0) agrees with the initial chart.
	 */
	private String[] items = new String[] { "8", "16", "32", "64", "128", "256", "512", "1024", "2048", "4096" };

	static Logger logger = Logger.getLogger(ConstellationView.class);

	/* 文件路径 */
	private Text fileValue;

	private JFreeChart chart;

	private DefaultXYDataset xydataset;

	/* JFreeChart面板容器 */
	private Composite chartComposite;

	private Button holdOnButton;
	
	public static int xMin = - 8;
	public static int xMax = 8;
	
	public static int yMin = - 8;
	
	public static int yMax = 8;
	
	/**
	 * Tick spacing for the initial chart: 8 / 4 = 2, giving ticks at -8, -6, ..., 8 on both axes.
	 */
	public static int unit = yMax / 4;

	private static XYPlot xyplot;

	/* 图形对象 */
	private static JFreeChart jfreechart;

	public ConstellationView(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ConstellationView_viewName);
	}

	public static final String SERIES_NAME = Messages.Serie_name;
	public static final String COLUMN_SPIT = ",";

	public static final String ROW_SPIT = "\n";

	public static final String COLUMN_NUM = ":";

	final static Pattern pattern = Pattern.compile("[0-9]*");

	/**
	 * Packs the shell first, then replaces the computed size with a fixed 800 x 500.
	 */
	protected org.eclipse.swt.graphics.Point getInitialSize() {
		org.eclipse.swt.graphics.Point p = super.getInitialSize();

		Shell shell = getShell();
		shell.pack();

		p.x = 800; // 宽度
		p.y = 500; // 高度

		return p;
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite contents = new Composite(area, SWT.NONE);
		// Six columns: the chart spans columns 1 to 5 over two rows, so the settings area lands in
		// column 6 of row one and the button area in column 6 of row two.
		contents.setLayout(new GridLayout(6, false));
		contents.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 创建JFree图形容器
		Composite figureControl = new Composite(contents, SWT.BORDER);
		figureControl.setLayout(new FillLayout());
		figureControl.setLayoutData(createFigureGridData(5));
		chartComposite = new Composite(figureControl, SWT.EMBEDDED);
		Frame frame = SWT_AWT.new_Frame(chartComposite);
		Panel panel = new Panel();

		frame.add(panel);
		panel.setLayout(new BorderLayout(0, 0));
		panel.add(createFigure());

		Composite setArea = new Composite(contents, SWT.NONE);
		setArea.setLayout(new GridLayout(5, false));

		GridData data = new GridData(GridData.FILL_VERTICAL);
		data.verticalAlignment = SWT.BEGINNING;
		setArea.setLayoutData(data);

		Label comboLab = new Label(setArea, SWT.NONE);
		comboLab.setText(Messages.ConstellationView_selectMax);

		combo = new Combo(setArea, SWT.READ_ONLY);
		combo.setItems(items);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = SWT.BEGINNING;
		data.horizontalSpan = 4;
		combo.setLayoutData(data);
		combo.select(0);
		// The combo is read-only and holds only numeric items, so parseInt always gets a digit
		// string here.
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String selectItem = combo.getItem(combo.getSelectionIndex());
				int num = Integer.parseInt(selectItem);
				setPlot(num);
			}
		});

		Label fileLab = new Label(setArea, SWT.NONE);
		fileLab.setText(Messages.File);

		// FileName
		fileValue = new Text(setArea, SWT.BORDER | SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 4;
		fileValue.setLayoutData(data);
		// The text is read-only, so a click is the only way to choose a file.
		fileValue.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				handleSelectFile();
			}
		});

		Label columnLab = new Label(setArea, SWT.NONE);
		columnLab.setText(Messages.Column);

		Label iLab = new Label(setArea, SWT.NONE);
		iLab.setText(Messages.I);

		xColumn = new Text(setArea, SWT.BORDER);
		xColumn.setEnabled(false);
		xColumn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		xColumn.addListener(SWT.Verify, new Listener() {
			@Override
			public void handleEvent(Event event) {

				// The pattern also matches the empty string, so deletions pass; any inserted or
				// pasted text containing a non-digit is rejected whole.
				event.doit = pattern.matcher(event.text).matches();
			}
		});

		Label qLab = new Label(setArea, SWT.NONE);
		qLab.setText(Messages.Q);

		yColumn = new Text(setArea, SWT.BORDER);
		yColumn.setEnabled(false);
		yColumn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		yColumn.addListener(SWT.Verify, new Listener() {
			@Override
			public void handleEvent(Event event) {

				event.doit = pattern.matcher(event.text).matches();
			}
		});

		holdOnButton = new Button(setArea, SWT.CHECK);
		holdOnButton.setText(Messages.ConstellationView_hold_on);
		holdOnButton.setLayoutData(createGridData(5));

		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.horizontalAlignment = GridData.CENTER;
		
		Composite config = new Composite(contents, SWT.NONE);
		config.setLayout(new GridLayout(2, false));
		config.setLayoutData(gridData);

		GridData btnData = new GridData();
		btnData.widthHint = 80;
		plotButton = new Button(config, SWT.NONE);
		plotButton.setText(Messages.Plot);
		plotButton.setLayoutData(btnData);
		plotButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handlePlot();
			}
		});

		clearButton = new Button(config, SWT.NONE);
		clearButton.setText(Messages.Clear);
		clearButton.setLayoutData(btnData);
		clearButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Only one series key is ever added, so removing the first series empties the
				// chart.
				dataList.clear();
				dataList.trimToSize();

				if (xydataset.getSeriesCount() > 0) {
					xydataset.removeSeries(xydataset.getSeriesKey(0));
				}
			}
		});

		return area;
	}
	
	
	protected void handlePlot() {
		try {
			// Runs on a worker thread because the progress dialog below is started with fork set
			// to true; every widget access is therefore wrapped in syncExec or asyncExec.
			final IRunnableWithProgress task = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("Updating", 100);
					monitor.setTaskName("Updating");
					// A one-element array lets the UI-thread runnable hand the validation result
					// back to this thread.
					final boolean[] valid = new boolean[1];
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							valid[0] = validate();
							if (valid[0]) {
								// Disabled until the update finishes, which prevents a second plot
								// from starting while this one runs.
								plotButton.setEnabled(false);
							}
						}
					});

					if (valid[0]) {
						monitor.setTaskName("Collecting data");
						if (valid[0]) {
							Display.getDefault().syncExec(new Runnable() {

								@Override
								public void run() {
									// With hold-on unchecked the list is cleared first; with it
									// checked the new rows are appended, so the series then holds
									// old and new points together.
									fillContents(dataList, !holdOnButton.getSelection());
								}

							});
						}
						monitor.worked(95);

						monitor.setTaskName("Updating");
						try {
							// DefaultXYDataset replaces an existing series with the same key, so
							// each plot swaps in the whole of dataList rather than stacking
							// series.
							xydataset.addSeries(SERIES_NAME, parseDataToPoint(dataList));

						} catch (final Throwable e) {
							final String message = e.getMessage();
							e.printStackTrace();
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, Messages.ConstellationView_occurs + message);
								}
							});
						}
						
						// Re-enabled asynchronously so the button comes back even after a parse
						// failure has shown its warning.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								plotButton.setEnabled(true);
							}
						});

						try {
							// Short pause so the progress dialog stays visible briefly before it
							// closes.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};

			// The second false makes the progress dialog non-cancelable.
			new ProgressMonitorDialog(getParentShell()).run(true, false, task);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	

	/**
	 * Builds the double[2][n] layout DefaultXYDataset expects: row 0 holds x values and row 1
	 * holds y values, in list order. An empty list gives two zero-length rows.
	 */
	public double[][] parseDataToPoint(List<org.obvelin.s2.cmm.Point> dataPoints) {
		double[][] points = new double[2][dataPoints.size()];
		org.obvelin.s2.cmm.Point p = null;
		for (int i = 0; i < dataPoints.size(); i++) {
			p = dataPoints.get(i);
			points[0][i] = p.getX();
			points[1][i] = p.getY();
		}

		return points;
	}

	private boolean validate() {

		String warning = null;
		// Checks run in order, and only the first failing rule produces a warning. The column
		// fields accept digits only, so parseInt sees digit text once the emptiness check has
		// passed.
		if (fileValue.getText().isEmpty()) {
			// validation failed because File Name is empty
			warning = Messages.Select_file;
		} else if (xColumn.getText().isEmpty() || yColumn.getText().isEmpty()) {
			// validation failed because column number is empty
			warning = Messages.InvalidColumnNumber;
		} else if (Integer.parseInt(xColumn.getText()) == 0 || Integer.parseInt(yColumn.getText()) == 0) {
			// validation failed because a column number is zero
			warning = Messages.InvalidColumn;
		}

		if (warning != null) {
			HiChannelHelper.displayWarningMessageDialog(warning);
			return false;
		}

		return true;

	}

	/**
	 * Points collected for plotting; shared by the plot task, the clear button and file selection.
	 */
	ArrayList<org.obvelin.s2.cmm.Point> dataList = new ArrayList<org.obvelin.s2.cmm.Point>();

	/**
	 * Data rows of the loaded file, without the header line.
	 */
	private ArrayList<String> lines = new ArrayList<String>();

	private Button plotButton;

	private Button clearButton;

	/**
	 * Header line of the loaded file; fillContents reads the column count from it.
	 */
	private String firstLine = "";
	
	

	/**
	 * 选择资源文件
	 */
	protected void handleSelectFile() {

		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.SINGLE);

		String path = dialog.open();
		// A null path means the dialog was cancelled, so the previous file and fields stay as they
		// were.
		if (path == null) {
			return;
		}

		fileValue.setText(path);
		if (fileValue.getText().isEmpty()) {
			xColumn.setEnabled(false);
			yColumn.setEnabled(false);
		} else {
			// Column entry is enabled only once a path has been chosen, and points from an earlier
			// file are dropped before the new one is read.
			xColumn.setEnabled(true);
			yColumn.setEnabled(true);
			dataList.clear();
			dataList.trimToSize();
			try {
				loadFileContent();
			} catch (Throwable e) {
				// Load failures are reported here rather than passed on, so the dialog stays open
				// with an empty line list.
				HiChannelHelper.displayWarningMessageDialog(Messages.ConstellationView_loadFileFaild + e.getMessage());
				e.printStackTrace();
			}
		}

	}

	private static JFreeChart createChart(XYDataset xydataset) {
		// Title, axis labels and dataset are set here; the last three flags turn the legend and
		// tooltips on and URL generation off.
		jfreechart = ChartFactory.createScatterPlot(Messages.ConstellationView_viewName, "X", "Y", xydataset, PlotOrientation.VERTICAL, true, true, false);
		xyplot = (XYPlot) jfreechart.getPlot();

		ValueAxis valueAxis = xyplot.getDomainAxis();

		valueAxis.setLowerBound(xMin);
		valueAxis.setUpperBound(xMax);

		valueAxis = xyplot.getRangeAxis();
		valueAxis.setRange(yMin, yMax);

		xyplot.setDomainZeroBaselineVisible(true);
		xyplot.setDomainZeroBaselinePaint(java.awt.Color.red);
		xyplot.setDomainZeroBaselineStroke(new BasicStroke(2.0f));
		xyplot.setRangeZeroBaselineVisible(true);
		xyplot.setRangeZeroBaselinePaint(java.awt.Color.red);
		xyplot.setRangeZeroBaselineStroke(new BasicStroke(2.0f));

		xyplot.setDomainPannable(true);
		xyplot.setRangePannable(true);
		
		NumberTickUnit ntu = new NumberTickUnit(unit);
		NumberAxis numberaxis = (NumberAxis) xyplot.getDomainAxis();
		// Automatic tick selection is turned off so the fixed unit stays in effect; setPlot later
		// only swaps the unit.
		numberaxis.setAutoTickUnitSelection(false);
		numberaxis.setTickUnit(ntu);
		numberaxis = (NumberAxis) xyplot.getRangeAxis();
		numberaxis.setAutoTickUnitSelection(false);
		numberaxis.setTickUnit(ntu);

		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();

		// Set series 1 paint
		renderer.setSeriesPaint(0, java.awt.Color.blue);
		// Lines are hidden for series 0, so the series is drawn as blue points only.
		renderer.setSeriesLinesVisible(0, false);
		xyplot.setRenderer(renderer);

		return jfreechart;
	}

	private ChartPanel createFigure() {
		xydataset = new DefaultXYDataset();
		chart = createChart(xydataset);

		ChartPanel chartPanel = new ChartPanel(chart);
		// Do not show menu
		chartPanel.setPopupMenu(null);
		chartPanel.setMouseZoomable(false);

		return chartPanel;
	}

	protected Control createButtonBar(Composite parent) {

		// Returns the parent without adding any buttons, so the dialog has no OK/Cancel bar; it is
		// closed through the shell.
		return parent;

	}

	private GridData createGridData(int span) {
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = span;
		return data;
	}

	private GridData createFigureGridData(int span) {
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = span;
		data.verticalSpan = 2;
		return data;
	}

	private Combo combo;

	/**
	 * Sets both axes to run from -num to num with ticks every num / 4 (integer division), for
	 * example 64 gives -64..64 with ticks every 16; the smallest choice, 8, gives a unit of 2.
	 */
	private void setPlot(int num) {
		try {
			final IRunnableWithProgress task = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("Updating", 100);
					monitor.setTaskName("Updating");

					xyplot = (XYPlot) jfreechart.getPlot();
					valueAxis = xyplot.getDomainAxis();
					valueAxis.setLowerBound(-num);
					valueAxis.setUpperBound(num);
					valueAxis = xyplot.getRangeAxis();
					valueAxis.setRange(-num, num);

					NumberTickUnit ntu = new NumberTickUnit(num / 4);

					NumberAxis numberaxis = (NumberAxis) xyplot.getDomainAxis();
					numberaxis.setTickUnit(ntu);
					numberaxis = (NumberAxis) xyplot.getRangeAxis();
					numberaxis.setTickUnit(ntu);

					monitor.worked(95);
					Thread.sleep(500);
				}
			};

			new ProgressMonitorDialog(getParentShell()).run(true, false, task);
		} catch (Throwable t) {

		}
	}

	private ValueAxis valueAxis;
	private Text xColumn;
	private Text yColumn;

	/**
	 * Reads the selected file line by line: the first line goes to firstLine and the rest go to
	 * lines.
	 */
	private void loadFileContent() throws IOException {

		// Cleared first so an early return for a directory leaves no rows from a previous file.
		lines.clear();
		File file = new File(fileValue.getText());

		if (file.isDirectory() || file == null) {
			return;
		}

		FileInputStream fin = null;
		BufferedReader bf = null;

		try {
			fin = new FileInputStream(file);
			bf = new BufferedReader(new InputStreamReader(fin));

			// For an empty file readLine returns null here and lines stays empty; fillContents
			// then stops at its lines-empty check before firstLine is used.
			firstLine = bf.readLine();

			String line;

			while ((line = bf.readLine()) != null) {
				lines.add(line);
			}

		} catch (IOException e) {
			// On a read error the partial contents are discarded before the exception is rethrown
			// to handleSelectFile.
			lines.clear();
			throw e;
		} finally {
			try {
				if (bf != null) {
					bf.close();
					fin.close();
				}
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Called on the UI thread through syncExec, so the warning dialogs below can open directly.
	 * Each early return keeps whatever the list already held.
	 */
	public void fillContents(ArrayList<org.obvelin.s2.cmm.Point> points, boolean clear) {

		if (points == null) {
			return;
		}

		if (clear) {
			points.clear();
			points.trimToSize();
		}

		int columnCount = 0;
		int xIndex = 0;
		int yIndex = 0;

		if (lines.isEmpty()) {

			HiChannelHelper.displayWarningMessageDialog(Messages.Invalid_file);
			return;
		}
		// Array copy of the data rows; the loop below indexes into it.
		String[] array = lines.toArray(new String[lines.size()]);

		// Check the header first column
		String[] column = firstLine.split(COLUMN_NUM);
		// The header must split on ':' into exactly two parts, the second being the column count;
		// for example "cols:4" gives a count of 4, while "cols:4:x" is rejected.
		if (column.length != 2) {
			HiChannelHelper.displayWarningMessageDialog(Messages.Invalid_Row);

			return;
		}
		// Check column count
		try {
			columnCount = Integer.parseInt(column[1]);
		} catch (NumberFormatException e) {
			HiChannelHelper.displayWarningMessageDialog(Messages.InvalidColumnCount);

			return;
		}
		if (columnCount <= 0) {
			HiChannelHelper.displayWarningMessageDialog(Messages.InvalidColumnCount2);

			return;
		}

		// Check column

		xIndex = Integer.parseInt(xColumn.getText().trim());

		yIndex = Integer.parseInt(yColumn.getText().trim());

		// Column numbers are 1-based and may not exceed the header count; validate has already
		// rejected zero.
		if (xIndex > columnCount || yIndex > columnCount) {
			HiChannelHelper.displayWarningMessageDialog(Messages.Invalid_Column);
			return;
		}
		String xData;
		String yData;

		// Read lines from the second
		for (int i = 0; i < lines.size(); i++) {

			String line = array[i];
			String[] columnData = line.split(COLUMN_SPIT);
			// Rows with fewer comma-separated fields than the header count are skipped; the logged
			// row number counts from the first line after the header.
			if (columnData.length < columnCount) {

				logger.debug("The row column count must be =" + columnCount + " at row " + (i + 1));

				continue;
			}

			// Converts the 1-based column numbers to array indexes. For example, with I = 2, Q = 3
			// and the row "0.1, -0.5, 0.7, 1", x is -0.5 and y is 0.7.
			xData = columnData[xIndex - 1].trim();
			yData = columnData[yIndex - 1].trim();

			if (xData.isEmpty() || yData.isEmpty()) {
				logger.debug("The row column data error at row " + (i + 1));
				continue;
			}

			try {
				double x = Double.parseDouble(xData);
				double y = Double.parseDouble(yData);

				org.obvelin.s2.cmm.Point p = new org.obvelin.s2.cmm.Point(x, y);

				points.add(p);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Shrinks the list's capacity to its final size after the rows have been added.
		points.trimToSize();

	}
	
	

	/**
	 * Entry point that only runs writeTestData.
	 */
	public static void main(String[] args) {
		writeTestData();
	}

	/**
	 * Copies the first 1,000,000 lines of a fixed input file to a fixed output file, ending each
	 * line with "\n"; a shorter input is copied whole.
	 */
	public static void writeTestData() {

		File file = new File("D:/HiChannelTest/test_file(150,0000)");

		FileInputStream fin = null;
		BufferedReader bf = null;

		FileWriter fw = null;

		int i = 0;
		try {
			fin = new FileInputStream(file);
			bf = new BufferedReader(new InputStreamReader(fin));

			fw = new FileWriter("D:/HiChannelTest/data(100,0000).out");

			String line;

			while ((line = bf.readLine()) != null) {

				fw.write((line + "\n"));

				i++;

				// The counter is checked after each write, so exactly 1,000,000 lines are written
				// when the input has at least that many.
				if (i == 1000000) {
					break;
				}
			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			try {
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				bf.close();
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
