package com.obvelin.huawei.tests.s2.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvelin.s2.advance.DataFactory;
import org.obvelin.s2.advance.SpectrumView;
import org.obvelin.s2.model.DataModel;

import com.obvelin.huawei.tests.TestSupport;
import com.obvelin.huawei.tests.UIThread;

/**
 * The spectrum view, with a file as its source, puts each block of N samples of the I/Q columns through the FFT and
 * draws the power averaged over the blocks, 10*log10(mean |X[k]|^2).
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
		for (int i = 0; i < 128; i++) {
			double amplitude = i < 64 ? 1 : 2;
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
				Fields.click((Button) TestSupport.get(view, "plotButton"));

				double[] power = (double[]) TestSupport.get(view, "result");
				assertEquals(64, power.length);
				assertEquals(10 * Math.log10((64 * 64 + 128 * 128) / 2.0), power[k], 1e-9);
				for (int bin = 0; bin < power.length; bin++) {
					if (bin != k) {
						assertTrue(power[bin] < -100, "bin " + bin + ": " + power[bin]);
					}
				}
				Object series = TestSupport.get(view, "series");
				assertEquals(64, TestSupport.call(series, "getItemCount"));
				assertEquals(power[k], ((Number) TestSupport.call(series, "getY", k)).doubleValue());
			} finally {
				view.close();
			}
			return null;
		});
	}
}
