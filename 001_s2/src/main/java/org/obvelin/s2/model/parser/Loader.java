/*
 * Parses a sectioned text configuration file into a DataModel, checking each meaningful line and
 * reporting problems as InvalidLineException with a 1-based line number. The file is read whole
 * into an array, and ten section loaders run in a fixed order: Global, Button, Indicator, Trace,
 * Monitor, I2C Set, Advance, Segment, Bit Register, Word Register. Each loader skips blank lines
 * and lines starting with ";", ignores everything before its own header, and then consumes
 * key=value lines until it meets the next section's header. It returns that header's index, so the
 * next loader starts exactly on its own header. The Segment loader fills the segment list that
 * both register loaders later look up by base address, and the byte widths read by the Global
 * loader bound what those later sections accept.
 */
package org.obvelin.s2.model.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.osgi.util.NLS;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.BitRegisterSettings;
import org.obvelin.s2.model.ButtonSetting;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.FunctionSetting;
import org.obvelin.s2.model.GlobalSettings;
import org.obvelin.s2.model.I2CSettings;
import org.obvelin.s2.model.IndicatorSettings;
import org.obvelin.s2.model.MonitorSettings;
import org.obvelin.s2.model.Segment;
import org.obvelin.s2.model.TraceSettings;
import org.obvelin.s2.model.WordRegister;
import org.obvelin.s2.model.WordRegisterSettings;
import org.obvelin.s2.model.exceptions.InvalidLineException;

public class Loader {
	static Logger logger = Logger.getLogger(Loader.class);
	static String SP = "@@";

	/**
	 * Separates the entries of the CSRun and CSIncludes global values; for example
	 * "src|main#lib|util" holds two folder|app entries.
	 */
	static String SP_SCFolder = "#";

	static String SP_SCFolder_APP = "|";

	static String SP_APP = ";";

	static String SP_APPNAME_CFile = ":";

	static String SP_CFile = ",";

	/**
	 * Sections must appear in the order these calls run, because each loader only searches forward
	 * from where the previous one stopped. If a section's header is missing, the previous loader
	 * keeps reading into the following sections' lines and either rejects them or reaches the end
	 * of the array, after which later loaders find nothing. The first malformed line aborts the
	 * whole load.
	 */
	public static DataModel load(File file) throws IOException,
			InvalidLineException {
		List<String> content = new ArrayList<String>();
		FileReader fr = null;
		BufferedReader br = null;

		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			String line = null;
			// readLine strips line terminators; a line's list index plus one is the line number
			// used in every error message.
			while ((line = br.readLine()) != null) {
				content.add(line);
			}
			br.close();
		} finally {
			// Closing in finally releases the file even when reading throws part way through.
			if (fr != null) {
				fr.close();
			}

			if (br != null) {
				br.close();
			}
		}

		DataModel dataModel = new DataModel();

		int currentstart = 0;
		// All loaders share this one array and address lines only by index, which is how the
		// returned positions chain between them.
		String[] arrays = content.toArray(new String[content.size()]);

		// Global runs first because the Segment and register loaders take AddrBytes and
		// RegisterBytes from the settings it fills and validates.
		currentstart = loadGlobal(arrays, dataModel.getGlobalSettings(),
				currentstart);

		currentstart = loadButtons(arrays, dataModel.getButtonSettings(),
				currentstart);

		currentstart = loadIndicators(arrays, dataModel.getIndicatorSettings(),
				currentstart);

		currentstart = loadTraces(arrays, dataModel.getTraceSettings(),
				currentstart);

		currentstart = loadMonitor(arrays, dataModel.getMonitorSettings(),
				currentstart);

		currentstart = loadI2CSet(arrays, dataModel.getI2cSettings(),
				currentstart);

		currentstart = loadAdvance(arrays, dataModel.getAdvanceSettings(),
				currentstart);

		// AddrBytes is already limited to 1..4 here; it allows two hex digits of base address per
		// byte, so a value of 2 allows up to four digits.
		int addressBytes = dataModel.getGlobalSettings().getAddressBytes();
		currentstart = loadSegment(arrays, dataModel.getSegments(),
				currentstart, addressBytes);

		// Register loaders run after loadSegment because they resolve each "[base]" header against
		// the segment list it built.
		currentstart = loadBitRegisterSettings(arrays, dataModel.getSegments(),
				dataModel.getBitRegisterSettings(), currentstart, addressBytes);

		currentstart = loadWordRegisterSettings(arrays, dataModel.getSegments(),
				dataModel.getWordRegisterSettings(), currentstart, dataModel
						.getGlobalSettings().getRegisterBytes(), addressBytes);

		// The path is set only after every section has parsed, so a failed load yields no model at
		// all.
		dataModel.setPath(file);
		return dataModel;
	}

	/**
	 * Parses the Word Register section, which runs to the end of the file, so this returns
	 * array.length. A line is one of three kinds: a "[base]" header that chooses the current
	 * segment, a "Number=n" line, or a register line of the form
	 * offset[end:start]=width'radixValue|name. With RegisterBytes 2, "1A[15:0]=16'h00FF|Status"
	 * gives offset 26, start 0, end 15, radix "h", default 255 and name Status. Each register must
	 * span exactly the full register width.
	 */
	private static int loadWordRegisterSettings(String[] array,
			List<Segment> segments,
			WordRegisterSettings wordRegisterSettings, int currentstart,
			int registerByte, int addressBytes) throws InvalidLineException {
		int i = 0;
		Segment segment = null;

		int registercount = 0;
		boolean started = false;

		for (i = currentstart; i < array.length; i++) {
			String line = array[i].trim();
			if (line.length() == 0) {
				continue;
			}

			if (line.startsWith(";")) {
				continue;
			}

			// The header test comes before the started check, so every earlier line, including
			// other sections, is passed over.
			if (line.contains("[Word Register]")) {
				started = true;
				continue;
			}

			if (!started) {
				continue;
			}

			// new segment start
			if (line.startsWith("[") && line.endsWith("]")) {
				// The pattern accepts 1 to 2*addressBytes hex digits. For AddrBytes 2 it is
				// "[0-9a-fA-F]{1,4}", so "[8000]" passes and "[18000]" is rejected.
				Pattern baseAddressPattern = Pattern.compile("[0-9a-fA-F]{1,"
						+ (addressBytes * 2) + "}");
				String baseaddress = line.substring(1, line.length() - 1);
				if (!baseAddressPattern.matcher(baseaddress).matches()) {
					throw new InvalidLineException(NLS.bind(
							Messages.InvalidBaseAddress, new String[] {
									i + 1 + "", addressBytes * 2 + "" }));
				}
				// The first segment whose base address equals the header text, ignoring case,
				// becomes current. A header naming no segment from the Segment section is
				// rejected.
				boolean defined = false;
				for (Segment seg : segments) {
					String segBase = seg.getBaseAddress();
					if (segBase != null && segBase.equalsIgnoreCase(baseaddress)) {
						defined = true;
						segment = seg;
						break;
					}
				}

				if (!defined) {
					throw new InvalidLineException(
							Messages.Loader_invalidBaseAddress + (i + 1));
				}

				// Each header, including a repeat of the same base, appends its segment to the
				// settings list again, so that list follows the headers in file order.
				if (segment != null) {
					wordRegisterSettings.getSegments().add(segment);
				}

				continue;
			}

			// Register and Number lines are rejected before any header has set a segment, since a
			// register needs a base address.
			if (segment == null) {
				throw new InvalidLineException(Messages.Loader_NoBaseAddress
						+ (i + 1));
			}

			if (line.indexOf("=") == -1) {
				// invalid word registers
				throw new InvalidLineException(Messages.Loader_NotFound
						+ (i + 1));
			}

			// split drops trailing empty strings, so "Number=" yields one part and is rejected, as
			// is any value that contains a further "=".
			String[] split = line.split("=");

			if (split.length != 2) {
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			}

			String key = split[0].trim();

			// The count must parse as a non-negative integer; "Number=-1" and "Number=x" are both
			// rejected with their own messages.
			if ("Number".equals(key)) {
				try {
					registercount = Integer.parseInt(split[1].trim());
				} catch (NumberFormatException e) {
					throw new InvalidLineException(
							Messages.Loader_InvalidContent + (i + 1));
				}

				if (registercount < 0) {
					throw new InvalidLineException(
							Messages.Loader_invalidNumber + (i + 1));
				}
			} else {
				WordRegister register = null;
				// The key must read offset[end:start]. A key with no colon gives bitSep -1, which
				// fails the bitSep < bitStart test, and a colon after "]" fails the next test.
				int bitSep = key.indexOf(":");
				int bitStart = key.indexOf("[");
				int bitEnd = key.indexOf("]");

				if (key.length() == 0 || bitStart == -1 || bitEnd == -1) {
					throw new InvalidLineException(
							Messages.Loader_invalidWordRegister + (i + 1));
				}

				if (bitSep < bitStart) {
					throw new InvalidLineException(
							Messages.Loader_invalidWordRegister + (i + 1));
				}

				if (bitSep > bitEnd) {
					throw new InvalidLineException(
							Messages.Loader_invalidWordRegister + (i + 1));
				}

				// The end bit comes before the colon and the start bit after it, so "1A[15:0]"
				// gives offset "1A", end "15" and start "0".
				String offset = key.substring(0, bitStart).trim();
				String end = key.substring(bitStart + 1, bitSep).trim();
				String start = key.substring(bitSep + 1, bitEnd).trim();

				int offsetValue = -1;
				int startValue = -1;
				int endValue = -1;

				// InvalidLineExceptions thrown inside this try are not NumberFormatExceptions, so
				// they pass the catch unchanged and keep their own messages.
				try {
					// The offset is hex and parsed as a long before the int cast, so eight-digit
					// values above 7FFFFFFF wrap to negative ints; for example FFFFFFFF becomes
					// -1.
					offsetValue = (int) Long.parseLong(offset, 16); // hex
					startValue = Integer.parseInt(start);
					endValue = Integer.parseInt(end);

					// start = 0
					if (startValue != 0) {
						throw new InvalidLineException(
								Messages.Loader_invalidWrodRegisterStart
										+ (i + 1));
					}

					// end + 1 == 8 * registerByte
					if ((endValue + 1) != (8 * registerByte)) {
						// The end bit must be the top bit of the register; with RegisterBytes 4,
						// end must be 31, and the message gives that expected end and the line.
						throw new InvalidLineException(
								NLS.bind(
										Messages.Loader_invalidWrodRegisterEnd,
										(8 * registerByte - 1) + "", (i + 1)
												+ ""));
					}

					register = new WordRegister();
					// The segment's base string was already checked as hex by loadSegment, so
					// "8000" here simply becomes 32768.
					register.setBaseAddress((int) Long.parseLong(
							segment.getBaseAddress(), 16));
					register.setOffset(offsetValue);
					register.setStart(startValue);
					register.setEnd(endValue);

				} catch (NumberFormatException e) {
					throw new InvalidLineException(
							Messages.Loader_invalidWordRegister + (i + 1));
				}

				String content = split[1].trim();

				// The apostrophe separates the declared bit width from the radix-prefixed default
				// value.
				int sepIndex = content.indexOf("'");
				if (sepIndex == -1) {
					throw new InvalidLineException(
							Messages.Loader_invalidWordRegisterContent
									+ (i + 1));
				}
				String bitCountStr = content.substring(0, sepIndex).trim();
				int count = 0;
				try {
					count = Integer.parseInt(bitCountStr);
					// The width must equal end-start+1, so [15:0] needs 16. A wrong width and a
					// non-numeric width give the same message.
					if (count != (endValue - startValue + 1)) {
						throw new InvalidLineException(
								Messages.Loader_invalidWordRegisterContent2
										+ (i + 1));
					}
				} catch (NumberFormatException e) {
					throw new InvalidLineException(
							Messages.Loader_invalidWordRegisterContent2
									+ (i + 1));
				}

				if (content.length() < (sepIndex + 1)) {
					throw new InvalidLineException(
							Messages.Loader_invalidWordRegisterContentAtLine
									+ (i + 1));
				}

				String defaultValueAndName = content.substring(sepIndex + 1);

				// "|" separates the default value from the name, and at least one character must
				// follow it. A name that is blank after trimming is caught further down.
				int nameSepIndex = defaultValueAndName.indexOf("|");

				if (nameSepIndex == -1) {
					throw new InvalidLineException(
							Messages.Loader_invalidWordRegisterContentAtLine
									+ (i + 1));
				}

				if (nameSepIndex + 1 >= defaultValueAndName.length()) {
					throw new InvalidLineException(
							Messages.Loader_invalidWordRegisterContentAtLine
									+ (i + 1));
				}

				// default value
				String defaultValue = defaultValueAndName.substring(0, nameSepIndex)
						.trim();
				// The default needs a radix letter plus at least one digit, so "h" alone is
				// rejected.
				if (defaultValue.length() < 2) {
					throw new InvalidLineException(
							Messages.Loader_invalidWordRegisterDefaultValue
									+ (i + 1));
				}
				// d/D selects radix 10, h/H 16 and b/B 2. Any other letter keeps radix 10 but is
				// still stored as the register's radix, so "x42" parses as decimal 42.
				char radixChar = defaultValue.charAt(0);
				String defvalue = defaultValue.substring(1).trim(); // strip the radix prefix
				int radix = 10;
				if (radixChar == 'd' || radixChar == 'D') {
					radix = 10;
				} else if (radixChar == 'h' || radixChar == 'H') {
					radix = 16;
				} else if (radixChar == 'b' || radixChar == 'B') {
					radix = 2;
				}
				register.setRadix(radixChar + "");
				try {
					register.setDefaultValue((int) Long.parseLong(defvalue, radix));
				} catch (NumberFormatException e) {
					throw new InvalidLineException(
							Messages.Loader_invalidWordRegisterDefaultValue
									+ (i + 1));
				}

				String name = defaultValueAndName.substring(nameSepIndex + 1,
						defaultValueAndName.length()).trim();

				if (name.length() == 0) {
					throw new InvalidLineException(
							Messages.Loader_invalidWordRegisterName + (i + 1));
				}

				register.setName(name);

				// Registers keep file order within their segment's word register list.
				segment.getWordRegisters().add(register);
			}
		}
		return i;
	}

	/**
	 * Parses the Bit Register section. Its line formats and checks match those of the Word
	 * Register section, except that any bit range is allowed and the width separator is the string
	 * held in Messages.Loader_54. The loader returns the index of the "[Word Register]" header, or
	 * array.length when that header never appears. For a key "4[7:4]", the offset is 4, end 7 and
	 * start 4, so the declared width must be 4.
	 */
	private static int loadBitRegisterSettings(String[] array,
			List<Segment> segments,
			BitRegisterSettings bitRegisterSettings, int currentstart,
			int addressBytes) throws InvalidLineException {
		int i = 0;
		Segment segment = null;
		boolean started = false;
		// The value -1 means no Number line has been seen yet; a Number line is only validated
		// here.
		int registerCount = -1;
		for (i = currentstart; i < array.length; i++) {
			String line = array[i].trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith(";")) {
				continue;
			}

			if (line.contains("[Bit Register]")) {
				started = true;
				continue;
			}

			if (!started) {
				continue;
			}

			// check if we encounter [xxxx] start
			if (line.contains("[Word Register]")) {
				// return to caller
				return i;
			}
			// new segment start
			if (line.startsWith("[") && line.endsWith("]")) {
				// The base is limited to 2*addressBytes hex digits, the same rule the word
				// register headers follow.
				Pattern baseAddressPattern = Pattern.compile("[0-9a-fA-F]{1,"
						+ (addressBytes * 2) + "}");
				String baseaddress = line.substring(1, line.length() - 1);
				if (!baseAddressPattern.matcher(baseaddress).matches()) {
					throw new InvalidLineException(NLS.bind(
							Messages.InvalidBaseAddress, new String[] {
									i + 1 + "", addressBytes * 2 + "" }));
				}

				// the last matching segment wins
				boolean defined = false;
				// Segments are matched by base address ignoring case, so "[8000]" and "[8000 ]"
				// differ only after trimming, which was already done.
				for (Segment seg : segments) {
					String segBase = seg.getBaseAddress();
					if (segBase != null && segBase.equalsIgnoreCase(baseaddress)) {
						defined = true;
						segment = seg;
					}
				}

				if (!defined) {
					throw new InvalidLineException(
							Messages.Loader_invalidBaseAddress + (i + 1));
				}

				// A repeated header appends the same segment to the settings list again.
				if (segment != null) {
					bitRegisterSettings.getSegments().add(segment);
				}

				continue;
			}

			if (segment == null) {
				throw new InvalidLineException(Messages.Loader_NoBaseAddress
						+ (i + 1));
			}

			if (line.indexOf("=") == -1) {
				throw new InvalidLineException(Messages.Loader_NotFound
						+ (i + 1));
			}

			String[] split = line.split("=");

			if (split.length != 2) {
				// invalid bit registers
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			}

			String key = split[0].trim();
			if ("Number".equals(key)) {
				try {
					registerCount = Integer.parseInt(split[1].trim());
				} catch (NumberFormatException e) {
					throw new InvalidLineException(
							Messages.Loader_InvalidContent + (i + 1));
				}

				if (registerCount < 0) {
					throw new InvalidLineException(
							Messages.Loader_invalidNumber + (i + 1));
				}

			} else {
				BitRegister bitRegister = null;
				int bitSep = key.indexOf(":");
				int bitStart = key.indexOf("[");
				int bitEnd = key.indexOf("]");

				if (key.length() == 0 || bitStart == -1 || bitEnd == -1) {
					throw new InvalidLineException(
							Messages.Loader_invalidBitRegisterBit + (i + 1));
				}

				// A missing colon gives bitSep -1, which this test rejects along with a colon
				// placed before "[".
				if (bitSep < bitStart) {
					throw new InvalidLineException(
							Messages.Loader_invalidBitRegisterBit + (i + 1));
				}

				if (bitSep > bitEnd) {
					throw new InvalidLineException(
							Messages.Loader_invalidBitRegisterBit + (i + 1));
				}

				String offset = key.substring(0, bitStart).trim();
				String end = key.substring(bitStart + 1, bitSep).trim();
				String start = key.substring(bitSep + 1, bitEnd).trim();

				int offsetValue = -1;
				int startValue = -1;
				int endValue = -1;

				try {
					offsetValue = (int) Long.parseLong(offset, 16); // hex
					startValue = Integer.parseInt(start);
					endValue = Integer.parseInt(end);

					bitRegister = new BitRegister();
					bitRegister.setBaseAddress((int) Long.parseLong(segment
							.getBaseAddress(), 16));
					bitRegister.setOffset(offsetValue);
					bitRegister.setStart(startValue);
					bitRegister.setEnd(endValue);

				} catch (NumberFormatException e) {
					throw new InvalidLineException(
							Messages.Loader_invalidBitRegisterBit + (i + 1));
				}

				String content = split[1].trim();

				int sepIndex = content.indexOf(Messages.Loader_54);
				if (sepIndex == -1) {
					throw new InvalidLineException(
							Messages.Loader_invalidRegisterContent + (i + 1));
				}
				String bitCountStr = content.substring(0, sepIndex).trim();
				int count = 0;
				try {
					count = Integer.parseInt(bitCountStr);
					// For example, [7:4] needs a declared width of 4; a width of 3 or a non-number
					// is rejected with the same message.
					if (count != (endValue - startValue + 1)) {
						throw new InvalidLineException(
								Messages.Loader_invalidRegisterContent2
										+ (i + 1));
					}
				} catch (NumberFormatException e) {
					throw new InvalidLineException(
							Messages.Loader_invalidRegisterContent2 + (i + 1));
				}

				if (content.length() < (sepIndex + 1)) {
					throw new InvalidLineException(
							Messages.Loader_invalidRegisterContentAtLine
									+ (i + 1));
				}

				String defaultValueAndName = content.substring(sepIndex + 1);

				int nameSepIndex = defaultValueAndName.indexOf("|");

				if (nameSepIndex == -1) {
					throw new InvalidLineException(
							Messages.Loader_invalidRegisterContentAtLine
									+ (i + 1));
				}

				if (nameSepIndex + 1 >= defaultValueAndName.length()) {
					throw new InvalidLineException(
							Messages.Loader_invalidRegisterContentAtLine
									+ (i + 1));
				}

				// default value
				String defaultValue = defaultValueAndName.substring(0, nameSepIndex)
						.trim();
				if (defaultValue.length() < 2) {
					throw new InvalidLineException(
							Messages.Loader_invalidBitRegisterDefault + (i + 1));
				}

				// The radix letter is handled as in the word register section; an unknown letter
				// falls back to decimal but is still stored.
				char radixChar = defaultValue.charAt(0);
				String defvalue = defaultValue.substring(1).trim(); // strip the radix prefix

				int radix = 10;
				if (radixChar == 'd' || radixChar == 'D') {
					radix = 10;
				} else if (radixChar == 'h' || radixChar == 'H') {
					radix = 16;
				} else if (radixChar == 'b' || radixChar == 'B') {
					radix = 2;
				}

				bitRegister.setRadix(radixChar + "");
				try {
					bitRegister.setDefaultValue((int) Long.parseLong(defvalue, radix));
				} catch (NumberFormatException e) {
					throw new InvalidLineException(
							Messages.Loader_invalidBitRegisterDefault + (i + 1));
				}

				String name = defaultValueAndName.substring(nameSepIndex + 1,
						defaultValueAndName.length()).trim();

				if (name.length() == 0) {
					throw new InvalidLineException(
							Messages.Loader_invalidRegisterName + (i + 1));
				}

				bitRegister.setName(name);

				segment.getBitRegisters().add(bitRegister);
			}
		}
		return i;
	}

	/**
	 * Parses the Segment section into the shared list that both register loaders later search. A
	 * "Number=n" line must come before the segment lines, and each segment line "hexBase=name"
	 * adds one Segment. The loader returns at the "[Bit Register]" header, and only there is the
	 * declared count enforced.
	 */
	private static int loadSegment(String[] array, final List<Segment> segments,
			int currentstart, int addressBytes) throws InvalidLineException {
		int i = 0;
		// segmentCount stays -1 until a Number line is read. segmentIndex starts at -1, and the
		// Number line itself raises it to 0. With Number=2 and two segments it runs -1, 0, 1, 2,
		// so the check at the Bit Register header passes because 2 is not below 2.
		int segmentCount = -1;
		int segmentIndex = -1;

		Segment segment = null;
		boolean started = false;

		for (i = currentstart; i < array.length; i++) {
			String line = array[i].trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith(";")) {
				continue;
			}

			if (line.contains("[Segment]")) {
				started = true;
				continue;
			}

			if (!started) {
				continue;
			}

			if (line.contains("[Bit Register]")) {
				// Fewer segments than declared are rejected here. If the file ends without a Bit
				// Register header, this check never runs.
				if (segmentIndex < segmentCount) {
					throw new InvalidLineException(
							Messages.Loader_invalidSegment + (i + 1));
				}
				return i;
			}

			if (line.indexOf("=") == -1) {
				throw new InvalidLineException(Messages.Loader_NotFound
						+ (i + 1));
			}

			String[] split = line.split("=");

			if (split.length != 2) {
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			}

			String key = split[0].trim();

			if ("Number".equals(key)) {
				try {
					segmentCount = Integer.parseInt(split[1].trim());
				} catch (NumberFormatException e) {
					throw new InvalidLineException(
							Messages.Loader_InvalidContent + (i + 1));
				}

				if (segmentCount < 0) {
					throw new InvalidLineException(
							Messages.Loader_invalidNumber + (i + 1));
				}

				// Each further Number line raises the index again and replaces the count.
				segmentIndex++;
			} else {
				if (segmentCount == -1) {
					throw new InvalidLineException(
							Messages.Loader_NoSegmentNumber + (i + 1));
				}

				// A segment beyond the declared count is rejected; with Number=2, the third
				// segment line finds index 2 >= 2.
				if (segmentIndex >= segmentCount) {
					throw new InvalidLineException(
							Messages.Loader_moreSegmentFound + (i + 1));
				}

				try {
					// The length limit mirrors the register header pattern, so "18000" is rejected
					// when AddrBytes is 2. This exception escapes the NumberFormatException catch
					// below.
					if (key.length() > 2 * addressBytes) {
						throw new InvalidLineException(NLS.bind(
								Messages.InvalidBaseAddress, new String[] {
										i + 1 + "", addressBytes * 2 + "" }));
					}

					// The parsed value is discarded because the call serves only to reject non-hex
					// keys such as "80G0". The key is stored as written, and later lookups match
					// it ignoring case.
					Long.parseLong(key, 16);
					// The Segment is built before the name check but is added to the list only
					// after the name passes.
					segment = new Segment(key, split[1].trim());

					String name = split[1].trim();
					if (name.length() == 0) {
						throw new InvalidLineException(
								Messages.Loader_invalidSegmentName + key
										+ Messages.Loader_atLine + (i + 1));
					}

					segments.add(segment);
					segmentIndex++;
				} catch (NumberFormatException e) {
					// invalid segment
					throw new InvalidLineException(
							Messages.Loader_invalidSegmentBaseAddress + key
									+ Messages.Loader_atLine + (i + 1));
				}
			}
		}
		return i;
	}

	private static int loadAdvance(String[] array,
			AdvanceSettings advanceSettings, int currentstart)
			throws InvalidLineException {
		int i = 0;
		boolean started = false;
		for (i = currentstart; i < array.length; i++) {
			String line = array[i].trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith(";")) {
				continue;
			}
			if (line.contains("[Advance]")) {
				started = true;
				continue;
			}

			if (!started) {
				continue;
			}

			// Returns the index of the "[Segment]" header so loadSegment starts there.
			if (line.contains("[Segment]")) {
				return i;
			}

			if (line.indexOf("=") == -1) {
				throw new InvalidLineException(Messages.Loader_NotFound
						+ (i + 1));
			}

			String[] split = line.split("=");

			if (split.length != 2) {
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			}

			String key = split[0].trim();

			if ("Spectrum Function".equals(key)) {
				// One part is a name, two parts are name|param, and three are name|caption|param.
				// For example "fft|Spectrum|1024" gives name fft, caption Spectrum and param 1024.
				// A value made only of "|" characters splits to zero parts and sets an empty name;
				// more than three parts are rejected.
				String[] valueSplit = split[1].replace("|", SP).split(SP);
				FunctionSetting spectrumFunction = advanceSettings
						.getSpectrumFunction();
				if (valueSplit.length == 0) {
					spectrumFunction.setName("");
				} else if (valueSplit.length == 1) {
					spectrumFunction.setName(valueSplit[0].trim());
				} else if (valueSplit.length == 2) {
					spectrumFunction.setName(valueSplit[0].trim());
					spectrumFunction.setParam(valueSplit[1].trim());
				} else if (valueSplit.length == 3) {
					spectrumFunction.setName(valueSplit[0].trim());
					spectrumFunction.setCaption(valueSplit[1].trim());
					spectrumFunction.setParam(valueSplit[2].trim());
				} else {
					throw new InvalidLineException(
							Messages.Loader_InvalidContent + (i + 1));
				}

			} else if ("Timer Period".equals(key)) {
				// Timer Period and I2C Speed must be plain decimal integers after trimming.
				try {
					advanceSettings.setTimerPeriod(Integer.parseInt(split[1]
							.trim()));
				} catch (NumberFormatException e) {
					throw new InvalidLineException(
							Messages.Loader_InvalidContent + (i + 1));
				}
			} else if ("I2C Speed".equals(key)) {
				try {
					advanceSettings.setI2cSpeed(Integer.parseInt(split[1]
							.trim()));
				} catch (NumberFormatException e) {
					throw new InvalidLineException(
							Messages.Loader_InvalidContent + (i + 1));
				}
			} else if ("Auto Update".equals(key)) {
				// The three flags accept YES or NO in any letter case; any other value is
				// rejected.
				if ("YES".equalsIgnoreCase(split[1].trim())) {
					advanceSettings.setAutoUpdate(true);
				} else if ("NO".equalsIgnoreCase(split[1].trim())) {
					advanceSettings.setAutoUpdate(false);
				} else {
					throw new InvalidLineException(
							Messages.Loader_InvalidContent + (i + 1));
				}
			} else if ("Bit Register".equals(key)) {
				if ("YES".equalsIgnoreCase(split[1].trim())) {
					advanceSettings.setBitRegister(true);
				} else if ("NO".equalsIgnoreCase(split[1].trim())) {
					advanceSettings.setBitRegister(false);
				} else {
					throw new InvalidLineException(
							Messages.Loader_InvalidContent + (i + 1));
				}
			} else if ("Word Register".equals(key)) {
				if ("YES".equalsIgnoreCase(split[1].trim())) {
					advanceSettings.setWordRegister(true);
				} else if ("NO".equalsIgnoreCase(split[1].trim())) {
					advanceSettings.setWordRegister(false);
				} else {
					throw new InvalidLineException(
							Messages.Loader_InvalidContent + (i + 1));
				}
			} else {
				// Any key other than the six listed is rejected.
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			}
		}
		return i;
	}

	private static int loadI2CSet(String[] array, I2CSettings i2cSettings,
			int currentstart) throws InvalidLineException {
		int i = 0;
		boolean started = false;
		for (i = currentstart; i < array.length; i++) {
			String line = array[i].trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith(";")) {
				continue;
			}
			if (line.contains("[I2C Set]")) {
				started = true;
				continue;
			}

			if (!started) {
				continue;
			}

			// Returns the index of the "[Advance]" header so loadAdvance starts there.
			if (line.contains("[Advance]")) {
				return i;
			}

			if (line.indexOf("=") == -1) {
				throw new InvalidLineException(Messages.Loader_NotFound
						+ (i + 1));
			}

			// A line such as "Key=" splits into one part because trailing empty strings are
			// dropped. It is then padded to two parts with an empty value instead of being
			// rejected, while more than one "=" is rejected.
			String[] split = line.split("=");
			if (split.length > 2) {
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			} else if (split.length == 1) {
				// the value may be omitted
				String[] split2 = new String[2];
				split2[0] = split[0];
				split2[1] = "";
				split = split2;
			}

			try {
				// The two text keys take their trimmed value as is. The four address keys go
				// through Integer.decode, which accepts decimal, "0x" or "#" hex, and leading-zero
				// octal, so "0x38" and "070" both give 56.
				if ("I2C Communication".equals(split[0].trim())) {
					i2cSettings.setCommunicationFunction(split[1].trim());
				} else if ("Selection Item".equals(split[0].trim())) {
					i2cSettings.setSelectionItem(split[1].trim());
				} else {
					int address = Integer.decode(split[1].trim());
					if ("Chip Address".equals(split[0].trim())) {
						i2cSettings.setChipaddress(address);
					} else if ("Large FPGA".equals(split[0].trim())) {
						i2cSettings.setLargeFPGA(address);
					} else if ("Small FPGA".equals(split[0].trim())) {
						i2cSettings.setSmallFGPA(address);
					} else if ("Middle FPGA".equals(split[0].trim())) {
						i2cSettings.setMiddleFGPA(address);
					} else {
						throw new InvalidLineException(
								Messages.Loader_InvalidContent + (i + 1));
					}
				}
			} catch (Throwable e) {
				// Catching Throwable turns any failure in this block, such as an empty address
				// value or an unknown key, into the generic invalid-content message for the line.
				throw new InvalidLineException(
						Messages.Loader_InvalidContent + (i + 1));
			}
		}
		return i;
	}

	/**
	 * Parses the Monitor section into name-to-value mappings and returns the index of the "[I2C
	 * Set]" header. As in the I2C section, a value may be left empty.
	 */
	private static int loadMonitor(String[] array,
			MonitorSettings monitorSettings, int currentstart)
			throws InvalidLineException {

		int i = 0;
		boolean started = false;
		for (i = currentstart; i < array.length; i++) {
			String line = array[i].trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith(";")) {
				continue;
			}
			if (line.contains("[Monitor]")) {
				started = true;
				continue;
			}

			if (!started) {
				continue;
			}

			if (line.contains("[I2C Set]")) {
				return i;
			}

			if (line.indexOf("=") == -1) {
				throw new InvalidLineException(Messages.Loader_NotFound
						+ (i + 1));
			}

			String[] split = line.split("=");
			if (split.length > 2) {
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			} else if (split.length == 1) {
				// the value may be omitted
				String[] split2 = new String[2];
				split2[0] = split[0];
				split2[1] = "";
				split = split2;
			}

			// Only these seven keys are accepted, each stored under the same name with its trimmed
			// value. A repeated key replaces the earlier value, and any other key is rejected.
			if ("Carrier Error".equals(split[0].trim())) {
				monitorSettings.getMappings().put(
						"Carrier Error", split[1].trim());
			} else if ("C/N".equals(split[0].trim())) {
				monitorSettings.getMappings().put("C/N",
						split[1].trim());
			} else if ("Error Rate".equals(split[0].trim())) {
				monitorSettings.getMappings().put("Error Rate",
						split[1].trim());
			} else if ("Lock Time".equals(split[0].trim())) {
				monitorSettings.getMappings().put("Lock Time",
						split[1].trim());
			} else if ("Signal Intensity".equals(split[0].trim())) {
				monitorSettings.getMappings().put(
						"Signal Intensity", split[1].trim());
			} else if ("Signal Quality".equals(split[0].trim())) {
				monitorSettings.getMappings().put(
						"Signal Quality", split[1].trim());
			} else if ("Symbol Error".equals(split[0].trim())) {
				monitorSettings.getMappings().put("Symbol Error",
						split[1].trim());
			} else {
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			}
		}

		return i;
	}

	/**
	 * Parses the Trace section, adding one TraceSettings per line of the form id=function|caption,
	 * and returns the index of the "[Monitor]" header.
	 */
	private static int loadTraces(String[] array,
			List<TraceSettings> traceSettings, int currentstart)
			throws InvalidLineException {
		TraceSettings trace = null;
		int i = 0;
		boolean started = false;

		for (i = currentstart; i < array.length; i++) {
			String line = array[i].trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith(";")) {
				continue;
			}

			if (line.contains("[Trace]")) {
				started = true;
				continue;
			}

			if (!started) {
				continue;
			}

			if (line.contains("[Monitor]")) {
				return i;
			}

			if (line.indexOf("=") == -1) {
				throw new InvalidLineException(Messages.Loader_NotFound
						+ (i + 1));
			}

			String[] split = line.split("=");

			if (split.length != 2) {
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			}

			// Exactly two parts are needed; "f|" drops its empty trailing part and is rejected.
			// The id, function and caption are stored without trimming.
			String[] valuesplit = split[1].replace("|", SP).split(SP);
			if (valuesplit.length != 2) {
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			}

			trace = new TraceSettings();
			trace.setFunctionName(valuesplit[0]);
			trace.setCaption(valuesplit[1]);
			trace.setId(split[0]);
			traceSettings.add(trace);
		}

		return i;
	}

	/**
	 * Parses the Indicator section, adding one IndicatorSettings per line of the form
	 * id=function|caption|lampMode, and returns the index of the "[Trace]" header.
	 */
	private static int loadIndicators(String[] array,
			List<IndicatorSettings> indicatorSettings, int currentstart)
			throws InvalidLineException {
		IndicatorSettings indicator = null;
		int i = 0;
		boolean started = false;

		for (i = currentstart; i < array.length; i++) {
			String line = array[i].trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith(";")) {
				continue;
			}

			if (line.contains("[Indicator]")) {
				started = true;
				continue;
			}

			if (!started) {
				continue;
			}

			if (line.contains("[Trace]")) {
				return i;
			}

			if (line.indexOf("=") == -1) {
				throw new InvalidLineException(Messages.Loader_NotFound
						+ (i + 1));
			}

			String[] split = line.split("=");

			if (split.length != 2) {
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			}

			String[] valuesplit = split[1].replace("|", SP).split(SP);
			// Exactly three parts are needed, and because trailing empty parts are dropped, the
			// lamp mode cannot be empty.
			if (valuesplit.length != 3) {
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			}

			indicator = new IndicatorSettings();
			indicator.setFunctionName(valuesplit[0]);
			indicator.setCaption(valuesplit[1]);
			indicator.setId(split[0]);
			indicator.setLampMode(valuesplit[2]);
			indicatorSettings.add(indicator);
		}

		return i;
	}

	/**
	 * Parses the Button section and returns the index of the "[Indicator]" header. Each line has
	 * the form id=function|caption|paramCount|params|remind|showReturn. For example
	 * "B1=reset|Reset|2|a,b|Resetting|true" gives two parameters "a,b", the remind text Resetting,
	 * and showReturnValue true.
	 */
	private static int loadButtons(String[] array,
			List<ButtonSetting> buttonSettings, int currentstart)
			throws InvalidLineException {
		ButtonSetting buttonSetting = null;
		int i = 0;
		boolean started = false;

		for (i = currentstart; i < array.length; i++) {
			String line = array[i].trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith(";")) {
				continue;
			}
			if (line.contains("[Button]")) {
				started = true;
				continue;
			}

			if (!started) {
				continue;
			}

			if (line.contains("[Indicator]")) {
				return i;
			}

			if (line.indexOf("=") == -1) {
				throw new InvalidLineException(Messages.Loader_NotFound
						+ (i + 1));
			}

			String[] split = line.split("=");

			if (split.length != 2) {
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			}

			// Exactly six parts are needed. Empty middle parts are kept, but a trailing empty part
			// is dropped, so the show-return flag must be present.
			String[] valuesplit = split[1].replace("|", SP).split(SP);
			if (valuesplit.length != 6) {
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			}

			buttonSetting = new ButtonSetting();
			buttonSetting.setFunctionName(valuesplit[0]);
			buttonSetting.setCaption(valuesplit[1]);
			buttonSetting.setId(split[0]);

			int paramNum = 0;
			try {
				// The count is parsed without trimming, so " 2" is rejected.
				paramNum = Integer.parseInt(valuesplit[2]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				throw new InvalidLineException(NLS.bind(
						Messages.Load_InvalidParamNum, new String[] {(i + 1) + ""}));
			}

			buttonSetting.setParamNum(paramNum);
			String params = valuesplit[3];
			// The only way to have no parameters is an empty params part together with a count of
			// 0.
			if (params.length() == 0 && paramNum == 0) {
				buttonSetting.setParams("");
			} else {
				String[] paramValues = params.split(",");
				// "".split(",") yields one empty element, so empty params with a count of 2 fail.
				// "a,b," splits to two elements because the trailing empty one is dropped, so the
				// endsWith test is what rejects it, and ",b" fails the blank-first test.
				if (paramValues.length != paramNum
						|| "".equals(paramValues[0].trim())
						|| params.endsWith(",")) {
					throw new InvalidLineException(NLS.bind(
							Messages.Load_InvalidParamValue, new String[] {
									paramNum + "", (i + 1) + "" }));
				}
				buttonSetting.setParams(params);
			}

			buttonSetting.setRemind(valuesplit[4]);
			String showReturnValue = valuesplit[5];

			// Only true or false in any letter case passes, and parseBoolean then maps "TRUE" to
			// true.
			if (!("true".equalsIgnoreCase(showReturnValue) || "false"
					.equalsIgnoreCase(showReturnValue))) {
				throw new InvalidLineException(NLS
						.bind(Messages.Load_InvalidIsReturnValue,
								new String[] {(i + 1) + ""}));
			}
			buttonSetting.setShowReturnValue(Boolean.parseBoolean(showReturnValue));

			buttonSettings.add(buttonSetting);
		}

		return i;
	}

	/**
	 * Loads a fixed local file and prints the resulting model's string form.
	 */
	public static void main(String[] args) throws IOException,
			InvalidLineException {
		DataModel dataModel = load(new File(
				"E:\\workspace\\s2_config.txt"));
		System.out.println(dataModel);
	}

	/**
	 * Collects the Global section's key=value lines and then validates and stores the required
	 * keys Chip, Version, AddrBytes, OffsetBits, RegisterBytes, CSRun and CSIncludes. Because the
	 * required keys are checked after the loop, errors about them carry no line number. The method
	 * returns the index of the "[Button]" header, or array.length when that header is absent.
	 */
	private static int loadGlobal(String[] array,
			GlobalSettings globalSettings, int index) throws InvalidLineException {
		boolean started = false;
		// Properties serves as a plain map. Keys and values are stored exactly as split, so "Chip
		// = X" stores the key "Chip " and the later Chip lookup finds nothing. A repeated key
		// keeps its last value.
		Properties p = new Properties();
		int i = 0;
		for (i = index; i < array.length; i++) {
			String line = array[i].trim();
			if (line.length() == 0) {
				continue;
			}

			if (line.startsWith(";")) {
				continue;
			}

			if (line.contains("[Global]")) {
				started = true;
				continue;
			}

			if (!started) {
				continue;
			}

			// occurs like this means EOF or another part.
			if (line.contains("[Button]")) {
				// break leaves i on the "[Button]" line, which is returned so loadButtons starts
				// on its own header.
				break;
			}

			if (line.indexOf("=") == -1) {
				throw new InvalidLineException(Messages.Loader_NotFound
						+ (i + 1));
			}

			String[] split = line.split("=");

			if (split.length != 2) {
				throw new InvalidLineException(Messages.Loader_InvalidContent
						+ (i + 1));
			}

			p.put(split[0], split[1]);
		}

		// set global
		String property = p.getProperty("Chip");
		// Chip and Version only need a non-blank value and are stored untrimmed.
		if (property == null || property.trim().length() == 0) {
			throw new InvalidLineException(Messages.Loader_invalidValue
					+ "Chip");
		}

		globalSettings.setChip(property);

		property = p.getProperty("Version");
		if (property == null || property.trim().length() == 0) {
			throw new InvalidLineException(Messages.Loader_invalidValue
					+ "Version");
		}
		globalSettings.setVersion(property);

		property = p.getProperty("AddrBytes");
		if (property == null || property.trim().length() == 0) {
			throw new InvalidLineException(Messages.Loader_invalidValue
					+ "AddrBytes");
		}
		int parseInt;
		try {
			// AddrBytes, OffsetBits and RegisterBytes must each parse as 1..4, and a value with
			// surrounding spaces fails parseInt. The range error is not a NumberFormatException,
			// so it escapes the catch with its own message.
			parseInt = Integer.parseInt(property);
			if (parseInt < 1 || parseInt > 4) {
				throw new InvalidLineException(NLS.bind(
						Messages.InvalidRegisterByteValue, "AddrBytes"));
			}
			globalSettings.setAddressBytes(parseInt);
		} catch (NumberFormatException e) {
			throw new InvalidLineException(Messages.Loader_invalidValue
					+ "AddrBytes");
		}

		property = p.getProperty("OffsetBits");
		if (property == null || property.trim().length() == 0) {
			throw new InvalidLineException(Messages.Loader_invalidValue
					+ "OffsetBits");
		}
		try {
			parseInt = Integer.parseInt(property);
			if (parseInt < 1 || parseInt > 4) {
				throw new InvalidLineException(NLS.bind(
						Messages.InvalidRegisterByteValue, "OffsetBits"));
			}
			globalSettings.setOffsetBits(parseInt);
		} catch (NumberFormatException e) {
			throw new InvalidLineException(Messages.Loader_invalidValue
					+ "OffsetBits");
		}

		property = p.getProperty("RegisterBytes");
		if (property == null || property.trim().length() == 0) {
			throw new InvalidLineException(Messages.Loader_invalidValue
					+ "RegisterBytes");
		}

		try {
			parseInt = Integer.parseInt(property);
			if (parseInt < 1 || parseInt > 4) {
				throw new InvalidLineException(NLS.bind(
						Messages.InvalidRegisterByteValue, "RegisterBytes"));
			}
			globalSettings.setRegisterBytes(parseInt);
		} catch (NumberFormatException e) {
			throw new InvalidLineException(Messages.Loader_invalidValue
					+ "RegisterBytes");
		}

		property = p.getProperty("CSRun");
		if (property == null || property.trim().length() == 0) {
			throw new InvalidLineException(Messages.Loader_invalidValue
					+ "CSRun");
		}

		// Empty entries are skipped, so "a|x##b|y" yields two folder|app entries.
		String[] csSettings = property.split(SP_SCFolder);

		HashMap<String, String> appMappings = globalSettings.getAPPMappings();
		// Clearing the map means only this file's entries remain after loading.
		appMappings.clear();
		for (String csSetting : csSettings) {
			if (csSetting == null || csSetting.isEmpty()) {
				continue;
			}
			String[] folder_apps = csSetting.replace("|", SP).split(SP);
			// Exactly folder|app is required; "a|" loses its empty part and "a|b|c" has three, so
			// both are rejected.
			if (folder_apps.length != 2) {
				throw new InvalidLineException(Messages.Loader_invalidValue
						+ "CSRun");
			}

			String folder = folder_apps[0];
			String app = folder_apps[1];

			if (folder != null && app != null) {
				Collection<String> values = appMappings.values();
				// An app already mapped to another folder is rejected, so "a|x#b|x" fails. A
				// repeated folder instead replaces its mapping, so "a|x#a|y" leaves a mapped to y.
				if (values.contains(app)) {
					throw new InvalidLineException(NLS.bind(
							Messages.Loader_invalidAPPNAME, "CSRun", app));
				}
				appMappings.put(folder, app);
			}
		}

		// The folder names come in HashMap key-set order, which follows hashing rather than the
		// order written in CSRun.
		Set<String> keySet = appMappings.keySet();
		String[] cscripts = new String[keySet.size()];
		keySet.toArray(cscripts);
		globalSettings.setCscripts(cscripts);

		property = p.getProperty("CSIncludes");
		if (property == null || property.trim().length() == 0) {
			throw new InvalidLineException(Messages.Loader_invalidValue
					+ "CSIncludes");
		}

		String[] csIncludes = property.split(SP_SCFolder);
		// There must be one "#"-separated include group per distinct CSRun folder, and group j is
		// paired with cscripts[j]. split drops trailing empty groups, so "x.h#" counts as only
		// one.
		if (cscripts.length != csIncludes.length) {
			throw new InvalidLineException(Messages.Loader_invalidValue
					+ "CSIncludes");
		}

		HashMap<String, String[]> includesMappings = globalSettings
				.getIncludesMappings();
		includesMappings.clear();
		List<String> headerList = new ArrayList<String>();
		for (int j = 0; j < csIncludes.length; j++) {
			String header = csIncludes[j];
			String[] header_path;
			// An empty group maps its folder to an empty array. Otherwise the group splits on "|"
			// into header paths, so "a.h|b.h" gives two.
			if (header == null || header.isEmpty()) {
				header_path = new String[0];
			} else {
				header_path = header.replace("|", SP).split(SP);
			}
			includesMappings.put(cscripts[j], header_path);
			for (int k = 0; k < header_path.length; k++) {
				headerList.add(header_path[k]);
			}
		}
		// Every path from every group, in group order, is copied into the flat array given to
		// setCsIncludes.
		Object[] headerObjects = headerList.toArray();
		String[] headers = new String[headerObjects.length];
		for (int l = 0; l < headerObjects.length; l++) {
			if (headerObjects[l] instanceof String) {
				headers[l] = (String) headerObjects[l];
			}
		}
		globalSettings.setCsIncludes(headers);
		return i;
	}
}
