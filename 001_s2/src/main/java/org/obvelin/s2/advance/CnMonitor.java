/*
 * Shows a resizable JFace dialog with a live JFreeChart line chart of values polled from a
 * DataFactory, plus max and min text fields that set the chart's vertical range. createDialogArea
 * lays out the SWT widgets, embeds the AWT chart through SWT_AWT, then calls init, which fills the
 * text fields and starts a polling thread. That thread sleeps 3 seconds per round, asks the
 * DataFactory for new points and queues them onto the AWT event thread, where the TimeSeries is
 * changed. Edits to the text fields are screened by verifyListener and applied by modifyListener,
 * which calls setRange. minvalue and maxvalue are shared between chart creation, the text fields
 * and setRange.
 */
package org.obvelin.s2.advance;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Panel;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.obvelin.s2.ide.Messages;

public class CnMonitor extends Dialog {

	private JFreeChart chart;

	double lastvalue = 5;

	/**
	 * Current lower and upper bounds of the value axis; they seed the chart and the text fields
	 * and are overwritten by modifyListener.
	 */
	double minvalue = 0;
	double maxvalue = 30;
	/**
	 * Width hint in pixels for the max and min text fields.
	 */
	int textwidth = 60;

	private XYPlot plot;

	private TimeSeries series;

	private Composite chartComposite;

	private ValueAxis valueAxis;

	private Text maxText;
	private Text minText;

	private DataFactory dataFactory;

	public CnMonitor(Shell parentShell, DataFactory dataFactory) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.dataFactory = dataFactory;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite contents = new Composite(area, SWT.NONE);
		// Six columns: the chart spans five and the settings panel takes the last one.
		contents.setLayout(new GridLayout(6, false));
		contents.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite figureControl = new Composite(contents, SWT.BORDER);
		figureControl.setLayout(new FillLayout());
		figureControl.setLayoutData(createGridData(5));

		// SWT.EMBEDDED is required for SWT_AWT.new_Frame to host the AWT frame that holds the
		// chart.
		chartComposite = new Composite(figureControl, SWT.EMBEDDED);
		Frame frame = SWT_AWT.new_Frame(chartComposite);
		Panel panel = new Panel();
		frame.add(panel);
		panel.setLayout(new BorderLayout(0, 0));
		// The chart must exist before init runs, because filling the text fields fires
		// modifyListener, which calls setRange on the chart.
		panel.add(createFigure());

		Composite settingControl = new Composite(contents, SWT.NONE);
		settingControl.setLayout(new GridLayout(2, false));
		settingControl.setLayoutData(createTopAlignedGridData());

		new Label(settingControl, SWT.NONE).setText(Messages.CnMonitor_cn_Max);
		maxText = new Text(settingControl, SWT.BORDER);
		GridData layoutData = new GridData();
		layoutData.widthHint = textwidth;
		maxText.setLayoutData(layoutData);
		maxText.addVerifyListener(verifyListener);
		maxText.addModifyListener(modifyListener);

		new Label(settingControl, SWT.NONE).setText(Messages.CnMonitor_cn_min);
		minText = new Text(settingControl, SWT.BORDER);
		layoutData = new GridData();
		layoutData.widthHint = textwidth;
		minText.setLayoutData(layoutData);
		minText.addVerifyListener(verifyListener);
		minText.addModifyListener(modifyListener);

		Label unitLabel = new Label(settingControl, SWT.NONE);
		unitLabel.setText(Messages.Unit);
		unitLabel.setLayoutData(createGridData(2));

		// Runs after both text fields are created, since init writes to them.
		init();
		return area;
	}

	private void init() {
		minText.setText(String.valueOf(minvalue));
		maxText.setText(String.valueOf(maxvalue));

		new Thread(new Runnable() {
			// Time period of the last point added, null until the first batch; only the polling
			// thread reads and writes it.
			private RegularTimePeriod current = null;

			@Override
			public void run() {
				// The thread ends once the dialog's chart composite is disposed, checked after
				// each 3-second sleep.
				while (!chartComposite.isDisposed()) {
					try {
						Thread.sleep(3 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ViewData[] cnValueDataList = dataFactory.getCnValueDataList();
					// An empty result skips this round and leaves current unchanged, so the next
					// query uses the same starting period.
					final List<ViewData> datalist = dataFactory.getTargetViewData(cnValueDataList, current);
					if (datalist.isEmpty()) {
						continue;
					}
					// the chart is painted on the AWT event thread: change its series there
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							for (ViewData d : datalist) {
								series.add(d.getMillisecond(), d.getData());
							}
						}
					});
					// Set on the polling thread right after queuing the batch, using its last
					// element's period.
					current = datalist.get(datalist.size() - 1).getMillisecond();
				}
			}
		}).start();

	}

	private ChartPanel createFigure() {

		series = new TimeSeries(Messages.Time);
		TimeSeriesCollection dataset = new TimeSeriesCollection(series);
		chart = createChart(dataset);
		ChartPanel chartPanel = new ChartPanel(chart);
		// Removing the popup menu and mouse zoom keeps the user from changing the view the polling
		// thread maintains.
		chartPanel.setPopupMenu(null);
		chartPanel.setMouseZoomable(false);
		return chartPanel;
	}

	private JFreeChart createChart(TimeSeriesCollection dataset) {
		// Arguments after the dataset turn off the legend, turn on tooltips and turn off URLs.
		JFreeChart newChart = ChartFactory.createTimeSeriesChart(Messages.CnMonitor_chart, Messages.Time,
				Messages.CnMonitor_value, dataset, false, true, false);

		XYPlot xyPlot = newChart.getXYPlot();
		ValueAxis axis = xyPlot.getDomainAxis();
		axis.setAutoRange(true);
		// The time axis always shows a sliding window of the most recent 60000 ms, i.e. 60
		// seconds.
		axis.setFixedAutoRange(60000.0);
		axis = xyPlot.getRangeAxis();
		axis.setRange(minvalue, maxvalue);
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		renderer.setSeriesPaint(0, Color.blue);
		renderer.setSeriesStroke(0, new BasicStroke(2.0f));
		renderer.setSeriesShapesVisible(0, false);

		xyPlot.setRenderer(renderer);
		return newChart;
	}

	public void setRange(double minvalue, double maxvalue) {

		// Equal or inverted bounds, such as min 10 and max 5, are ignored and leave the axis as it
		// was.
		if (maxvalue <= minvalue) {
			return;
		}
		plot = (XYPlot) this.chart.getPlot();
		valueAxis = plot.getDomainAxis();
		valueAxis = plot.getRangeAxis();
		valueAxis.setAutoTickUnitSelection(false);
		valueAxis.setRange(minvalue, maxvalue);
		// The cast holds because a time series chart's range axis is a NumberAxis.
		NumberAxis numberAxis = (NumberAxis) plot.getRangeAxis();
		// Ten tick intervals across the range: 0..30 gives a tick every 3.
		double unit = (maxvalue - minvalue) / 10;
		NumberTickUnit tickUnit = new NumberTickUnit(unit);
		numberAxis.setTickUnit(tickUnit);

	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// Returns the parent instead of building a button bar, so the dialog has no OK or Cancel
		// buttons.
		return parent;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.CnMonitor_monitor);
	}

	@Override
	protected Point getInitialSize() {
		Point p = super.getInitialSize();
		Shell shell = getShell();
		shell.pack();
		// The size is fixed at 800 by 600 whatever the packed size was.
		p.x = 800;
		p.y = 600;
		return p;
	}

	private GridData createGridData(int span) {
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = span;
		return data;
	}

	private GridData createTopAlignedGridData() {
		GridData data = new GridData(GridData.FILL_VERTICAL | GridData.GRAB_VERTICAL);
		data.verticalAlignment = GridData.BEGINNING;
		return data;
	}

	public static void main(String args[]) {
		CnMonitor monitor = new CnMonitor(new Shell(), null);
		monitor.open();
	}

	private VerifyListener verifyListener = new VerifyListener() {
		@Override
		public void verifyText(VerifyEvent e) {
			Widget w = e.widget;
			if (w.isDisposed()) {
				return;
			}
			// Backspace edits skip the check, so a field can be emptied; modifyListener then
			// ignores the empty text.
			if (e.character == '\b') {
				return;
			}

			Text text = (Text) w;
			// Rebuilds the text as it would be after the edit by replacing e.start..e.end with
			// e.text; typing "a" after "12" gives "12a", which is rejected.
			StringBuilder sb = new StringBuilder(text.getText());
			sb.delete(e.start, e.end);
			sb.insert(e.start, e.text);
			try {
				// reject the edit if the resulting text is not a number
				Double.parseDouble(sb.toString());
			} catch (NumberFormatException e1) {
				e.doit = false;
			}
		}
	};

	private ModifyListener modifyListener = new ModifyListener() {

		@Override
		public void modifyText(ModifyEvent e) {
			Widget w = e.widget;
			if (w.isDisposed()) {
				return;
			}
			Text text = (Text) w;
			String value = text.getText();
			// Empty text, left by backspacing, keeps the previous bound.
			if (value.isEmpty()) {
				return;
			}
			if (maxText == w) {
				maxvalue = Double.parseDouble(value);
			} else if (minText == w) {
				minvalue = Double.parseDouble(value);
			}
			// Both bounds are applied together, so setRange drops a change that would put max at
			// or below min until the other field is changed too.
			setRange(minvalue, maxvalue);
		}
	};

}
