package org.obvelin.s2.advance;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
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
import org.eclipse.swt.widgets.Widget;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.obvelin.s2.cmm.Complex;
import org.obvelin.s2.cmm.FFT;
import org.obvelin.s2.cmm.Point;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.FunctionSetting;
import org.obvelin.s2.privilege.PrivilegeManager;
import org.obvelin.s2.runtime.FunctionManager;
import org.obvelin.s2.runtime.FunctionManualInvocationTask;
import org.obvelin.s2.util.ControlFactory;
import org.obvelin.s2.util.DataHelper;
import org.obvelin.s2.util.HiChannelHelper;

public class SpectrumView extends Dialog {
	/**
	 * Matches any run of digits, '.' and '-' in any order, so the Ymax box accepts partial input
	 * such as "-" or "1." while typing; vaild does the real double parse.
	 */
	Pattern defalutPattern = Pattern.compile("[0-9.-]{0,}");

	/**
	 * Sized for the eleven FFT lengths 2^6..2^16 that initField writes in; the loop there must
	 * produce exactly this many entries.
	 */
	private String[] items = new String[11];
	private Button functionButton;
	private Button fileButton;
	private Text fileValue;

	private Combo fftCombo;
	private Text maxValue;
	private Text minValue;
	private Text maxYValue;
	private Text dbValue;
	private Text avgValue;

	private ValueAxis valueAxis;

	/**
	 * Default shown in the Ymax box; vaild also checks the dB-per-division value against this
	 * static value rather than the typed Ymax.
	 */
	private static double yMax = 150;

	/**
	 * 63 is 64 - 1, the last bin for the first FFT choice selected by initField.
	 */
	private static int xMax = 63;
	private static int xMin = 0;

	/**
	 * Default dB per division shown in the dB box.
	 */
	private static int unit = 10;
	private Composite chartComposite;

	/**
	 * Separates the fields of one data row in the file source.
	 */
	public static final String COLUMN_SPIT = ",";
	public static final String ROW_SPIT = "\n";

	static final Pattern pattern = Pattern.compile("[0-9]*");

	/**
	 * SPIT2 and SPIT are the braces that wrap one point in function output, P_SPIT separates
	 * points and XY_SPIT separates x from y, as in "{1.0,2.0}#{3,4}".
	 */
	public static String SPIT = "}";
	public static String SPIT2 = "{";
	private static String P_SPIT = "#";
	private static String XY_SPIT = ",";

	/**
	 * Static, so it is shared by every SpectrumView instance; parseFile refills it for each file
	 * block.
	 */
	private static ArrayList<Point> filePoints = new ArrayList<Point>();

	/**
	 * Static like filePoints; getPointFromReturnData refills it through parsePoint for each block
	 * of function output.
	 */
	private static ArrayList<Point> functionPoints = new ArrayList<Point>();

	/**
	 * One FFT output per averaged block, in the order collected; calcAvgPower reads at most the
	 * first avg entries.
	 */
	private ArrayList<Complex[]> groups = new ArrayList<Complex[]>();

	DataFactory dataFactory;

	/**
	 * Separates the header label from the column count on the file's first line, so "columns:4"
	 * yields 4.
	 */
	public static final String COLUMN_NUM = ":";

	/**
	 * Header line read once per Calculate before any block, so it is never parsed as data;
	 * parseFile takes the column count from it.
	 */
	private String firstLine = "";

	/**
	 * Raw text rows of the current file block only; Calculate clears it before each block.
	 */
	private ArrayList<String> lines = new ArrayList<String>();

	/**
	 * Last averaged spectrum in dB, one value per bin; it survives between plots so Re-plot can
	 * redraw it without collecting again.
	 */
	double[] result = null;

	static Logger logger = Logger.getLogger(ConstellationView.class);

	public SpectrumView(Shell parentShell, DataFactory dataFactory) {
		super(parentShell);
		// Adds RESIZE to the default dialog style so the chart can be enlarged.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.dataFactory = dataFactory;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.SpectrumView_spectrumView);
	}

	/**
	 * Packs the shell but then returns a fixed 800 x 520 size, whatever the packed size was.
	 */
	protected org.eclipse.swt.graphics.Point getInitialSize() {
		org.eclipse.swt.graphics.Point p = super.getInitialSize();
		Shell shell = getShell();

		shell.pack();
		p.x = 800;
		p.y = 520;
		return p;
	}

	/**
	 * Builds a six-column grid holding the chart, which spans five columns and three rows, plus
	 * the source settings, the axis settings and the buttons. initField runs last because it fills
	 * and enables widgets that must already exist.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite contents = new Composite(area, SWT.NONE);
		contents.setLayout(new GridLayout(6, false));
		contents.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite figureControl = new Composite(contents, SWT.BORDER);

		figureControl.setLayout(new FillLayout());
		figureControl.setLayoutData(createFigureGridData(5));

		// SWT.EMBEDDED is required for SWT_AWT.new_Frame; the AWT Panel then hosts the JFreeChart
		// ChartPanel.
		chartComposite = new Composite(figureControl, SWT.EMBEDDED);
		Frame frame = SWT_AWT.new_Frame(chartComposite);
		Panel panel = new Panel();
		frame.add(panel);
		panel.setLayout(new BorderLayout(0, 0));

		panel.add(createFigure());

		Composite set = new Composite(contents, SWT.NONE);
		set.setLayout(new GridLayout(5, false));
		set.setLayoutData(createTopAlignedGridData());
		// fft length
		Label fftLabel = new Label(set, SWT.NONE);
		fftLabel.setText(Messages.SpectrumView_fft);

		fftCombo = new Combo(set, SWT.READ_ONLY);
		fftCombo.setLayoutData(createGridData(4));
		// Stores the chosen length in fft, which is the block size used when splitting file or
		// function data, and moves the x axis upper bound and the Xmax box to fft - 1; choosing
		// 256 sets both to 255.
		fftCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				xyplot = (XYPlot) jfreechart.getPlot();
				fft = Integer.parseInt(fftCombo.getText());
				ValueAxis axis = xyplot.getDomainAxis();
				int max = fft - 1;
				axis.setUpperBound(max);
				maxValue.setText(max + "");

				updatePlotButtonStatus();

			}
		});

		// function

		functionButton = new Button(set, SWT.CHECK);
		functionButton.setText(Messages.SpectrumView_function);
		functionButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleFunction();

				updatePlotButtonStatus();
			}
		});

		// Without a function manager an empty read-only combo is still created, so later code can
		// use functionName without a null check.
		if (dataFactory.getFunctionManager() == null) {
			functionName = new Combo(set, SWT.READ_ONLY);
		} else {
			// The preselected name comes from the model's spectrum function setting, or is "" when
			// none is stored.
			FunctionSetting setting = dataFactory.getModel()
					.getAdvanceSettings().getSpectrumFunction();
			String selectName = null;
			if (setting != null && setting.getName() != null) {
				selectName = setting.getName();
			} else {
				selectName = "";
			}
			Set<String> data = new HashSet<String>();
			data.add(selectName);
			// Developers get every function name known to the manager, and their choice is written
			// back into the model setting; other users see only the saved name.
			if (PrivilegeManager.isDeveloper()) {
				functionName = ControlFactory.createSelectComboWithNotExist(set,
						dataFactory.getFunctionManager().getFunctionMap()
								.keySet(), selectName, SWT.READ_ONLY);
				functionName.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						DataModel model = dataFactory.getModel();
						if (model == null) {
							HiChannelHelper
									.displayWarningMessageDialog(Messages.SpectrumView_dataModelNotFound);
							return;
						}
						model.getAdvanceSettings().getSpectrumFunction()
								.setName(functionName.getText());
					}
				});

			} else {
				functionName = ControlFactory.createSelectComboWithNotExist(set,
						data, selectName, SWT.READ_ONLY);
			}

		}

		// Added in every branch above, so any function change re-enables Plot.
		functionName.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				updatePlotButtonStatus();
			}
		});

		functionName.setLayoutData(createGridData(4));

		// file
		fileButton = new Button(set, SWT.CHECK);
		fileButton.setText(Messages.File);
		fileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleFileSelection();
				updatePlotButtonStatus();
			}
		});
		fileValue = new Text(set, SWT.BORDER | SWT.READ_ONLY);
		fileValue.setLayoutData(createGridData(4));
		// The path box is read-only; a mouse click opens the file chooser instead.
		fileValue.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				handleFileValue();
				updatePlotButtonStatus();
			}
		});

		fileValue.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				updatePlotButtonStatus();

			}
		});

		Label columnLab = new Label(set, SWT.NONE);
		columnLab.setText(Messages.Column);

		new Label(set, SWT.NONE).setText(Messages.I);

		// xColumn (I) and yColumn (Q) take 1-based column numbers; verifyListener rejects any edit
		// that would not leave an integer.
		xColumn = new Text(set, SWT.BORDER);
		xColumn.addVerifyListener(verifyListener);
		xColumn.addModifyListener(modifyListener);

		new Label(set, SWT.NONE).setText(Messages.Q);

		yColumn = new Text(set, SWT.BORDER);
		yColumn.addVerifyListener(verifyListener);
		yColumn.addModifyListener(modifyListener);

		GridData textData = new GridData();
		// Fixed width shared by the axis and average text boxes below.
		textData.widthHint = 80;

		// adv

		Composite com = new Composite(contents, SWT.NONE);
		com.setLayout(new GridLayout(3, false));
		com.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		Label xMaxLabel = new Label(com, SWT.NONE);
		xMaxLabel.setText(Messages.Xmax);
		maxValue = new Text(com, SWT.BORDER);
		maxValue.setText(xMax + "");
		maxValue.addVerifyListener(verifyListener);
		maxValue.setLayoutData(textData);

		Label xMaxRangeLabel = new Label(com, SWT.NONE);
		// N is the FFT length; vaild enforces these ranges and the ones shown below.
		xMaxRangeLabel.setText("(1~N-1)");

		Label xMinLabel = new Label(com, SWT.NONE);
		xMinLabel.setText(Messages.Xmin);
		minValue = new Text(com, SWT.BORDER);
		minValue.setText(xMin + "");
		minValue.addVerifyListener(verifyListener);
		minValue.setLayoutData(textData);

		Label xMinRangeLabel = new Label(com, SWT.NONE);
		xMinRangeLabel.setText("(0~N-2)");

		Label yMaxLabel = new Label(com, SWT.NONE);
		yMaxLabel.setText(Messages.Ymax);
		maxYValue = new Text(com, SWT.BORDER);
		maxYValue.setText(yMax + "");
		// Ymax uses the looser pattern listener so decimals and a minus sign can be typed.
		maxYValue.addVerifyListener(verifyDoubleListener);
		maxYValue.setLayoutData(textData);

		new Label(com, SWT.NONE);
		Label dbLabel = new Label(com, SWT.NONE);
		dbLabel.setText("?db/div");
		dbValue = new Text(com, SWT.BORDER);
		dbValue.setText(unit + "");
		dbValue.addVerifyListener(verifyListener);
		dbValue.setLayoutData(textData);

		Label dbRangeLabel = new Label(com, SWT.NONE);
		dbRangeLabel.setText("(1~20)");

		Label avgLabel = new Label(com, SWT.NONE);
		avgLabel.setText(Messages.SpectrumView_avg);
		avgValue = new Text(com, SWT.BORDER);
		avgValue.setText("1");
		avgValue.addVerifyListener(verifyListener);
		avgValue.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {

				updatePlotButtonStatus();

			}
		});

		avgValue.setLayoutData(textData);
		Label avgRangeLabel = new Label(com, SWT.NONE);
		avgRangeLabel.setText("(1~100)");

		Label unitLabel = new Label(com, SWT.NONE);
		unitLabel.setLayoutData(createGridData(3));
		unitLabel.setText(Messages.Unit);

		// buttons
		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.horizontalAlignment = GridData.CENTER;
		Composite config = new Composite(contents, SWT.NONE);
		config.setLayout(new GridLayout(2, false));
		config.setLayoutData(gridData);

		GridData btnData = new GridData();
		btnData.widthHint = 80;
		btnData.horizontalSpan = 2;

		GridData btnData2 = new GridData();
		btnData2.widthHint = 80;

		// Plot collects fresh data, while Re-plot only redraws the stored result with the current
		// axis settings.
		plotButton = new Button(config, SWT.NONE);
		plotButton.setText(Messages.Plot);
		plotButton.setLayoutData(btnData);
		plotButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				handlePlotPointByData(true);

			}
		});

		rePlotButton = new Button(config, SWT.NONE);
		rePlotButton.setText(Messages.Re_plot);
		rePlotButton.setLayoutData(btnData2);
		rePlotButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				handlePlotPointByData(false);
			}
		});

		Button saveButton = new Button(config, SWT.NONE);
		saveButton.setText(Messages.SpectrumView_save);
		saveButton.setLayoutData(btnData2);
		saveButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				// Exports the chart as a 600 x 500 PNG.
				saveAsFile(jfreechart, 600, 500);
			}
		});

		Button clearButton = new Button(config, SWT.NONE);
		clearButton.setText(Messages.Clear);
		clearButton.setLayoutData(btnData);
		clearButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				// clearAll leaves result as is, so Re-plot can still redraw the previous spectrum
				// after Clear.
				clearAll();
				updatePlotButtonStatus();
				series.clear();
			}
		});

		initField();

		return area;
	}

	/**
	 * Runs only when both vaild and validateFile pass. The progress dialog forks a non-cancelable
	 * worker, but the whole body runs through syncExec on the display thread because it reads
	 * widgets and opens warning dialogs. When isPlot is true, data is collected and averaged
	 * again; when false, the stored result is drawn with new axes.
	 */
	public void handlePlotPointByData(final boolean isPlot) {

		if (vaild()) {

			if (validateFile()) {

				try {

					IRunnableWithProgress op = new IRunnableWithProgress() {
						public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									monitor.beginTask("Updating", 100);
									monitor.setTaskName("Updating");
									if (isPlot) {
										// A fresh Plot drops the previous points and FFT groups so
										// the new average does not mix in stale blocks.
										clearAll();
									}
									series.clear();

									// Applies the axis ranges from the text boxes on every run;
									// this is what Re-plot changes.
									setPlot();

									monitor.setTaskName("Collecting data");

									if (isPlot) {
										boolean doIt = Calculate();

										if (!doIt) {
											HiChannelHelper
													.displayWarningMessageDialog(Messages.SpectrumView_CollectDataFailed);
											logger.warn("collecting data failed");
											return;
										} else {
											// result is replaced only when Calculate succeeds;
											// after a failure the previous spectrum is kept.
											result = calcAvgPower();
										}
									}

									// Reached on a Re-plot before any successful Plot, or when no
									// block produced an FFT group.
									if (result == null) {
										HiChannelHelper
												.displayWarningMessageDialog(Messages.SpectrumView_NoDataCanBeShown);
										logger.warn("no data can be shown");
										return;
									}

									logger.info("Spectrum view: Result size:" + result.length);

									// x is the bin index 0..N-1; the Xmin/Xmax axis bounds choose
									// which bins are visible.
									for (int i = 0; i < result.length; i++) {
										series.add(i, result[i]);
									}

									// Stays this way until any input change calls
									// updatePlotButtonStatus, which swaps the states back.
									plotButton.setEnabled(false);

									rePlotButton.setEnabled(true);

									monitor.worked(95);

									monitor.setTaskName("Updating");

									try {
										// Blocks the display thread for half a second after the
										// series is filled.
										Thread.sleep(500);
									} catch (InterruptedException e1) {

										e1.printStackTrace();
									}

								}
							});

						}
					};

					ProgressMonitorDialog dialog = new ProgressMonitorDialog(getParentShell());
					// fork = true, cancelable = false.
					dialog.run(true, false, op);

				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Empties the static point lists, which every instance shares, plus groups and lines; the
	 * series and result are left untouched.
	 */
	public void clearAll() {
		filePoints.clear();
		functionPoints.clear();
		groups.clear();
		lines.clear();
	}

	/**
	 * Runs the selected function through FunctionManualInvocationTask on a new thread and waits up
	 * to 5000 ms for its reply. Any exception from get, including timeout, interruption or a
	 * failure inside the task, is reported as a timeout. DataHelper.parseExcuteResult splits the
	 * reply into a status in [0] and a payload in [1]; the payload is returned, or null after a
	 * warning. Because this is called inside syncExec, the UI waits for the whole call.
	 */
	private String getDataFromFunctionName() {
		FunctionManager functionManager = dataFactory.getFunctionManager();

		if (functionManager == null) {
			HiChannelHelper
					.displayWarningMessageDialog(Messages.SpectrumView_functionManagerNotFound);
			return null;
		}

		String function = functionName.getText();

		if (function == null || function.isEmpty()) {
			HiChannelHelper.displayWarningMessageDialog(Messages.NoFunctionBound);
			return null;
		}

		// The name must be a key in the manager's function map; otherwise InvalidFunction is
		// shown.
		if (functionManager.getFunctionMap().get(function) != null) {

			FunctionManualInvocationTask manualInvocationTask = new FunctionManualInvocationTask(
					function, "", functionManager, false,
					dataFactory.getModel());

			FutureTask<String> futureTask = new FutureTask<String>(
					manualInvocationTask);

			Thread newThread = new Thread(futureTask);

			newThread.start();

			String reponse = null;
			try {
				reponse = futureTask.get(5000, TimeUnit.MILLISECONDS);
			} catch (Exception e1) {
				HiChannelHelper
						.displayWarningMessageDialog(NLS.bind(
								Messages.TimeOut, function));

				logger.warn("Specturm View:Timeout,can not receive data");

				return null;
			}

			String[] result = DataHelper.parseExcuteResult(reponse);

			if (result == null || result[0] == null || result[1] == null) {
				HiChannelHelper.displayWarningMessageDialog(NLS.bind(
						Messages.ValueFormatError, function));

				logger.warn("Specturm View:recevied data format error");
				return null;
			}

			if (DataHelper.isFailed(result[0])) {
				HiChannelHelper.displayWarningMessageDialog(NLS.bind(
						Messages.HaveErrorMessage, new Object[] {
								function, result[0] }));

				logger.warn("Specturm View:fucntion executed error");
				return null;
			}

			return result[1];

		} else {
			HiChannelHelper.displayWarningMessageDialog(Messages.InvalidFunction);
			return null;
		}

	}

	/**
	 * Checks the rules in order and shows only the first failure. With fft 64: Xmax must be 1..63,
	 * Xmin must be 0..62 and below Xmax, dB must be 1..20 and not above the static yMax, avg must
	 * be 1..100, and Ymax must parse as a double. The integer parses rely on verifyListener having
	 * kept those boxes numeric.
	 */
	public boolean vaild() {

		String message = "";

		if (!fileButton.getSelection() && !functionButton.getSelection()) {
			message = Messages.SpectrumView_selectSource;
		} else if (maxValue.getText().equals("")) {
			message = Messages.SpectrumView_xMaxNotBeNull;
		} else if (minValue.getText().equals("")) {
			message = Messages.SpectrumView_xMinNotBeNull;
		} else if (dbValue.getText().equals("")) {
			message = Messages.SpectrumView_dbNotBeNull;
		} else if (avgValue.getText().equals("")) {
			message = Messages.SpectrumView_avgNotBeNull;
		} else {

			// These locals hide the static xMax and xMin defaults; the statics are not changed.
			int xMax = Integer.parseInt(maxValue.getText());
			int xMin = Integer.parseInt(minValue.getText());
			int dbNum = Integer.parseInt(dbValue.getText());
			int avgNum = Integer.parseInt(avgValue.getText());
			int selectNum = Integer.parseInt(fftCombo.getText());

			if (xMax < 1 || xMax > selectNum - 1) {
				message = Messages.SpectrumView_invalidXmax;
			} else if (xMin < 0 || xMin > selectNum - 2) {
				message = Messages.SpectrumView_invalidXmin;
			} else if ((dbNum < 1 || dbNum > 20) || dbNum > yMax) {
				message = Messages.SpectrumView_invalidDB;
			} else if (avgNum < 1 || avgNum > 100) {
				message = Messages.SpectrumView_invalidAvg;
			} else if (xMin >= xMax) {
				message = Messages.SpectrumView_invalidXminAndXmax;
			} else {
				try {
					Double.parseDouble(maxYValue.getText());
				} catch (NumberFormatException e) {
					message = Messages.SpectrumView_invalidYmax;
				}
			}

		}

		if (!message.equals("")) {
			HiChannelHelper.displayWarningMessageDialog(message);
			return false;
		}

		return true;
	}

	String message = "";

	/**
	 * While the function checkbox is enabled, which means the file source is not chosen, a checked
	 * function needs a name. Otherwise a checked file source needs a path and at least one column
	 * number. Only both columns empty is rejected; a single empty column makes that component zero
	 * in collectionPoint.
	 */
	public boolean validateFile() {

		if (functionButton.isEnabled()) {
			if (functionButton.getSelection() && functionName.getText().isEmpty()) {
				HiChannelHelper.displayWarningMessageDialog(Messages.SpectrumView_selectFunction);
				return false;
			}
		} else if (fileButton.isEnabled() && fileButton.getSelection()) {

			if (fileValue.getText().isEmpty()) {
				HiChannelHelper.displayWarningMessageDialog(Messages.Select_file);
				return false;
			} else if (xColumn.getText().isEmpty() && yColumn.getText()
				.isEmpty()) {
				HiChannelHelper
						.displayWarningMessageDialog(Messages.InputColumnNumber);
				return false;
			}

		}

		return true;

	}

	/**
	 * Creates the one series that plotting fills; createFigure calls this so the series and chart
	 * share it, and Clear and Plot work on the same series reference.
	 */
	public XYSeriesCollection createDataset() {
		dataset = new XYSeriesCollection();
		series = new XYSeries(Messages.Serie_name);
		dataset.addSeries(series);
		return dataset;
	}

	/**
	 * The popup menu and mouse zoom are turned off, so only the text boxes change the visible
	 * range; the range axis uses integer ticks until setPlot sets a fixed tick of db.
	 */
	public ChartPanel createFigure() {
		jfreechart = ChartFactory.createXYLineChart(
			Messages.SpectrumView_spectrumView, // chart
			// title
			"X", // x axis label
			"Y", // y axis label
			createDataset(), // data
			PlotOrientation.VERTICAL, true, // include legend
			true, // tooltips
			false // urls
			);

		configFont(jfreechart);

		jfreechart.setBackgroundPaint(Color.white);

		xyplot = (XYPlot) jfreechart.getPlot();
		xyplot.setBackgroundPaint(Color.lightGray);
		xyplot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
		xyplot.setDomainGridlinePaint(Color.white);
		xyplot.setRangeGridlinePaint(Color.white);

		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) xyplot
				.getRenderer();
		renderer.setSeriesPaint(0, Color.blue);
		renderer.setShapesVisible(false);
		renderer.setShapesFilled(false);

		NumberAxis rangeAxis = (NumberAxis) xyplot.getRangeAxis();
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		ChartPanel chartPanel = new ChartPanel(jfreechart);
		chartPanel.setPopupMenu(null);

		chartPanel.setMouseZoomable(false);

		return chartPanel;
	}

	private void configFont(JFreeChart chart) {
		Font xfont = new Font(Messages.SpectrumView_font, Font.BOLD, 12);// X轴
		Font yfont = new Font(Messages.SpectrumView_font, Font.BOLD, 20);// Y轴
		Font kfont = new Font(Messages.SpectrumView_font, Font.BOLD, 18);// 底部
		Font titleFont = new Font(Messages.SpectrumView_imageFont, Font.BOLD, 25); // 图像

		XYPlot plot = (XYPlot) chart.getPlot();
		plot.setRangeGridlinePaint(Color.BLUE);// 背景底部横虚线
		plot.setRangeGridlineStroke(new BasicStroke(1.0f));// 横线粗细

		chart.setTitle(new TextTitle(chart.getTitle().getText(), titleFont));
		// 底部
		chart.getLegend().setItemFont(kfont);

		ValueAxis domainAxis = plot.getDomainAxis();
		domainAxis.setLabelFont(xfont);// 轴标题
		domainAxis.setTickLabelFont(xfont);// 轴数值
		domainAxis.setTickLabelPaint(Color.BLUE); // 字体颜色
		// Leaves a 10% margin at each end of the x axis.
		domainAxis.setLowerMargin(0.1);
		domainAxis.setUpperMargin(0.1);
		ValueAxis rangeAxis = plot.getRangeAxis();
		rangeAxis.setLabelFont(yfont);
		rangeAxis.setTickLabelFont(yfont);
		rangeAxis.setLabelPaint(Color.RED);
	}

	/**
	 * Cancelling keeps the old path; setting the text fires the modify listener that re-enables
	 * Plot.
	 */
	protected void handleFileValue() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		String path = dialog.open();
		if (path == null) {
			return;
		}
		fileValue.setText(path);
	}

	/**
	 * Fills the FFT combo with 64, 128, ..., 65536 (2^6..2^16); Math.round turns the double power
	 * into a whole number. Starts with the function source checked and the file source, path and
	 * column boxes disabled.
	 */
	private void initField() {

		functionName.setEnabled(false);
		fileValue.setEnabled(false);

		List<String> list = new ArrayList<String>();
		for (int i = 6; i <= 16; i++) {
			long round = Math.round(Math.pow(2, i));
			String s = round + "";
			list.add(s);
		}

		for (int i = 0; i < list.size(); i++) {
			items[i] = list.get(i);
		}

		fftCombo.setItems(items);
		fftCombo.select(0);
		fileButton.setEnabled(false);
		functionButton.setSelection(true);
		functionName.setEnabled(true);
		xColumn.setEnabled(false);
		yColumn.setEnabled(false);

		rePlotButton.setEnabled(false);

	}

	/**
	 * Checking the file source disables the function checkbox, so the two sources cannot both be
	 * checked; unchecking restores it.
	 */
	protected void handleFileSelection() {
		if (fileButton.getSelection()) {
			functionButton.setEnabled(false);
			fileValue.setEnabled(true);
			xColumn.setEnabled(true);
			yColumn.setEnabled(true);
		} else {
			functionButton.setEnabled(true);
			fileValue.setEnabled(false);
			xColumn.setEnabled(false);
			yColumn.setEnabled(false);

		}
	}

	/**
	 * Mirror of handleFileSelection for the function source.
	 */
	protected void handleFunction() {
		if (functionButton.getSelection()) {
			functionName.setEnabled(true);
			fileButton.setEnabled(false);
		} else {
			fileButton.setEnabled(true);
			functionName.setEnabled(false);
		}

	}

	private GridData createGridData(int span) {
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = span;
		return data;
	}

	private GridData createTopAlignedGridData() {
		GridData data = new GridData(GridData.FILL_VERTICAL);
		data.verticalAlignment = GridData.BEGINNING;
		return data;
	}

	/**
	 * Spans three rows so the chart sits beside the stacked settings groups.
	 */
	private GridData createFigureGridData(int span) {
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = span;
		data.verticalSpan = 3;
		return data;
	}

	/**
	 * The y axis runs from Ymax down divisionCount divisions of db each: Ymax 150 and db 10 give
	 * 50..150 with a tick every 10. The x axis runs from Xmin to Xmax. All text is parsed
	 * directly, so this expects vaild to have run.
	 */
	public void setPlot() {
		int db = Integer.parseInt(dbValue.getText());
		double yMaxValue = Double.parseDouble(maxYValue.getText());
		double yMinValue = yMaxValue - divisionCount * db;
		xyplot = (XYPlot) jfreechart.getPlot();
		valueAxis = xyplot.getDomainAxis();
		valueAxis.setLowerBound(Integer.parseInt(minValue.getText()));
		valueAxis.setUpperBound(Integer.parseInt(maxValue.getText()));
		valueAxis = xyplot.getRangeAxis();
		valueAxis.setRange(yMinValue, yMaxValue);
		NumberAxis numberAxis = (NumberAxis) xyplot.getRangeAxis();
		numberAxis.setAutoTickUnitSelection(false);
		NumberTickUnit ntu = new NumberTickUnit(db);
		numberAxis.setTickUnit(ntu);
	}

	/**
	 * Cancel or an empty path returns without a message. When the file cannot be opened, the
	 * failure message is still shown because finally runs after the return; other I/O errors are
	 * only printed. Errors while closing the stream are ignored.
	 */
	public void saveAsFile(final JFreeChart chart, final int width, final int height) {

		FileOutputStream out = null;
		String message = null;
		try {

			FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);

			dialog.setFilterExtensions(new String[] { "*.png", "*.*" });

			String outputPath = dialog.open();

			if (outputPath == null) {
				return;
			} else if (outputPath.isEmpty()) {
				return;
			}

			out = new FileOutputStream(outputPath);

			ChartUtilities.writeChartAsPNG(out, chart, width, height);

			out.flush();

			message = Messages.SpectrumView_saveSuccess;

		} catch (FileNotFoundException e) {
			message = Messages.SpectrumView_saveFaild;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {

				}
			}

			if (message != null) {
				MessageDialog.openInformation(getShell(), Messages.SpectrumView_Information, message);
			}

		}

	}

	/**
	 * Appends at most fft more lines from the reader to lines. i runs from fft*index and the loop
	 * stops after the line where i reaches fft*(index+1) - 1: with fft 64 and index 1, i goes
	 * 64..127, which is 64 lines. Since the reader keeps its position, calls with index 0, 1, ...
	 * read consecutive blocks; near the end of the file a block can be shorter or empty.
	 */
	private void loadFileContent(BufferedReader bf, int index)
		throws IOException {

		String str;

		int i = fft * index;

		while ((str = bf.readLine()) != null) {

			lines.add(str);

			if (i == fft * (index + 1) - 1) {
				break;
			}

			i++;

		}
	}

	/**
	 * For the function source, the data is fetched once, split on '#', and each of the avg blocks
	 * of fft entries is parsed and transformed. For the file source, the header is read once, then
	 * avg consecutive blocks of fft rows are read, parsed and transformed. Returns false on
	 * missing data, output without '#', a directory path or I/O errors. Blocks that yield no
	 * points are skipped by fftData, so groups can end up with fewer than avg entries.
	 */
	public boolean Calculate() {

		boolean success = true;

		int avg = Integer.parseInt(avgValue.getText());

		if (functionButton.getSelection()) {

			String data = getDataFromFunctionName();

			if (data == null || data.isEmpty()) {

				return false;

			}

			if (data.indexOf(P_SPIT) == -1) {

				logger.warn("Return data not contains '#' flag.");
				return false;

			}

			String[] split = data.split(P_SPIT);

			if (split == null || split.length == 0) {

				return false;

			}

			logger.info("Return data size:" + split.length);

			for (int i = 0; i < avg; i++) {
				functionPoints.clear();
				getPointFromReturnData(split, i);
				fftData(functionPoints);

			}

		} else {
			File file = new File(fileValue.getText());

			if (file.isDirectory()) {
				return false;
			}

			if (file == null) {
				return false;
			}

			FileInputStream fin = null;
			BufferedReader bf = null;

			try {
				fin = new FileInputStream(file);
				bf = new BufferedReader(new InputStreamReader(fin));
				// Consumed before any block, so the header line is not parsed as data.
				firstLine = bf.readLine();

				for (int i = 0; i < avg; i++) {

					// Reset per block so parseFile sees only the current block's rows.
					lines.clear();

					loadFileContent(bf, i);
					parseFile();

					fftData(filePoints);
				}

			} catch (IOException e) {
				e.printStackTrace();
				logger.warn("SpectrumView load data from file error", e);
				success = false;
			} finally {

				if (bf != null) {
					try {
						bf.close();
					} catch (IOException e) {
						e.printStackTrace();
						logger.warn("SpectrumView close io stream error", e);
						success = false;
					}
				}

				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
						logger.warn("SpectrumView close io stream error", e);
						success = false;
					}
				}

			}

		}
		return success;

	}

	/**
	 * Packs the points into N complex samples, with x as the real part and y as the imaginary
	 * part. Longer inputs are truncated and shorter ones are zero-padded, so 40 points with N 64
	 * get 24 zeros. An empty list adds no group, and each transform is appended to groups in block
	 * order.
	 */
	public void fftData(List<Point> list) {

		int size = list.size();

		if (size <= 0) {
			return;
		}

		// Read from the combo again; the combo listener keeps this equal to fft.
		int N = Integer.parseInt(fftCombo.getText());

		Complex[] x = new Complex[N];

		if (size >= N) {

			for (int i = 0; i < N; i++) {
				Point p = list.get(i);
				x[i] = new Complex(p.getX(), p.getY());
			}

		} else {

			for (int i = 0; i < size; i++) {
				Point p = list.get(i);
				x[i] = new Complex(p.getX(), p.getY());
			}

			for (int j = size; j < N; j++) {
				x[j] = new Complex(0, 0);
			}

		}

		// Prints every input sample to standard output before the transform.
		for (int i = 0; i < x.length; i++) {
			System.out.println(x[i]);

		}

		if (x.length == N) {
			Complex[] y = FFT.fft(x);
			groups.add(y);
		}
	}

	/**
	 * For each bin k, averages |X[k]|^2 over the first min(groups, avg) blocks and converts the
	 * mean to dB. The bin count comes from the first group; all groups from one Calculate have the
	 * same length N. Returns null when no group was collected, which handlePlotPointByData reports
	 * as nothing to show.
	 */
	public double[] calcAvgPower() {

		// $$ 10log10(mean(a(t,:).*conj(a(t,:))

		if (groups.size() == 0) {
			return null;
		}

		logger.info("group size:" + groups.size());

		int size = groups.size();

		int avg = Integer.parseInt(avgValue.getText());

		if (size > avg) {
			size = avg;
		}

		// Reused for every bin, and overwritten with that bin's value from each block.
		Complex[] temp = new Complex[size];
		int N = groups.get(0).length;
		double[] result = new double[N];

		for (int k = 0; k < N; k++) {
			for (int m = 0; m < size; m++) {
				Complex[] complexs = groups.get(m);
				temp[m] = complexs[k];
			}

			result[k] = calcMeanPowerDb(temp);
		}
		return result;
	}

	/**
	 * Sum of re^2 + im^2 divided by the count, then 10*log10. Bin values 3+4i (power 25) and 0
	 * give a mean of 12.5, so the result is about 10.97 dB. An all-zero bin gives negative
	 * infinity.
	 */
	private double calcMeanPowerDb(Complex[] values) {
		double result = 0;
		for (int i = 0; i < values.length; i++) {
			result += Math.pow(values[i].re(), 2) + Math.pow(values[i].im(), 2);
		}

		return 10.0 * Math.log10(result / values.length);
	}

	/**
	 * Scans split entries fft*index up to fft*(index+1) - 1, stopping early at the next block's
	 * first entry or at the end of the array. Malformed entries are skipped, so a block can hold
	 * fewer than fft points and is then zero-padded by fftData. With fft 64 and index 2, the scan
	 * covers entries 128..191.
	 */
	private void getPointFromReturnData(String[] split, int index) {

		String temp = null;

		for (int i = fft * index; i < split.length; i++) {

			temp = split[i];

			if (i == fft * (index + 1)) {
				break;
			}

			if (!parsePoint(temp)) {

			}
		}
	}

	/**
	 * Takes the text between the first '{' and the first '}', which must hold exactly two
	 * comma-separated doubles, and adds that point to functionPoints. "{1.5,-2}" gives (1.5, -2).
	 * "{1,2,3}" and "}{" are rejected, and so is "{1,}" because split drops the trailing empty
	 * field and leaves one part.
	 */
	private boolean parsePoint(String temp) {

		if (temp == null || temp.isEmpty()) {
			return false;
		}

		if (temp.indexOf(SPIT2) == -1 || temp.indexOf(SPIT) == -1) {
			return false;
		}

		if (temp.indexOf(SPIT2) > temp.indexOf(SPIT)) {
			return false;
		}

		temp = temp.substring(temp.indexOf(SPIT2) + 1, temp.indexOf(SPIT));

		if (temp.indexOf(XY_SPIT) == -1) {
			return false;
		}

		String[] split = temp.split(XY_SPIT);

		if (split.length != 2) {
			return false;
		}

		try {
			double x = Double.parseDouble(split[0]);
			double y = Double.parseDouble(split[1]);
			functionPoints.add(new Point(x, y));
			return true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return false;

	}

	public void parseFile() {

		filePoints.clear();

		int columnCount = 0;

		int xIndex = 0;

		int yIndex = 0;

		if (lines.isEmpty()) {
			return;
		}

		String[] array = lines.toArray(new String[lines.size()]);

		String[] column = firstLine.split(COLUMN_NUM);

		if (column.length != 2) {
			HiChannelHelper.displayWarningMessageDialog(Messages.Invalid_Row);
			return;
		}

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

		String xText = xColumn.getText().trim();

		String yText = yColumn.getText().trim();

		// When one column box is empty, isCheckEmpty marks it, and isXEmpty says which one, so
		// collectionPoint sets that component to zero.
		boolean isCheckEmpty = false;
		boolean isXEmpty = true;

		if (xText.isEmpty()) {

			isXEmpty = true;
			isCheckEmpty = true;

		} else {

			xIndex = Integer.parseInt(xText);
			if (xIndex > columnCount || xIndex == 0) {
				HiChannelHelper.displayWarningMessageDialog(Messages.Invalid_Column);
				return;
			}
		}

		if (yText.isEmpty()) {

			isXEmpty = false;
			isCheckEmpty = true;

		} else {
			yIndex = Integer.parseInt(yText);

			if (yIndex > columnCount || yIndex == 0) {
				HiChannelHelper.displayWarningMessageDialog(Messages.Invalid_Column);
				return;
			}
		}

		collectionPoint(isCheckEmpty, isXEmpty, array, columnCount, xIndex,
				yIndex);

	}

	/**
	 * Splits each row on ',' and skips rows with fewer than columnCount fields, rows whose chosen
	 * fields are empty, and rows whose values do not parse. With I = 1 and Q = 3, the row
	 * "0.5,1.2,3" becomes (0.5, 3.0); with Q left empty it becomes (0.5, 0).
	 */
	private void collectionPoint(boolean isCheckEmpty, boolean isXEmpty,
		String[] array, int columnCount, int xIndex, int yIndex) {
		String line;
		for (int i = 0; i < lines.size(); i++) {
			line = array[i];

			String[] columnData = line.split(COLUMN_SPIT);

			if (columnData.length < columnCount) {
				logger.debug("The row column count must be =" + columnCount
						+ " at row " + (i + 1));
				continue;
			}

			String xData;
			String yData;

			if (isCheckEmpty) {
				if (isXEmpty) {
					xData = "0";
					yData = columnData[yIndex - 1].trim();
				} else {
					xData = columnData[xIndex - 1].trim();
					yData = "0";
				}
			} else {
				xData = columnData[xIndex - 1].trim();
				yData = columnData[yIndex - 1].trim();
			}

			if (xData.isEmpty() || yData.isEmpty()) {
				logger.debug("The row column data error at row " + (i + 1));
				continue;
			}

			try {
				double x = Double.parseDouble(xData);
				double y = Double.parseDouble(yData);
				Point p = new Point(x, y);
				filePoints.add(p);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		filePoints.trimToSize();
	}

	/**
	 * Rebuilds the text as it would be after the edit and vetoes the edit unless it parses as an
	 * int. An empty result fails that parse too, so the last character can only be removed with
	 * backspace, which skips the check; vaild then reports an empty box.
	 */
	private VerifyListener verifyListener = new VerifyListener() {

		public void verifyText(VerifyEvent e) {

			Widget w = e.widget;

			if (w.isDisposed()) {

				return;
			}

			if (e.character == SWT.BS) {
				return;
			}

			Text text = (Text) w;

			StringBuilder sb = new StringBuilder(text.getText());

			sb.delete(e.start, e.end);

			sb.insert(e.start, e.text);

			try {

				Integer.parseInt(sb.toString());

			} catch (NumberFormatException e1) {

				e.doit = false;
			}

		}
	};

	/**
	 * Same rebuild as verifyListener, but an empty result is allowed and the rest only has to
	 * match defalutPattern. Text like "1.2.3" gets through here and is rejected by vaild's double
	 * parse.
	 */
	private VerifyListener verifyDoubleListener = new VerifyListener() {

		public void verifyText(VerifyEvent e) {

			Widget w = e.widget;

			if (w.isDisposed()) {

				return;
			}

			if (e.character == SWT.BS) {
				return;
			}

			Text text = (Text) w;

			StringBuilder sb = new StringBuilder(text.getText());

			sb.delete(e.start, e.end);

			sb.insert(e.start, e.text);

		String value = sb.toString();

		if (value.length() == 0) {
			return;
		}

		e.doit = defalutPattern.matcher(value).matches();

		}

	};

	private ModifyListener modifyListener = new ModifyListener() {

		public void modifyText(ModifyEvent e) {

			updatePlotButtonStatus();

		}

	};

	private Button plotButton;

	private Combo functionName;

	private Text xColumn;

	private Text yColumn;

	private Button rePlotButton;

	private JFreeChart jfreechart;

	private XYPlot xyplot;

	private XYSeries series;

	private XYSeriesCollection dataset;

	/**
	 * Block size in points for splitting file or function data; the FFT combo listener keeps it in
	 * step, and 64 matches the combo's first entry selected by initField.
	 */
	protected int fft = 64;

	/**
	 * Number of y-axis divisions; setPlot sets the y range to this many times the dB-per-division
	 * value.
	 */
	private int divisionCount = 10;

	/**
	 * Returns the parent without creating the standard OK and Cancel buttons, so only the dialog's
	 * own buttons appear.
	 */
	protected Control createButtonBar(Composite parent) {

		return parent;
	}

	/**
	 * Any input change enables Plot and disables Re-plot, so after a settings change the data must
	 * be collected again before Re-plot is available.
	 */
	private void updatePlotButtonStatus() {

		if (true) {
			plotButton.setEnabled(true);
			rePlotButton.setEnabled(false);
		}

	}

}
