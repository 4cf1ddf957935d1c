package com.obvelin.huawei.tests.s2.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvelin.s2.advance.ConstellationView;
import org.obvelin.s2.cmm.Point;

import com.obvelin.huawei.tests.TestSupport;
import com.obvelin.huawei.tests.UIThread;

/**
 * The constellation view reads a file of I/Q samples (header "x:&lt;columns&gt;", then CSV rows), draws the chosen
 * I and Q columns as a scatter, and its combo sets the axis range.
 */
public class ConstellationViewTest {

	@TempDir
	File dir;

	@Test
	public void samplesAreDrawnAndTheComboSetsTheAxisRange() throws Exception {
		// every data row counts, the first one too; a row with fewer columns than the header says is skipped
		final File file = new File(dir, "iq.csv");
		// header x:3 means three columns; "5,6" has two and is skipped, so three points remain and
		// the third column is never plotted
		Files.write(file.toPath(), "x:3\n1,1,9\n-2,3,9\n3,-4.5,9\n5,6\n".getBytes());
		UIThread.call(() -> {
			ConstellationView view = new ConstellationView(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			view.setBlockOnOpen(false);
			view.open();
			try {
				((Text) TestSupport.get(view, "fileValue")).setText(file.getPath());
				// what choosing a file in the dialog would run
				TestSupport.call(view, "loadFileContent");
				((Text) TestSupport.get(view, "xColumn")).setText("1");
				((Text) TestSupport.get(view, "yColumn")).setText("2");
				Fields.click((Button) TestSupport.get(view, "plotButton"));

				@SuppressWarnings("unchecked")
				List<Point> points = (List<Point>) TestSupport.get(view, "dataList");
				// sorted as strings, so the order of dataList does not matter, e.g. "-2.0,3.0"
				// sorts before "1.0,1.0"
				TreeSet<String> drawn = new TreeSet<String>();
				for (Point p : points) {
					drawn.add(p.getX() + "," + p.getY());
				}
				assertEquals("[-2.0,3.0, 1.0,1.0, 3.0,-4.5]", drawn.toString());
				assertEquals(3, TestSupport.call(TestSupport.get(view, "xydataset"), "getItemCount", 0));

				Combo range = (Combo) TestSupport.get(view, "combo");
				// Combo.select sends no Selection event, so the listener that sets the range is
				// notified by hand
				range.select(range.indexOf("16"));
				range.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				// jfreechart is read from the class, not from the view
				Object plot = TestSupport.call(TestSupport.get(ConstellationView.class, "jfreechart"), "getXYPlot");
				// range 16 gives symmetric axes, -16 to 16 on both
				assertEquals(16.0, TestSupport.call(TestSupport.call(plot, "getDomainAxis"), "getUpperBound"));
				assertEquals(-16.0, TestSupport.call(TestSupport.call(plot, "getRangeAxis"), "getLowerBound"));
			} finally {
				view.close();
			}
			return null;
		});
	}
}
