/*
 * Converts between hex strings, binary bit fields and little-endian byte arrays, and uses them to
 * turn each loop's result table into register values written back to a binary register file.
 * calulateBestValue picks the row in the middle of the widest gap between failing rows and stores
 * its columns as the registers' best values. marage folds those into one full value per address,
 * and saveReg patches the values into the file's 16-byte records. setMaxResult must run before
 * getFinalBestValueCombin, whose map calcDM averages. Two dump parsers turn hex dump lines into
 * token lists.
 */
package com.obvelin.huawei.ddrtraining.comm;

import com.obvelin.huawei.ddrtraining.log.HiLogger;
import com.obvelin.huawei.ddrtraining.model.DDRBusinessModel;
import com.obvelin.huawei.ddrtraining.model.Loop;
import com.obvelin.huawei.ddrtraining.model.Loops;
import com.obvelin.huawei.ddrtraining.model.Register;
import com.obvelin.huawei.ddrtraining.model.Training;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.obvelin.exceptions.InvalidHexStringException;

/**
 * Data Helper
 */
public class DataHelper
{
	static Logger logger = Logger.getLogger(DataHelper.class);

	public static final String HEX_PREFIX = "0x";

	/**
	 * Accepts only a lowercase "0x" followed by one to eight hex digits, so "0XFF" and nine-digit
	 * values fail both patterns.
	 */
	private static Pattern hexDataPatternWithPerfix = Pattern
			.compile("0x[0-9a-fA-F]{1,8}");

	private static Pattern hexDataPattern = Pattern
			.compile("[0-9a-fA-F]{1,8}");

	/**
	 * @param hexString
	 *            hex string
	 * @return long
	 * @throws InvalidHexStringException
	 *             InvalidHexStringException
	 */
	public static long toLong(String hexString)
			throws InvalidHexStringException
	{
		// Example: "0x1F" and "1f" both give 31; at most eight digits, so the result stays within
		// 32 unsigned bits and parseLong cannot overflow.
		hexString = removeHexPrefix(hexString);
		return Long.parseLong(hexString, 16);
	}

	/**
	 * @param binary
	 *            binary string
	 * @return reversed string
	 */
	public static String reverse(String binary)
	{
		StringBuilder sb = new StringBuilder(binary);
		return sb.reverse().toString();
	}

	/**
	 * @param binary
	 *            binary string
	 * @param newlength
	 *            minimum length, padded with "0" at the end
	 * @return reversed string
	 */
	public static String reverse(String binary, int newlength)
	{
		StringBuilder sb = new StringBuilder(binary);
		sb = sb.reverse();
		// Padding after the reversal puts the zeros on the high-order side of the original value:
		// "101" with length 5 gives "10100".
		while (sb.length() < newlength)
		{
			sb.append("0");
		}
		return sb.toString();
	}

	/**
	 * @param registerModel
	 *            RegisterModel
	 * @return int
	 */
	public static int getCurrentValue(Register registerModel)
	{
		// Extracts bits bitStart..bitEnd inclusive. Example: full value 108 ("1101100"), bits
		// 2..4: the reversed string is "0011011", substring(2, 5) is "110", and reversed back that
		// is "011", which is 3.
		int fullValue = registerModel.getFullValue();
		String binary = Integer.toBinaryString(fullValue);
		int bitStart = registerModel.getBitStart();
		int bitEnd = registerModel.getBitEnd();
		// Padding to bitEnd + 1 keeps substring in range when the full value has fewer significant
		// bits than bitEnd.
		String reversed = reverse(binary, bitEnd + 1);
		String value = reversed.substring(bitStart, bitEnd + 1);
		value = reverse(value);
		return Integer.parseInt(value, 2);
	}

	/**
	 * remove 0x.
	 * 
	 * @param hexString
	 *            hex string
	 * @return hex string without prefix
	 * @throws InvalidHexStringException
	 *             InvalidHexStringException
	 */
	public static String removeHexPrefix(String hexString)
			throws InvalidHexStringException
	{
		// The bare form is tried first; an empty string matches neither pattern and throws.
		if (hexDataPattern.matcher(hexString).matches())
		{
			return hexString;
		}
		else if (hexDataPatternWithPerfix.matcher(hexString).matches())
		{
			return hexString.substring(2);
		}

		throw new InvalidHexStringException("Invalid Hex String'" + hexString
				+ "' ");
	}

	/**
	 * @param loopList
	 *            list
	 * @return list
	 */
	public static List<Register> getAllRegisters(List<Loop> loopList)
	{
		List<Register> registers = new ArrayList<Register>();
		for (Loop loop : loopList)
		{
			registers.addAll(getLoopRegister(loop));
		}

		return registers;
	}

	/**
	 * Returns one slot per register name in name order, null where no register has that name.
	 * Registers whose names are not in the name list come after those slots. On duplicate names
	 * the last register wins, at the first name's position.
	 */
	public static List<Register> getLoopRegister(Loop loop)
	{
		List<Register> tempList = new ArrayList<Register>();

		LinkedHashMap<String, Register> mapping = new LinkedHashMap<String, Register>();

		for (String name : loop.getRegisterNames())
		{
			mapping.put(name, null);
		}

		for (Register registerModel : loop.getRegisterList())
		{
			mapping.put(registerModel.getName(), registerModel);
		}

		Set<String> keySet = mapping.keySet();

		// LinkedHashMap ensure the sequence is same as registerNamesList.
		// Depending on the registerNamesList, get the registerModel list
		// orderly
		for (String key : keySet)
		{
			tempList.add(mapping.get(key));
		}
		return tempList;
	}

	/**
	 * 0x0000ff0a, 0000ff0A or 0000ff0a to 0x0000FF0A
	 * 
	 * @param hexString
	 *            hex string
	 * @param withPrefiex
	 *            whether to add the 0x prefix
	 * @return hex String like 0x0000FF0A
	 * @throws InvalidHexStringException
	 *             InvalidHexStringException
	 */
	public static String toRegularHexString(String hexString, boolean withPrefiex)
			throws InvalidHexStringException
	{
		// Example: "0xff0a" becomes "ff0a", is padded to "0000ff0a" and upper-cased to "0000FF0A",
		// and gives "0x0000FF0A" with the prefix. This lets addresses written in different forms
		// meet as one key in marage.
		hexString = removeHexPrefix(hexString);
		hexString = fixHexStringLength(hexString, 8);

		String upperCase = hexString.toUpperCase();
		if (withPrefiex)
			return addHexPrefix(upperCase);
		else
			return upperCase;

	}

	public static String addHexPrefix(String hexString)
	{
		// Only a lowercase "0x" counts as a prefix, so "0X12" gets a second one.
		if (!hexString.startsWith(HEX_PREFIX))
		{
			return HEX_PREFIX + hexString;
		}
		else
		{
			return hexString;
		}
	}

	public static String fixHexStringLength(String hex, int len)
	{
		// Never truncates: input longer than len comes back unchanged.
		if (hex.length() == len)
		{
			return hex;
		}

		StringBuilder sb = new StringBuilder(hex);

		// append "0",adding 0 to front.
		while (sb.length() < len)
		{
			sb.insert(0, '0');
		}

		return sb.toString();
	}

	/**
	 * @param minAddress
	 *            min hex string
	 * @param offset
	 *            value to add
	 * @return sum as hex string
	 * @throws InvalidHexStringException
	 *             InvalidHexStringException
	 */
	public static String addHexString(String minAddress, int offset)
			throws InvalidHexStringException
	{
		// The result has no prefix, padding or upper case: "0x10" plus 4 gives "14". A negative
		// sum gives the 16-digit two's-complement form.
		long sum = toLong(minAddress) + offset;
		return Long.toHexString(sum);
	}

	/**
	 * @param receivedLines
	 *            received lines
	 * @return list
	 */
	public static List<String> convertToWordOrByteHexStrings(
			List<String> receivedLines)
	{
		// No lines gives an immutable empty list.
		if (receivedLines.isEmpty())
		{
			return Collections.emptyList();
		}

		boolean isHimdL = false;

		// One line containing "himd.l" anywhere makes every line parse with four-digit offset
		// labels; otherwise five-digit labels are expected.
		for (String string : receivedLines)
		{
			if (string.indexOf("himd.l") > -1)
			{
				isHimdL = true;
				break;
			}
		}

		if (isHimdL)
		{
			return analyzeHimdL(receivedLines);
		}
		else
		{
			return analyzeHimd(receivedLines);
		}
	}

	/**
	 * @param allRegisters
	 *            registers
	 * @return map from address to full value
	 */
	public static HashMap<String, Integer> marage(List<Register> allRegisters)
	{

		// The first pass records, for each normalized address, the full value of the first
		// register found there. The second pass writes each register's best value into its bit
		// range of that address's value, so several fields sharing one address build up one word.
		HashMap<String, Integer> mappings = new HashMap<String, Integer>();

		// save the base full value of each address to the mapping.
		for (Register registerModel : allRegisters)
		{
			String address;
			try
			{
				address = toRegularHexString(registerModel.getAddress(), true);
				// The first register's base value is kept; later registers at the same address add
				// only their bits, in the second pass.
				if (mappings.containsKey(address))
				{
					continue;
				}
				mappings.put(address, registerModel.getFullValue());
			}
			catch (InvalidHexStringException e)
			{
				e.printStackTrace();
			}
		}

		HiLogger.infoln("");
		String address = null;

		for (Register registerModel : allRegisters)
		{
			int bestValue = registerModel.getBestValue();
			// A best value of -1 leaves the register's bits at their base value; the register is
			// only logged.
			if (bestValue == -1)
			{
				String mess = "[Warn] Best Value is -1 \t"
						+ registerModel.getName()
						+ "\t[" + registerModel.getBitStart() + ", "
						+ registerModel.getBitEnd() + "] " + "@"
						+ registerModel.getAddress();
				HiLogger.warningln(mess);

				logger.debug(mess);
				continue;
			}

			try
			{
				address = toRegularHexString(registerModel.getAddress(), true);

			}
			catch (InvalidHexStringException e)
			{
				logger.debug(e);

				e.printStackTrace();
				// An address that fails here also failed in the first pass and has no base entry,
				// so the register is skipped.
				continue;
			}

			Integer value = mappings.get(address);

			// Example: base 10 ("1010"), bits 1..2, best value 3 gives 14 ("1110").
			value = createCurrentFullValue(registerModel.getBitStart(),
					registerModel.getBitEnd(), value, bestValue);

			mappings.put(address, value);
		}

		return mappings;

	}

	/**
	 * @param bytes
	 *            little-endian bytes
	 * @return long
	 */
	public static long toLong(byte[] bytes)
	{
		// Masking with 0xFF stops negative bytes from sign-extending, and byte i is shifted by
		// 8*i: {0x34, 0x12} gives 0x1234.
		long result = 0;
		for (int i = 0; i < bytes.length; i++)
		{
			result += ((long) (bytes[i] & 0x000000FF)) << (i * 8);
		}
		return result;
	}

	/**
	 * @param value
	 *            adrr
	 * @return little-endian bytes
	 */
	public static byte[] toBytes(long value, int byteLength)
	{
		// Least significant byte first; bits above byteLength*8 are dropped: 0x1234 with length 4
		// gives {0x34, 0x12, 0, 0}.
		byte[] data = new byte[byteLength];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) ((value >> (i * 8)) & 0x00000000000000FFL);
		}
		return data;
	}

	/**
	 * @param model
	 *            DDRBusinessModel
	 */
	public static void calulateBestValue(DDRBusinessModel model)
	{
		// A missing model or training, or an empty loops list, returns without touching any
		// register.
		if (model == null)
			return;

		Training training = model.getTraining();
		if (training == null)
			return;

		List<Loops> loopsList = training.getLoopsList();
		if (loopsList == null || loopsList.size() == 0)
		{
			return;
		}

		for (Loops loops : loopsList)
		{
			List<Loop> loopList = loops.getLoops();
			for (Loop loop : loopList)
			{
				calulateBestValue(loop);
			}
		}
	}

	/**
	 * @param regFilePath
	 *            String
	 * @param businessModel
	 *            DDRBusinessModel
	 * @throws Exception
	 *             Exception
	 */
	public static void saveReg(String regFilePath,
			DDRBusinessModel businessModel) throws Exception
	{
		// Reads the whole file, patches it in memory group by group, then overwrites the same file
		// with the whole buffer. A read failure is logged and rethrown before anything is written;
		// a write failure is only logged.
		File file = new File(regFilePath);

		FileInputStream in = null;
		byte[] data = null;
		try
		{
			in = new FileInputStream(file);
			int available = in.available();
			data = new byte[available];

			in.read(data);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			HiLogger.warningln("Failed to read the Reg File" + "\t"
					+ e.getMessage());
			logger.debug("Failed to read the Reg File" + "\t", e);
			throw e;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{

				}
			}
		}

		logger.debug("Meraging the values to the Reg in the memory.");
		HiLogger.infoln("Meraging the values to the Reg in the memory.");

		Training training = businessModel.getTraining();
		List<Loops> loopsList = training.getLoopsList();

		// Each Loops group is merged on its own from base values, so an address used by two groups
		// ends with the later group's value.
		for (int i = 0; i < loopsList.size(); i++)
		{
			logger.warn("Loops" + (i + 1) + ":");
			HiLogger.warningln("Loops" + (i + 1) + ":");

			Loops loops = loopsList.get(i);
			List<Loop> loopList = loops.getLoops();

			List<Register> allRegisters = getAllRegisters(loopList);
			HashMap<String, Integer> bestValues = marage(allRegisters);

			Set<String> keySet = bestValues.keySet();

			for (String addr : keySet)
			{
				try
				{
					Integer value = bestValues.get(addr);
					// A missing address is reported together with the value it would have
					// received.
					boolean found = merage(data, addr, value);
					if (!found)
					{
						StringBuilder sb = new StringBuilder();

						sb.append("Address" + "\t" + addr + "\t"
								+ "not found, the value will be :" + "\t"
								+ ((value == null) ? "Unknown" : HEX_PREFIX
										+ Integer.toHexString(value)));
						logger.warn(sb.toString());
						HiLogger.warningln(sb.toString());
					}
				}
				catch (InvalidHexStringException e)
				{
					logger.warn(e);

					e.printStackTrace();
				}
			}

			outputBestValues(bestValues);
		}

		OutputStream out = null;
		try
		{
			// FileOutputStream truncates the file, so the whole buffer, unchanged records
			// included, is written back.
			out = new FileOutputStream(file);
			out.write(data);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			HiLogger.warningln("Failed to update the Reg File" + "\t"
					+ e.getMessage());
			logger.warn("Failed to update the Reg File" + "\t", e);
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{

				}
			}
		}
	}

	/**
	 * @param bestValues
	 *            HashMap<String, Integer>
	 */
	private static void outputBestValues(HashMap<String, Integer> bestValues)
	{
		// HashMap iteration order is unspecified, so the logged lines are not sorted by address.
		StringBuilder sb = new StringBuilder();
		sb.append("\r\n=============Best Values=====================");
		Set<String> keySet = bestValues.keySet();
		for (String address : keySet)
		{
			Integer value = bestValues.get(address);
			sb.append("\r\n" + address + "\t=\t"
					+ ((value == null) ? "Unknown" : HEX_PREFIX
							+ Integer.toHexString(value)));

		}
		sb.append("\r\n=============Best Values=====================");
		logger.warn(sb.toString());
		HiLogger.warningln(sb.toString());
	}

	/**
	 * Reads each row's last column as a status. Starting from the last row, or the one before it
	 * when the last is not "OK", it walks down to the lowest row of that "OK" run and returns the
	 * midpoint. The walk stops at row 1, so row 0 is never checked. Example: statuses F, OK, OK,
	 * OK, F give end 3, start 1 and index 2; a single non-OK row gives -1.
	 */
	static int getBestIndex(String[][] result)
	{
		int size = result.length;
		if (size == 0)
		{
			return -1;
		}

		int start = -1, end = -1;

		String[] temps = null;

		end = size - 1;

		temps = result[end];
		if (!("OK".equals(temps[temps.length - 1])))// skip the last row
													// if it is not OK
		{
			end--;
		}

		start = end;
		for (; start > 1; start--)
		{
			temps = result[start];
			if (!("OK".equals(temps[temps.length - 1]))) // Failed
			{
				// The row at start failed, so the run begins one index higher.
				start++;// move forward
				break;
			}
		}

		if (start == -1)
			return -1;

		// middle of the OK range
		return (end - start) / 2 + start;

	}

	/**
	 * @param loop
	 *            Loop
	 */
	public static void calulateBestValue(Loop loop)
	{
		// Columns of the chosen row go, in name order, only to names that have a register; names
		// without one take no column, and assignment stops when the row runs out. Example: names
		// A, B, C with no register for B and row ["5", "7", "OK"] give A 5 and C 7. Each column is
		// trimmed and parsed as a decimal int.
		String[][] result = loop.getResult();
		String[] bestValue = getThebestValue(result);

		LinkedHashMap<String, Register> mapping = new LinkedHashMap<String, Register>();

		for (String name : loop.getRegisterNames())
		{
			mapping.put(name, null);
		}

		for (Register registerModel : loop.getRegisterList())
		{
			mapping.put(registerModel.getName(), registerModel);
		}

		Set<String> keySet = mapping.keySet();

		int j = 0;
		for (String key : keySet)
		{
			if (mapping.get(key) == null)
			{
				continue;
			}
			if (j >= bestValue.length)
				break;

			mapping.get(key).setBestValue(Integer.parseInt(bestValue[j].trim()));
			j++;
		}
	}

	/**
	 * @param result
	 *            result datas
	 * @return best values.
	 */
	public static String[] getThebestValue(String[][] result)
	{
		// A row counts as failing when its last column equals "Fail", ignoring case. Fail rows are
		// added at either end that lacks one, so passing rows at the edges still lie inside a gap
		// bounded by two fail rows.
		List<String[]> list = new ArrayList<String[]>();
		for (String[] strings : result)
		{
			list.add(strings);
		}

		if (list.size() == 0)
		{
			return new String[]
			{ };
		}

		if (!"Fail".equalsIgnoreCase(list.get(0)[list.get(0).length - 1]))
		{
			list.add(0, new String[]
			{ "Fail" });
		}

		if (!"Fail".equalsIgnoreCase(list.get(list.size() - 1)[list.get(list
				.size() - 1).length - 1]))
		{
			list.add(new String[]
			{ "Fail" });
		}

		List<Integer> failIndexes = new ArrayList<Integer>();
		String[] currentStringArray = null;

		for (int i = 0; i < list.size(); i++)
		{
			currentStringArray = list.get(i);

			if ("Fail".equalsIgnoreCase(currentStringArray[currentStringArray.length - 1]))
			{
				failIndexes.add(i);
			}
		}

		int maxGap = 0;
		int index = 0;

		// A lone failing row has no gap to pick from, so the result is empty.
		if (failIndexes.size() == 1)
		{
			return new String[]
			{ };
		}
		index = failIndexes.get(0);
		for (int i = 1; i < failIndexes.size(); i++)
		{
			// The strict comparison keeps the first of equally wide gaps.
			if (failIndexes.get(i) - failIndexes.get(i - 1) > maxGap)
			{
				maxGap = failIndexes.get(i) - failIndexes.get(i - 1);
				index = i - 1;
			}
		}

		// Example: statuses OK, OK, Fail, OK, OK, OK get fail rows added at 0 and 7, so the fail
		// indexes are [0, 3, 7]. The widest gap is 3..7, and midpoint 5 returns the fifth original
		// row, status column included.
		int midIndex = failIndexes.get(index) + (failIndexes.get(index + 1) - failIndexes.get(index)) / 2;

		return list.get(midIndex);
	}

	/**
	 * @param data
	 *            byte[]
	 * @param addr
	 *            String
	 * @param value
	 *            int
	 * @return boolean
	 * @throws InvalidHexStringException
	 *             InvalidHexStringException
	 */
	public static boolean merage(byte[] data, String addr, int value)
			throws InvalidHexStringException
	{
		// Example: addr "0x10" matches a record that begins 10 00 00 00, and value 0x1234 writes
		// 34 12 00 00 into bytes 4 to 7 of that record, in place. Only the first matching record
		// changes, and bytes after the last full record are never searched.
		int count = data.length / 16;
		int recordStart = 0;

		long addressValue = toLong(addr);

		int end = 0;

		byte[] values = toBytes(value, 4);

		// each 16-byte record starts with a 4-byte address followed by its value
		for (int i = 0; i < count; i++)
		{
			recordStart = i * 16;
			end = recordStart + 16;
			if (end > data.length)
			{
				break;
			}

			long recordAddress = toLong(Arrays.copyOfRange(data, recordStart, recordStart + 4));
			if (addressValue == recordAddress)
			{
				// overwrite the value right after the address.
				System.arraycopy(values, 0, data, recordStart + 4, values.length);
				return true;
			}
		}
		return false;
	}

	private static List<String> analyzeHimdL(List<String> receivedLines)
	{
		// Expects dump lines labelled with a four-digit hex offset and a colon: "0000:", then
		// "0010:" and so on. A line holding the next expected label gives every space-separated
		// token after it, and the expected offset then grows by 0x10. Lines without that label are
		// skipped, and the offset does not advance.
		ArrayList<String> list = new ArrayList<String>();

		String[] split;
		StringBuilder sb;
		int offset = 0;
		String str;
		int index = -1;

		for (String string : receivedLines)
		{
			sb = new StringBuilder(Integer.toHexString(offset).toLowerCase());
			sb.append(":");

			// Pads to five characters including the colon, so offset 0x20 becomes "0020:".
			while (sb.length() < 5)
			{
				sb.insert(0, '0');
			}

			index = string.indexOf(sb.toString());
			if (index != -1)
			{
				str = string.substring(index + sb.length()).trim();
				// Splitting on a single space keeps an empty token wherever spaces repeat.
				split = str.split(" ");
				for (int i = 0; i < split.length; i++)
				{
					list.add(split[i]);
				}

				offset = offset + 0x10;
			}
		}
		list.trimToSize();
		return list;
	}

	private static List<String> analyzeHimd(List<String> receivedLines)
	{
		// Scans labels the same way as analyzeHimdL, but the labels have five hex digits, such as
		// "00000:".
		ArrayList<String> list = new ArrayList<String>();

		String[] split;
		StringBuilder sb;
		int offset = 0;
		String str;
		int index = -1;

		for (String string : receivedLines)
		{
			sb = new StringBuilder(Integer.toHexString(offset).toLowerCase());
			sb.append(":");

			// Six characters including the colon: offset 0x100 becomes "00100:".
			while (sb.length() < 6)
			{
				sb.insert(0, '0');
			}

			index = string.indexOf(sb.toString());
			if (index != -1)
			{
				str = string.substring(index + sb.length()).trim();
				split = str.split(" ");

				// copy(copy data from 0 to length-1)
				String[] copyOf = Arrays.copyOf(split, split.length - 1);

				// stop at the first empty token
				for (int i = 0; i < copyOf.length - 1; i++)
				{
					if (copyOf[i].length() == 0)
					{
						break;
					}
					list.add(copyOf[i]);
				}

				offset = offset + 0x10;
			}
		}

		list.trimToSize();
		return list;
	}

	public static int createCurrentFullValue(int startbit, int endbit,
			int basedFullValue, int currentValue)
	{
		// Replaces bits startbit..endbit of basedFullValue with currentValue, working on the
		// reversed binary string, where index i is bit i. Example: base 10 ("1010"), bits 1..2,
		// value 3: reversed "0101", deleting 1..2 leaves "01", inserting "11" gives "0111", and
		// reversed back "1110" is 14. Parsing as long and then casting keeps a set bit 31.
		StringBuilder sb = new StringBuilder(
				Integer.toBinaryString(basedFullValue));
		while (sb.length() < endbit)
		{
			sb.insert(0, "0");// left
		}

		sb = sb.reverse();
		sb.delete(startbit, endbit + 1);
		sb.insert(startbit, reverse(Integer.toBinaryString(currentValue),
				endbit - startbit + 1));

		return (int) Long.parseLong(sb.reverse().toString(), 2);
	}

	/**
	 * Same bit replacement as the other overload, but taking the base value and bit range from the
	 * register.
	 */
	public static int createCurrentFullValue(Register registerModel,
			int currentValue)
	{
		// The basic FullValue in the REG File.
		int fullValue = registerModel.getFullValue();
		StringBuilder sb = new StringBuilder(Integer.toBinaryString(fullValue));
		int bitStart = registerModel.getBitStart();
		int bitEnd = registerModel.getBitEnd();
		while (sb.length() < bitEnd)
		{
			sb.insert(0, "0");// left
		}

		sb = sb.reverse();
		sb.delete(bitStart, bitEnd + 1);
		sb.insert(bitStart, reverse(Integer.toBinaryString(currentValue), bitEnd
				- bitStart + 1));

		return (int) Long.parseLong(sb.reverse().toString(), 2);
	}

	/**
	 * Stores in the group the largest best value of the named register across its loops, or -1
	 * when no loop has that register. getFinalBestValueCombin and calcBestValueForBitTraining read
	 * it back, so this must run first.
	 */
	public static void setMaxResult(Loops loops, String maxRegister)
	{
		int max = -1;

		for (Loop loop : loops.getLoops())
		{
			max = calcMaxResultAboutLoops(loop, max, maxRegister);
		}

		loops.setRegisterValue(max);
	}

	public static int calcMaxResultAboutLoops(Loop loop, int max,
			String maxRegister)
	{
		// Loops with no registers, or with no register of that name, leave the running maximum
		// unchanged.
		LinkedHashMap<String, Register> mapping = getFilterMapping(loop);

		if (mapping == null || mapping.size() == 0)
		{
			return max;
		}

		Register register = mapping.get(maxRegister);
		if (register == null)
			return max;

		max = Math.max(register.getBestValue(), max);

		return max;

	}

	public static LinkedHashMap<String, Integer> getFinalBestValueCombin(
			Loops loops, String maxRegister)
	{
		// The max register's entry goes in first, ahead of every loop's main register, because
		// insertion order is kept. A main register with the same name replaces the value but keeps
		// that first position.
		LinkedHashMap<String, Integer> finalMapping = new LinkedHashMap<String, Integer>();
		if (maxRegister != null)
		{
			finalMapping.put(maxRegister, loops.getRegisterValue());
		}

		for (Loop loop : loops.getLoops())
		{
			calcBestValueForBitTraining(loop, maxRegister, loops, finalMapping);
		}
		return finalMapping;
	}

	public static void calcBestValueForBitTraining(Loop loop,
			String maxRegister, Loops loops,
			LinkedHashMap<String, Integer> finalMapping)
	{
		LinkedHashMap<String, Register> mapping = getFilterMapping(loop);

		if (mapping == null || mapping.size() == 0)
		{
			return;
		}

		// The loop's main register must have a Register here, because its best value is read
		// directly.
		int mainValue = mapping.get(loop.getMainRegister()).getBestValue();
		if (maxRegister == null)
		{
			finalMapping.put(loop.getMainRegister(), mainValue);
		}
		else
		{
			Register register = mapping.get(maxRegister);

			int maxCurrentLoopValue = 0;
			if (register != null)
			{
				maxCurrentLoopValue = register.getBestValue();
			}

			// Shifts the main value by how far this loop's max-register value lies below the group
			// maximum: group 12, loop 9 and main 5 give 8. A loop without that register counts as
			// 0 and gives 17.
			int value = loops.getRegisterValue() - maxCurrentLoopValue + mainValue;
			finalMapping.put(loop.getMainRegister(), value);
		}
	}

	public static void calcDM(LinkedHashMap<String, Integer> finalMapping, StringBuilder sb, String maxRegister)
	{
		// Appends "DM:" and the rounded average of the values, leaving out the max register and
		// nulls; nothing is appended when no value remains. Example: max 12, A 8, B 7 average 7.5,
		// which rounds to 8.
		if (finalMapping == null || finalMapping.size() == 0)
		{
			return;
		}

		int total = 0;
		int count = 0;
		Set<String> keySet = finalMapping.keySet();
		for (String key : keySet)
		{
			if ((maxRegister != null) && key.equals(maxRegister))
				continue;

			if (finalMapping.get(key) == null)
				continue;

			total += finalMapping.get(key);
			count++;
		}

		if (count == 0)
		{
			return;
		}

		sb.append("DM:" + "\t" + Math.round((float) total / count));

	}

	public static LinkedHashMap<String, Register> getFilterMapping(Loop loop)
	{
		// A loop with no registers gives null. Otherwise the result is the same name-ordered map
		// that getLoopRegister builds, with null values for names that have no register.
		List<Register> registerList = loop.getRegisterList();
		if (registerList.size() <= 0)
		{
			return null;
		}

		LinkedHashMap<String, Register> mapping = new LinkedHashMap<String, Register>();
		List<String> registerNames = loop.getRegisterNames();
		for (String name : registerNames)
		{
			mapping.put(name, null);
		}

		for (Register registerModel : loop.getRegisterList())
		{
			mapping.put(registerModel.getName(), registerModel);
		}
		return mapping;
	}

	public static void main(String[] args)
	{
		// Prints 7.75 and then 8, the nearest whole number, which is how Math.round rounds the
		// average in calcDM.
		double value = 7.75;
		System.out.println(value);
		System.out.println(Math.round(value));
	}
}
