/*
 * Shows a resizable dialog with a live chart of error-rate readings, drawn by JFreeChart inside
 * SWT through the SWT_AWT bridge. createDialogArea builds the embedded AWT frame and chart, then
 * starts a poller thread. Every 3 seconds the poller takes DataFactory's error-rate snapshot and
 * keeps only the entries newer than the last one it plotted. It adds those entries to the chart's
 * series on the AWT event thread. The poller stops once the chart composite is disposed. The chart
 * plots values on a fixed logarithmic range from 1e-8 to 1 over a sliding 60-second time window,
 * and the dialog has no button bar.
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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.obvelin.s2.ide.Messages;

public class ErrorRateMonitorDialog extends Dialog {

    private JFreeChart chart;
    private TimeSeries series;

    /**
     * Never read or written in this class.
     */
    double lastvalue;

    private Composite chartComposite;
    
    private DataFactory dataFactory;
    
    public ErrorRateMonitorDialog(Shell parentShell, DataFactory dataFactory) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.dataFactory = dataFactory;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		Composite fill = new Composite(dialogArea, SWT.BORDER);
		fill.setLayout(new FillLayout());
		fill.setLayoutData(new GridData(GridData.FILL_BOTH));

		// SWT.EMBEDDED is required for SWT_AWT.new_Frame to host an AWT frame in this composite.
		chartComposite = new Composite(fill, SWT.EMBEDDED);
		Frame frame = SWT_AWT.new_Frame(chartComposite);

		Panel panel = new Panel();
		frame.add(panel);
		panel.setLayout(new BorderLayout(0, 0));
		panel.add(createFigure());
		// Called after createFigure so that series exists before the poller can post any additions
		// to it.
		init();
		return dialogArea;
	}

	private void init() {
		new Thread(new Runnable() {
			
			// Timestamp of the newest entry already plotted; it starts null so the first pass
			// takes the whole snapshot.
			private RegularTimePeriod current = null; 
			public void run() {
				
				// Disposal is only checked at the top of each pass, so one more pass may run after
				// the dialog closes.
				while (!chartComposite.isDisposed()) {
					try {
					Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ViewData[] array = dataFactory.getErrorRateDataList();
					
					final List<ViewData> targetViewData = dataFactory.getTargetViewData(array, current);
					// Nothing newer was found, so current is left unchanged and the next pass
					// filters against the same time.
					if(targetViewData.isEmpty())
						continue;
					// the chart is painted on the AWT event thread: change its series there
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							for (ViewData viewData : targetViewData) {
								series.add(viewData.getMillisecond(), viewData.getData());
							}
						}
					});
					// The last entry is the newest because DataFactory appends in arrival order;
					// the next pass plots only entries later than it.
					current = targetViewData.get(targetViewData.size() - 1).getMillisecond();
				}
			}
		}).start();
	}

	private ChartPanel createFigure() {
        series = new TimeSeries(Messages.Time);
        TimeSeriesCollection seriesCollection = new TimeSeriesCollection(series);
        chart = createChart(seriesCollection);
        ChartPanel chartPanel = new ChartPanel(chart);
        // Turns off the context menu and mouse zoom so the user cannot change the view.
        chartPanel.setPopupMenu(null);
        chartPanel.setMouseZoomable(false);
        return chartPanel;
    }

    private JFreeChart createChart(final TimeSeriesCollection timeSeriesCollection) {
        // Legend off, tooltips on, URLs off; the plot gets a default NumberAxis that is replaced
        // below.
        JFreeChart jFreeChart = ChartFactory.createTimeSeriesChart(Messages.ErrorRateMonitor_chart, Messages.Time, Messages.ErrorRateMonitor_errorRate, timeSeriesCollection, false, true, false);

        XYPlot xyPlot = (XYPlot) jFreeChart.getPlot();
        xyPlot.setBackgroundPaint(Color.white);
        xyPlot.setRangeGridlinesVisible(true);

        @SuppressWarnings("unused")
		NumberAxis rangeAxis = (NumberAxis) xyPlot.getRangeAxis();
        ValueAxis va = xyPlot.getDomainAxis();
        // Auto-range the time axis to the latest 60,000 ms, so the chart scrolls to show the last
        // minute.
        va.setFixedAutoRange(60000);

        xyPlot.setDomainGridlinesVisible(false);
        xyPlot.setRangeGridlinePaint(Color.black);

        LogarithmicAxis logAxis = new LogarithmicAxis(Messages.ErrorRateMonitor_errorRate);
        // With strict checking off, values of zero or below do not raise an error when plotted on
        // the log axis.
        logAxis.setStrictValuesFlag(false);
        // 1 / 10^8 gives a lower bound of 1e-8, eight decades below the upper bound of 1;
        // auto-range is turned off below, so the range stays fixed.
        logAxis.setRange((1d / Math.pow(10, 8)),1);

        // Tick labels use exponent notation rather than the 10^n form.
        logAxis.setExpTickLabelsFlag(true);
        logAxis.setLog10TickLabelsFlag(false);

        logAxis.setAllowNegativesFlag(false);
        logAxis.setAutoRange(false);
        logAxis.setAutoRangeNextLogFlag(false);
        logAxis.setVisible(true);
        xyPlot.setRangeAxis(logAxis);

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        // Series 0 is the only series in the collection: a red 2-pixel line with no point markers.
        renderer.setSeriesPaint(0, Color.red);
        renderer.setSeriesStroke(0, new BasicStroke(2));
        renderer.setSeriesShapesVisible(0, false);
        xyPlot.setRenderer(renderer);

        return jFreeChart;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.ErrorRateMonitor_error_monitor);
    }

    @Override
    protected Point getInitialSize() {
        Point p = super.getInitialSize();
        Shell shell = getShell();
        // The shell is packed, but the returned size is always 800 by 600, whatever the superclass
        // computed.
        shell.pack();
        p.x = 800;
        p.y = 600;
        return p;
    }
    
    @Override
    protected Control createButtonBar(Composite parent) {
    	return parent;
    }
}
