/*
 * Checks that a 32-bit register with bit 31 set keeps its full bit pattern in three places: the
 * config loader reading a word-register default, the helpers that write and read a bit field, and
 * the hex text of a bit register.
 */
package org.obvelin.s2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.parser.Loader;
import org.obvelin.s2.ui.register.tableView.RegisterLabelProvider;

/**
 * 32-bit registers whose top bit (31) is set: their default in a config, the bits written into or read from the
 * register value, and the value shown in hex.
 */
class TopBitRegisterTest {

	@Test
	void wordRegisterDefaultWithTopBitLoads(@TempDir Path dir) throws Exception {
		File conf = dir.resolve("w.conf").toFile();
		// A minimal config with one segment holding one word register over bits 31:0; the trailing
		// empty string ends the text with a newline.
		Files.write(conf.toPath(), String.join("\n", "[Global]", "Chip=T1", "Version=1", "AddrBytes=1",
				"OffsetBits=4", "RegisterBytes=4", "CSRun=/s/a|appA#", "CSIncludes=|", "[Button]", "[Indicator]",
				"[Trace]", "[Monitor]", "[I2C Set]", "[Advance]", "[Segment]", "Number=1", "00=Seg", "[Bit Register]",
				"[Word Register]", "[00]", "Number=1", "00[31:0]=32'h80000000|W0", "").getBytes(Charset.defaultCharset()));
		// The int literal 0x80000000 is Integer.MIN_VALUE, so the expected default is that bit
		// pattern.
		DataModel model = Loader.load(conf);
		assertEquals(0x80000000, model.getWordRegisterSettings().getSegments().get(0).getWordRegisters().get(0)
				.getDefaultValue());
	}

	@Test
	void topBitsAreWrittenIntoAndReadFromTheRegisterValue() {
		// Writing 8 (binary 1000) into bits 28..31 of 0x00000001 sets only bit 31, which gives
		// 0x80000001 with bit 0 kept.
		assertEquals(0x80000001, RegisterUtil.updateValueByBits(0x00000001, 28, 31, 8));
		// A read over the whole 0..31 range must return the value unchanged, sign bit included.
		assertEquals(0x80000001, RegisterUtil.getValueFromInt(0x80000001, 0, 31));
	}

	@Test
	void valueAboveIntMaximumIsShownInHex() {
		BitRegister register = new BitRegister();
		register.setStart(0);
		register.setEnd(31);
		register.setRadix("h");
		// 3000000000 is above Integer.MAX_VALUE (2147483647), and the expected text b2d05e00 is
		// its hex.
		register.setValue("3000000000");
		assertEquals("b2d05e00", new RegisterLabelProvider(null, null).getColumnText(register, 3));
	}
}
