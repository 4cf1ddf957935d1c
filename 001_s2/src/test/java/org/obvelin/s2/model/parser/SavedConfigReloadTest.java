/*
 * Writes a small configuration in the format Loader reads, loads it, saves it with Saver and loads
 * the saved file again. The assertions check only the reloaded model: script order, include
 * folders per script, and that no monitor function is bound.
 */
package org.obvelin.s2.model.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvelin.s2.model.DataModel;

/**
 * Save config, then load the saved file: a config with two C script folders (one without include folders) and
 * no monitor functions loads back with the same scripts, includes and (empty) monitor bindings.
 */
class SavedConfigReloadTest {

	/**
	 * The CSRun line names two script folders. The CSIncludes line gives folders only for the
	 * first script. The empty sections between [Button] and [Monitor] define nothing.
	 */
	private static final String CONF = String.join("\n", "[Global]", "Chip=T1", "Version=1", "AddrBytes=1",
			"OffsetBits=4", "RegisterBytes=1", "CSRun=/s/a|appA#/s/b|appB#", "CSIncludes=/s/inc|#|#", "[Button]",
			"[Indicator]", "[Trace]", "[Monitor]", "[I2C Set]", "Chip Address=0xC0", "I2C Communication=",
			"Selection Item=Chip Address", "[Advance]", "Timer Period=1000", "[Segment]", "Number=1", "00=Seg",
			"[Bit Register]", "[00]", "Number=1", "00[7:0]=8'h12|R0", "");

	@Test
	void savedConfigWithScriptWithoutIncludesAndNoMonitorLoadsBack(@TempDir Path dir) throws Exception {
		File conf = dir.resolve("in.conf").toFile();
		Files.write(conf.toPath(), CONF.getBytes(Charset.defaultCharset()));
		DataModel loaded = Loader.load(conf);
		File saved = dir.resolve("saved.conf").toFile();
		Saver.save(saved, loaded);

		DataModel reloaded = Loader.load(saved);
		// The array order must match, so the saved file has to keep the scripts in their loaded
		// order.
		assertArrayEquals(new String[] { "/s/a", "/s/b" }, reloaded.getGlobalSettings().getCscripts());
		assertArrayEquals(new String[] { "/s/inc" }, reloaded.getGlobalSettings().getIncludesMappings().get("/s/a"));
		// A script without include folders must map to an empty array; a null here would throw
		// instead of failing the assertion.
		assertEquals(0, reloaded.getGlobalSettings().getIncludesMappings().get("/s/b").length);
		Map<String, String> monitor = new HashMap<String, String>(reloaded.getMonitorSettings().getMappings());
		// Monitor names may be present with an empty function, so entries whose value is "" are
		// dropped before the check.
		monitor.values().removeAll(Collections.singleton(""));
		assertEquals("{}", monitor.toString(), "no monitor function was bound");
	}
}
