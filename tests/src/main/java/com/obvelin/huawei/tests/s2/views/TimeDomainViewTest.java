/*
 * Writes a four-row CSV into a temporary folder, then opens the time-domain view on the UI thread
 * without blocking. It sets the chosen file and column count by reflection and fills three column
 * rows with a check, expression and style. It sets the axis bounds, calls plot and pumps events,
 * then checks the figures left in the image layer.
 */
package com.obvelin.huawei.tests.s2.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvelin.s2.advance.TimeDomainViewUpdate;

import com.obvelin.huawei.tests.TestSupport;
import com.obvelin.huawei.tests.UIThread;

/**
 * The time-domain view draws the checked columns of a data file, each in its style (line, dot, bus), with its
 * expression applied to every value (ComputeUtil) and scaled between Y min and Y max.
 */
public class TimeDomainViewTest {

	@TempDir
	File dir;

	@Test
	public void columnsAreDrawnInTheirStylesWithTheirExpressions() throws Exception {
		final File file = new File(dir, "td.csv");
		Files.write(file.toPath(), "x:3\n0,1,0\n2,2,1\n4,3,0\n6,4,1\n".getBytes());
		UIThread.call(() -> {
			TimeDomainViewUpdate view = new TimeDomainViewUpdate(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			// Without this, open would run its own event loop until the dialog closed, and the
			// test would never reach the next line.
			view.setBlockOnOpen(false);
			view.open();
			try {
				// what choosing the file in its FileDialog sets
				TestSupport.set(view, "selectFile", file);
				TestSupport.set(view, "columnCount", 3);
				Object[][] rows = (Object[][]) TestSupport.get(view, "controls");
				String[][] settings = { { "1", "/2", "line" }, { "2", "", "dot" }, { "3", "", "bus" } };
				for (int i = 0; i < settings.length; i++) {
					// Setting i goes into control row i + 1, so row 0 of the controls is never
					// touched.
					Object[] row = rows[i + 1];
					Fields.click((Button) row[0]);
					((Text) row[1]).setText(settings[i][0]);
					((Text) row[2]).setText(settings[i][1]);
					CCombo style = (CCombo) row[3];
					style.select(style.indexOf(settings[i][2]));
				}
				((Text) TestSupport.get(view, "xMaxText")).setText("4");
				((Text) TestSupport.get(view, "xMinText")).setText("1");
				((Text) TestSupport.get(view, "yMaxText")).setText("10");
				((Text) TestSupport.get(view, "yMinText")).setText("-10");
				TestSupport.call(view, "plot", true);
				while (Display.getCurrent().readAndDispatch()) {
					// the drawing is posted with asyncExec
				}

				List<String> figures = new ArrayList<String>();
				Object lineFigure = null;
				// Children whose class name does not end in Figure are skipped, and only the
				// LineFigure is kept for the pixel checks.
				for (Object figure : (List<?>) TestSupport.call(TestSupport.get(view, "imageLayer"), "getChildren")) {
					String name = figure.getClass().getSimpleName();
					if (name.endsWith("Figure")) {
						figures.add(name);
					}
					if (name.equals("LineFigure")) {
						lineFigure = figure;
					}
				}
				// Sorting by natural order makes the assertion independent of the order in which
				// the figures were added.
				figures.sort(null);
				assertEquals("[BusFigure, LineFigure, PointFigure]", figures.toString());
				// column 1 divided by 2: 0, 1, 2 on a 400-pixel-high plot from 10 down to -10
				List<?> points = (List<?>) TestSupport.get(lineFigure, "points");
				// The span from 10 to -10 covers 400 pixels, which is 20 pixels per unit, so a
				// value v lands at y = 200 - 20v.
				assertEquals(200, TestSupport.<Integer>get(points.get(0), "y"));
				assertEquals(180, TestSupport.<Integer>get(points.get(1), "y"));
				assertEquals(160, TestSupport.<Integer>get(points.get(2), "y"));
				assertEquals(4, points.size(), "a point for each row of X 1..4");
			} finally {
				// The view is closed even when an assertion fails, so it does not stay open for
				// later tests.
				view.close();
			}
			return null;
		});
	}
}
