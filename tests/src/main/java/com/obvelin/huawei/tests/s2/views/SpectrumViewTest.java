/*
 * Checks SpectrumView with a CSV file as its sample source. The view is opened without blocking on
 * the workbench shell. Its private widgets are reached through TestSupport, and Plot is pressed
 * with Fields.click, so the computed power array and chart series can be checked for a tone of
 * known amplitude. A blank Y max must bring up a modal Warning. That warning is pressed from the
 * event loop and polled for from the test thread. A DataFactory built from a config with no
 * spectrum function must still let the view open and close.
 */
package com.obvelin.huawei.tests.s2.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvelin.s2.advance.DataFactory;
import org.obvelin.s2.advance.SpectrumView;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.runtime.FunctionManager;

import com.obvelin.huawei.tests.TestSupport;
import com.obvelin.huawei.tests.UIThread;

/**
 * The spectrum view, with a file as its source, puts each block of N samples of the I/Q columns through the FFT and
 * draws the power averaged over the blocks, 10*log10(mean |X[k]|^2); it warns of a Y max that is no number, and
 * opens for a config that binds no spectrum function.
 */
public class SpectrumViewTest {

	@TempDir
	File dir;

	@Test
	public void blocksOfTheFileAreTransformedAndTheirPowerAveraged() throws Exception {
		// two blocks of 64 samples of the tone of bin 5, e^(2 pi i 5 n / 64), of amplitude 1 then 2: all their
		// power is in bin 5, 64^2 and 128^2
		int k = 5;
		StringBuilder sb = new StringBuilder("x:2\n");
		// 128 rows make two blocks of 64, one block per amplitude.
		for (int i = 0; i < 128; i++) {
			double amplitude = i < 64 ? 1 : 2;
			// The angle repeats every 64 samples, so each block holds exactly 5 cycles and no
			// power leaks into other bins.
			double angle = 2 * Math.PI * k * i / 64;
			sb.append(amplitude * Math.cos(angle)).append(',').append(amplitude * Math.sin(angle)).append('\n');
		}
		final File file = new File(dir, "tone.csv");
		Files.write(file.toPath(), sb.toString().getBytes());
		UIThread.call(() -> {
			SpectrumView view = new SpectrumView(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					new DataFactory(new DataModel(), null));
			view.setBlockOnOpen(false);
			view.open();
			try {
				Fields.click((Button) TestSupport.get(view, "functionButton"));
				Fields.click((Button) TestSupport.get(view, "fileButton"));
				((Text) TestSupport.get(view, "fileValue")).setText(file.getPath());
				((Text) TestSupport.get(view, "xColumn")).setText("1");
				((Text) TestSupport.get(view, "yColumn")).setText("2");
				((Text) TestSupport.get(view, "avgValue")).setText("2");
				// avgValue 2 matches the two blocks; Plot runs inside this UI call, so result is
				// filled once it returns.
				Fields.click((Button) TestSupport.get(view, "plotButton"));

				double[] power = (double[]) TestSupport.get(view, "result");
				assertEquals(64, power.length);
				// Block one gives |X[5]| = 64, so 4096; block two gives 128, so 16384; their mean
				// 10240 gives 10*log10(10240) ≈ 40.1 dB.
				assertEquals(10 * Math.log10((64 * 64 + 128 * 128) / 2.0), power[k], 1e-9);
				for (int bin = 0; bin < power.length; bin++) {
					if (bin != k) {
						// The other bins hold only rounding noise, far below -100 dB.
						assertTrue(power[bin] < -100, "bin " + bin + ": " + power[bin]);
					}
				}
				Object series = TestSupport.get(view, "series");
				// One series item per bin, with bin k's value plotted unchanged.
				assertEquals(64, TestSupport.call(series, "getItemCount"));
				assertEquals(power[k], ((Number) TestSupport.call(series, "getY", k)).doubleValue());
			} finally {
				view.close();
			}
			return null;
		});
	}

	@Test
	public void yMaxThatIsNoNumberIsWarnedOf() throws Exception {
		final File file = new File(dir, "samples.csv");
		// Any readable samples do here, since only the blank Y max is under test.
		Files.write(file.toPath(), "x:2\n1,0\n0,1\n".getBytes());
		final SpectrumView view = UIThread.call(() -> {
			SpectrumView v = new SpectrumView(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					new DataFactory(new DataModel(), null));
			v.setBlockOnOpen(false);
			v.open();
			Fields.click((Button) TestSupport.get(v, "functionButton"));
			Fields.click((Button) TestSupport.get(v, "fileButton"));
			((Text) TestSupport.get(v, "fileValue")).setText(file.getPath());
			((Text) TestSupport.get(v, "xColumn")).setText("1");
			((Text) TestSupport.get(v, "yColumn")).setText("2");
			((Text) TestSupport.get(v, "maxYValue")).setText("");
			return v;
		});
		try {
			final Button plot = UIThread.call(() -> TestSupport.get(view, "plotButton"));
			// asyncExec, since a UIThread.call would block in the modal warning.
			Display.getDefault().asyncExec(() -> Fields.click(plot)); // its warning blocks
			Shell warning = null;
			// Up to 50 polls 100 ms apart, about 5 s.
			for (int i = 0; i < 50 && warning == null; i++) {
				Thread.sleep(100);
				warning = UIThread.call(() -> Fields.shell(Messages.Warning));
			}
			final Shell shown = warning;
			// The null check comes first, so a missing warning fails the assertion instead of
			// throwing inside the lambda.
			assertTrue(shown != null && UIThread.call(() -> Fields.labels(shown)).contains(Messages.SpectrumView_invalidYmax));
			UIThread.call(() -> {
				shown.close();
				return null;
			});
		} finally {
			UIThread.call(() -> view.close());
		}
	}

	@Test
	public void viewOpensForAConfigWithoutSpectrumFunction() throws Exception {
		final DataModel model = new DataModel(); // its spectrum function has no name, as a config without one gives
		model.setId(DataModel.ID_MAIN);
		UIThread.call(() -> {
			final Display display = Display.getCurrent();
			final boolean[] made = new boolean[1];
			// Closes that warning each 100 ms while the FunctionManager is being built, since it
			// would otherwise block this UI call.
			display.timerExec(100, new Runnable() { // the warning that no prebuilt apps ship (BinaryFileParser)
				public void run() {
					Shell warning = Fields.shell(Messages.Warning);
					if (warning != null) {
						warning.close();
					}
					if (!made[0]) {
						display.timerExec(100, this);
					}
				}
			});
			DataFactory factory;
			try {
				factory = new DataFactory(model, new FunctionManager(model, true));
			} finally {
				// Set in finally, so the timer also stops when construction throws.
				made[0] = true;
			}
			// As in S2Functions.close, clearing running ends the factory's thread.
			factory.running = false;
			SpectrumView view = new SpectrumView(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), factory);
			view.setBlockOnOpen(false);
			view.open();
			// The test passes when opening and closing throw nothing.
			view.close();
			return null;
		});
	}
}
