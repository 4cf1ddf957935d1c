/*
 * Loads training scripts through DataLoader.loadScript and checks either the model it builds or
 * the exception it throws. Broken scripts are made from the byte-mode GOOD or the bit-mode BIT by
 * replacing the first occurrence of a text, then written to a fresh temp file. Each parameter
 * source groups its cases by the exception class it expects. The shipped-script test reads from
 * the directory tree, so it depends on the working directory.
 */
package com.obvelin.huawei.ddrtraining.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelin.huawei.ddrtraining.model.Loop;
import com.obvelin.huawei.ddrtraining.model.Loops;
import com.obvelin.huawei.ddrtraining.model.Register;
import com.obvelin.huawei.ddrtraining.model.RegisterGroup;
import com.obvelin.huawei.ddrtraining.model.Training;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.dom4j.DocumentException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * DataLoader on the scripts the program ships, on a bit-mode script, and on broken scripts, grouped by the error
 * each one must give.
 */
public class DataLoaderTest {

	/** A good byte-mode script shaped like the shipped config.xml: the base of the broken ones. */
	static final String GOOD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<training mode=\"byte\">\n"
			+ "  <commands><command value=\"./watchdog.bin\"/></commands>\n"
			+ "  <loops>\n"
			+ "    <loop description=\"Loop1, DQ0\">\n"
			+ "      <group>\n"
			+ "        <registergroup sequence=\"false\" minvalue=\"0\"><register name=\"DQ0\" address=\"0x20110100\" start=\"0\" end=\"3\"/></registergroup>\n"
			+ "        <registergroup initvalue=\"true\"/>\n"
			+ "        <registergroup sequence=\"true\" maxvalue=\"15\"><register name=\"DQ0\" address=\"0x20110100\" start=\"0\" end=\"3\"/></registergroup>\n"
			+ "      </group>\n"
			+ "    </loop>\n"
			+ "  </loops>\n"
			+ "</training>\n";

	/**
	 * A bit-mode script: the loops name DQS as their max register, the loop names DQ0 as its key,
	 * and the description's fields after the first list the registers DQS and DQ0.
	 */
	static final String BIT = "<training mode=\"bit\">\n"
			+ "  <commands><command value=\"./watchdog.bin\"/></commands>\n"
			+ "  <loops max=\"DQS\">\n"
			+ "    <loop description=\"Bit0, DQS, DQ0\" key=\"DQ0\">\n"
			+ "      <group>\n"
			+ "        <registergroup sequence=\"true\" maxvalue=\"7\"><register name=\"DQS\" address=\"0x20110200\" start=\"8\" end=\"10\"/></registergroup>\n"
			+ "        <registergroup sequence=\"false\" defaultvalue=\"2\" minvalue=\"0\"><register name=\"DQ0\" address=\"0x20110200\" start=\"0\" end=\"3\"/></registergroup>\n"
			+ "      </group>\n"
			+ "    </loop>\n"
			+ "  </loops>\n"
			+ "</training>\n";

	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards; load puts every script
	 * there.
	 */
	@TempDir
	Path dir;

	@Test
	public void loadsTheShippedDemoChipScripts() throws Exception {
		// Relative to the working directory, so the test expects to run from its module folder.
		File device = new File("../dist/Resources/HiTraining/DemoChip");
		for (String name : new String[] { "config.xml", "config_write7.xml" }) {
			Training training = DataLoader.loadScript(new File(device, name));
			assertTrue(training.isByteTraining());
			assertEquals(List.of("./watchdog.bin"), training.getCommands());
			assertEquals(1, training.getLoopsList().size());
			Loop loop = training.getLoopsList().get(0).getLoops().get(0);
			assertEquals(1, loop.getRegisterNames().size());
			List<RegisterGroup> groups = loop.getGroups().get(0).getRegisterGroups();
			assertEquals(3, groups.size());
			assertFalse(groups.get(0).isSequence());
			assertEquals(0, groups.get(0).getMinvalue());
			// A maxvalue left out reads back as -1.
			assertEquals(-1, groups.get(0).getMaxvalue());
			Register register = groups.get(0).getRegisters().get(0);
			assertEquals("0x20110100", register.getAddress());
			assertEquals(0, register.getBitStart());
			assertEquals(3, register.getBitEnd());
			assertTrue(groups.get(1).isInitValue());
			// The initvalue row carries no registers, yet the script loads.
			assertTrue(groups.get(1).getRegisters().isEmpty());
			assertTrue(groups.get(2).isSequence());
			assertEquals(15, groups.get(2).getMaxvalue());
		}
	}

	@Test
	public void loadsABitModeScript() throws Exception {
		Training training = load(BIT);
		assertFalse(training.isByteTraining());
		Loops loops = training.getLoopsList().get(0);
		assertEquals("DQS", loops.getRegister());
		Loop loop = loops.getLoops().get(0);
		// Register names come from the description's fields after the first: "Bit0, DQS, DQ0"
		// gives DQS and DQ0.
		assertEquals(List.of("DQS", "DQ0"), loop.getRegisterNames());
		assertEquals("DQ0", loop.getMainRegister());
		RegisterGroup dq0 = loop.getGroups().get(0).getRegisterGroups().get(1);
		assertEquals(2, dq0.getDefaultvalue());
		assertEquals(0, dq0.getMinvalue());
	}

	/**
	 * Each case removes one element. The regexes use (?s) so .* spans lines, and the greedy .*
	 * runs to the last closing tag; "<loop " with its space does not match "<loops>".
	 */
	static Stream<Arguments> missingElements() {
		return Stream.of(
				bad("no <commands>", GOOD, "<commands><command value=\"./watchdog.bin\"/></commands>", ""),
				bad("no <command>", GOOD, "<command value=\"./watchdog.bin\"/>", ""),
				Arguments.of("no <loops>", GOOD.replaceAll("(?s)<loops>.*</loops>", "")),
				Arguments.of("no <loop>", GOOD.replaceAll("(?s)<loop .*</loop>", "")),
				Arguments.of("no <group>", GOOD.replaceAll("(?s)<group>.*</group>", "")),
				Arguments.of("no <registergroup>", GOOD.replaceAll("(?s)<group>.*</group>", "<group/>")),
				bad("registergroup without <register>", GOOD,
						"<register name=\"DQ0\" address=\"0x20110100\" start=\"0\" end=\"3\"/>", ""));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("missingElements")
	public void rejectsAMissingElement(String name, String script) {
		assertThrows(MissingElementException.class, () -> load(script));
	}

	/**
	 * Each case removes an attribute from the first element that has it, so only the first
	 * register loses it. The command case keeps the element as <command/>.
	 */
	static Stream<Arguments> missingAttributes() {
		return Stream.of(
				bad("command without value", GOOD, "command value=\"./watchdog.bin\"", "command"),
				bad("loop without description", GOOD, "description=\"Loop1, DQ0\"", ""),
				bad("register without address", GOOD, "address=\"0x20110100\" ", ""),
				bad("register without name", GOOD, "name=\"DQ0\" ", ""),
				bad("register without start", GOOD, "start=\"0\" ", ""),
				bad("register without end", GOOD, " end=\"3\"", ""),
				bad("bit-mode loop without key", BIT, " key=\"DQ0\"", ""));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("missingAttributes")
	public void rejectsAMissingAttribute(String name, String script) {
		assertThrows(MissingAttributeException.class, () -> load(script));
	}

	/**
	 * Attributes that are present but malformed: wrong case, blank, empty, negative or non-decimal
	 * text. The "0X" and " 0" cases show the loader accepts neither an upper-case prefix nor a
	 * leading space.
	 */
	static Stream<Arguments> invalidValues() {
		return Stream.of(
				bad("mode Byte (not lowercase)", GOOD, "mode=\"byte\"", "mode=\"Byte\""),
				bad("blank command", GOOD, "value=\"./watchdog.bin\"", "value=\" \""),
				bad("empty description", GOOD, "description=\"Loop1, DQ0\"", "description=\"\""),
				bad("empty sequence", GOOD, "sequence=\"false\"", "sequence=\"\""),
				bad("address 0X...", GOOD, "0x20110100", "0X20110100"),
				bad("start with a space", GOOD, "start=\"0\"", "start=\" 0\""),
				bad("end not a number", GOOD, "end=\"3\"", "end=\"b3\""),
				bad("negative minvalue", GOOD, "minvalue=\"0\"", "minvalue=\"-1\""),
				bad("maxvalue not a number", GOOD, "maxvalue=\"15\"", "maxvalue=\"0xF\""),
				bad("defaultvalue not a number", BIT, "defaultvalue=\"2\"", "defaultvalue=\"two\""),
				bad("empty max register", BIT, "max=\"DQS\"", "max=\"\""),
				bad("empty key", BIT, "key=\"DQ0\"", "key=\"\""));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("invalidValues")
	public void rejectsAnInvalidValue(String name, String script) {
		assertThrows(InvalidValueException.class, () -> load(script));
	}

	/**
	 * Whole-script rules: the root must be <training>, and the first register group may neither
	 * carry both maxvalue and minvalue nor lack all of maxvalue, minvalue and defaultvalue.
	 * Removing its minvalue leaves it with only sequence.
	 */
	static Stream<Arguments> scriptErrors() {
		return Stream.of(
				bad("root is not <training>", GOOD, "<training ", "<trainings ", "</training>", "</trainings>"),
				bad("both maxvalue and minvalue", GOOD, "minvalue=\"0\"", "minvalue=\"0\" maxvalue=\"15\""),
				bad("none of maxvalue, minvalue, defaultvalue", GOOD, " minvalue=\"0\"", ""));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("scriptErrors")
	public void rejectsAnInvalidScript(String name, String script) {
		assertThrows(ScriptException.class, () -> load(script));
	}

	/**
	 * Names that point at no register of the loop. With the description "DQ0" its only field is
	 * skipped as the label, so the loop defines no register and the groups' DQ0 is undefined.
	 */
	static Stream<Arguments> undefinedRegisters() {
		return Stream.of(
				bad("label only: the first field is skipped", GOOD, "description=\"Loop1, DQ0\"", "description=\"DQ0\""),
				bad("key register not in the loop", BIT, "key=\"DQ0\"", "key=\"DQ7\""),
				bad("max register not in the loop", BIT, "max=\"DQS\"", "max=\"DQ7\""));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("undefinedRegisters")
	public void rejectsAnUndefinedRegister(String name, String script) {
		assertThrows(UndefinedRegisterException.class, () -> load(script));
	}

	/**
	 * Dropping the closing root tag makes the XML unparseable, so dom4j's DocumentException comes
	 * through instead of a script exception.
	 */
	@Test
	public void rejectsMalformedXml() {
		assertThrows(DocumentException.class, () -> load(GOOD.replace("</training>", "")));
	}

	@Test
	public void namesTheMissingAttributeAndItsElement() {
		// Removes sequence="false" from the first register group; the message must quote the
		// attribute name and give the element's path from the root.
		MissingAttributeException e = assertThrows(MissingAttributeException.class,
				() -> load(first(GOOD, "sequence=\"false\" ", "")));
		assertTrue(e.getMessage().contains("'sequence'"), e.getMessage());
		assertTrue(e.getMessage().contains("/training/loops/loop/group/registergroup"), e.getMessage());
	}

	/**
	 * Each call makes a new temp file, so no case sees another's script; UTF-8 matches GOOD's
	 * declaration.
	 */
	private Training load(String script) throws Exception {
		File file = Files.createTempFile(dir, "training", ".xml").toFile();
		Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
		return DataLoader.loadScript(file);
	}

	/**
	 * A case: the script with the first occurrence of each "from" replaced by the "to" after it.
	 */
	private static Arguments bad(String name, String script, String... fromTo) {
		// fromTo holds from/to pairs applied in order, each on the result of the previous one; an
		// odd count runs past the array end and throws. The root case uses two pairs to rename
		// both tags.
		for (int i = 0; i < fromTo.length; i += 2) {
			script = first(script, fromTo[i], fromTo[i + 1]);
		}
		return Arguments.of(name, script);
	}

	/**
	 * Replaces only the first occurrence: first("a, a", "a", "b") gives "b, a". A missing from
	 * throws, so a case whose text no longer appears in its base fails while the cases are built
	 * instead of quietly testing the good script.
	 */
	private static String first(String script, String from, String to) {
		int index = script.indexOf(from);
		if (index < 0) {
			throw new IllegalArgumentException(from + " not in the script");
		}
		return script.substring(0, index) + to + script.substring(index + from.length());
	}
}
