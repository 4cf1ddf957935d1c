/*
 * Loads the example configuration resource into a DataModel and flattens the values that matter,
 * one line per setting, so they can be compared as text: first against EXPECTED, then against the
 * same dump of what Saver writes and Loader reads back. Map-backed sections go through TreeMap
 * copies, so the text does not depend on map iteration order. List sections keep model order, so a
 * reorder of buttons, indicators, traces, segments or registers also fails the test. A value that
 * dump does not print can change across the round trip without failing it.
 */
package org.obvelin.s2.model.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.ButtonSetting;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.GlobalSettings;
import org.obvelin.s2.model.I2CSettings;
import org.obvelin.s2.model.IndicatorSettings;
import org.obvelin.s2.model.Segment;
import org.obvelin.s2.model.TraceSettings;

/**
 * The example configuration loads, and what Saver writes of it loads back to
 * the same model.
 */
class LoaderSaverTest {

	@Test
	void savedConfigLoadsBackEqual(@TempDir Path dir) throws Exception {
		// Loader splits bit-register lines on Messages.Loader_54 (messages.properties)
		assertEquals("'", Messages.Loader_54, "messages.properties must define Loader_54='");
		// The resource must be on the test classpath as a plain file: getResource gives null when
		// it is missing, and File(URI) rejects URIs that are not file: ones, such as entries
		// inside a jar.
		DataModel loaded = Loader.load(new File(getClass().getResource("/s2-example.conf").toURI()));
		// Both strings end with a newline, because dump ends every line with '\n' and EXPECTED
		// joins a final empty element.
		assertEquals(EXPECTED, dump(loaded));

		File saved = dir.resolve("saved.conf").toFile();
		Saver.save(saved, loaded);
		// The reloaded model is compared with the loaded one rather than with EXPECTED, so this
		// line checks only that Saver and Loader agree with each other.
		assertEquals(dump(loaded), dump(Loader.load(saved)));
	}

	/**
	 * Lists with empty parts show where a value is empty, for example "Carrier Error=" in the
	 * monitor line or the empty params in the first button.
	 */
	private static final String EXPECTED = String.join("\n",
			"global Hi3136 0.1 addrBytes=1 offsetBits=4 registerBytes=1",
			"csrun {C:\\s2\\cscript\\demo=app1}",
			"includes {C:\\s2\\cscript\\demo=[C:\\s2\\cscript\\include]}",
			"button Button 1 read_status|Read Status|0||No parameter|true",
			"button Button 2 write_reg|Write Reg|2|10,20|addr,value|false",
			"indicator Indicator 1 get_lock|Lock|Gray+Green",
			"indicator Indicator 2 get_alarm|Alarm|Gray+Green+Red",
			"trace Trace 1 get_snr|SNR",
			"monitor {C/N=get_cn, Carrier Error=, Error Rate=get_ber|0, Lock Time=get_lock_time, "
					+ "Signal Intensity=get_strength, Signal Quality=get_quality, Symbol Error=}",
			"i2c 192 16 32 48 check_i2c|Chip Address",
			"advance get_spectrum 1000ms 400kHz auto=false bit=true word=false",
			"segment 00=Tuner", "segment 80=Demod",
			"bit [00] base=0 offset=0 [7:4] h3 TUNER_GAIN",
			"bit [00] base=0 offset=0 [3:0] b5 TUNER_MODE",
			"bit [00] base=0 offset=1 [7:0] d200 TUNER_FREQ",
			"bit [80] base=128 offset=16 [0:0] b1 DEMOD_RESET",
			"word [00] base=0 offset=0 [7:0] h53 TUNER_CTRL0",
			"word [00] base=0 offset=1 [7:0] d200 TUNER_CTRL1",
			"word [80] base=128 offset=16 [7:0] b1 DEMOD_CTRL", "");

	/** The values that matter, one per line. */
	private static String dump(DataModel model) {
		StringBuilder sb = new StringBuilder();
		GlobalSettings g = model.getGlobalSettings();
		sb.append("global ").append(g.getChip()).append(' ').append(g.getVersion()).append(" addrBytes=")
				.append(g.getAddressBytes()).append(" offsetBits=").append(g.getOffsetBits())
				.append(" registerBytes=").append(g.getRegisterBytes()).append('\n');
		// Copying into a TreeMap sorts the entries by key, so the printed order is fixed whatever
		// map the settings hold.
		sb.append("csrun ").append(new TreeMap<String, String>(g.getAPPMappings())).append('\n');
		Map<String, String> includes = new TreeMap<String, String>();
		for (Map.Entry<String, String[]> e : g.getIncludesMappings().entrySet()) {
			includes.put(e.getKey(), String.join(",", e.getValue()));
		}
		// The regex wraps each joined value in brackets:
		// {C:\s2\cscript\demo=C:\s2\cscript\include} becomes
		// {C:\s2\cscript\demo=[C:\s2\cscript\include]}. It stops at the first comma, so only a
		// single include folder is wrapped whole.
		sb.append("includes ").append(includes.toString().replaceAll("=([^,}]*)", "=[$1]")).append('\n');
		for (ButtonSetting b : model.getButtonSettings()) {
			sb.append("button ").append(b.getId()).append(' ').append(b.getFunctionName()).append('|')
					.append(b.getCaption()).append('|').append(b.getParamNum()).append('|').append(b.getParams())
					.append('|').append(b.getRemind()).append('|').append(b.isShowReturnValue()).append('\n');
		}
		for (IndicatorSettings i : model.getIndicatorSettings()) {
			sb.append("indicator ").append(i.getId()).append(' ').append(i.getFunctionName()).append('|')
					.append(i.getCaption()).append('|').append(i.getLampMode()).append('\n');
		}
		for (TraceSettings t : model.getTraceSettings()) {
			sb.append("trace ").append(t.getId()).append(' ').append(t.getFunctionName()).append('|')
					.append(t.getCaption()).append('\n');
		}
		sb.append("monitor ").append(new TreeMap<String, String>(model.getMonitorSettings().getMappings()))
				.append('\n');
		I2CSettings i2c = model.getI2cSettings();
		sb.append("i2c ").append(i2c.getChipaddress()).append(' ').append(i2c.getLargeFPGA()).append(' ')
				.append(i2c.getMiddleFGPA()).append(' ').append(i2c.getSmallFGPA()).append(' ')
				.append(i2c.getCommunicationFunction()).append('|').append(i2c.getSelectionItem()).append('\n');
		AdvanceSettings a = model.getAdvanceSettings();
		sb.append("advance ").append(a.getSpectrumFunction().getName()).append(' ').append(a.getTimerPeriod())
				.append("ms ").append(a.getI2cSpeed()).append("kHz auto=").append(a.isAutoUpdate()).append(" bit=")
				.append(a.isBitRegister()).append(" word=").append(a.isWordRegister()).append('\n');
		for (Segment s : model.getSegments()) {
			sb.append("segment ").append(s.getBaseAddress()).append('=').append(s.getName()).append('\n');
		}
		for (Segment s : model.getBitRegisterSettings().getSegments()) {
			for (BitRegister r : s.getBitRegisters()) {
				// The segment key is printed as its stored text and the register's base as an int,
				// so one line shows both, as in "[80] base=128".
				dumpRegister(sb.append("bit [").append(s.getBaseAddress()).append("] "), r);
			}
		}
		for (Segment s : model.getWordRegisterSettings().getSegments()) {
			for (BitRegister r : s.getWordRegisters()) {
				dumpRegister(sb.append("word [").append(s.getBaseAddress()).append("] "), r);
			}
		}
		return sb.toString();
	}

	private static void dumpRegister(StringBuilder sb, BitRegister r) {
		// The bit field is printed end first, then start, and the radix letter is joined to the
		// default value, so radix "h" with default 3 prints "h3".
		sb.append("base=").append(r.getBaseAddress()).append(" offset=").append(r.getOffset()).append(" [")
				.append(r.getEnd()).append(':').append(r.getStart()).append("] ").append(r.getRadix())
				.append(r.getDefaultValue()).append(' ').append(r.getName()).append('\n');
	}
}
