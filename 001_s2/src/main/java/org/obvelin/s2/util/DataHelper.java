/*
 * Helpers for reading comma-separated numeric data files and for small conversions. They cover
 * little-endian byte/int packing, a "label:count" header that gives the column count, and a row
 * reader that fills the shared TimeDomainModel columns from a chosen line range. They also split
 * "error=...,return=..." replies and flag failure text. The row reader stores the last line number
 * it read in the static READ_LINE_NUMBER, so all loads share that value.
 */
package org.obvelin.s2.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.List;

import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.TimeDomainModel;

public class DataHelper {
	public static String ROW_END = "\n"; //$NON-NLS-1$
	public static String DATA_SPIT = ","; //$NON-NLS-1$
	public static String COLUMN_NUM = ":"; //$NON-NLS-1$
	/**
	 * Set by loadDataByPoint to the reader's line number after each load.
	 */
	public static int READ_LINE_NUMBER = 0;
	public static final int TEAM_DATA = 10000;
	public static final String ERROR = "error="; //$NON-NLS-1$
	public static final String RETURN = "return="; //$NON-NLS-1$
	public static final String SPIT_FLAG = ","; //$NON-NLS-1$

	/**
	 * Little-endian: byte i is shifted left by 8*i, so {0x01, 0x02} gives 1 + 2*256 = 513. Masking
	 * with 0xFF first makes a negative byte add its unsigned value.
	 */
	public static int toInt(byte[] bytes) {
		int result = 0;
		for (int i = 0; i < bytes.length; i++) {
			result += ((bytes[i] & 0xFF) << (8 * i));
		}
		return result;
	}

	/**
	 * Inverse of toInt, lowest byte first: toBytes(513, 2) gives {0x01, 0x02}. A byteLength
	 * smaller than the value needs drops the higher bytes.
	 */
	public static byte[] toBytes(int value, int byteLength) {
		byte[] data = new byte[byteLength];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (value >> (8 * i) & 0xff);
		}
		return data;
	}

	/**
	 * Counts lines as readLine sees them: an empty file gives 0, and the final line counts with or
	 * without a trailing newline. Errors on close are ignored.
	 */
	public static int getLineNumber(File in) throws IOException {
		int line = 0;
		BufferedReader fileReader = null;
		try {
			fileReader = new BufferedReader(new FileReader(in));
			String lineStr = null;
			while ((lineStr = fileReader.readLine()) != null) {
				line++;
			}
			return line;
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The header must split on ":" into exactly two parts, with a positive integer second part, so
	 * "columns:3" gives 3. "a:b:3", "columns:" (split drops the trailing empty part), "columns:x",
	 * "columns:0", null and "" all throw.
	 */
	public static int loadColumnCount(String firstLine) throws Exception {
		if (firstLine != null && !firstLine.isEmpty()) {
			int columnCount = 0;
			String[] column = firstLine.split(COLUMN_NUM);
			if (column.length != 2) {
				throw new Exception(Messages.Invalid_Row);
			}
			try {
				columnCount = Integer.parseInt(column[1]);
			} catch (NumberFormatException e) {
				throw new Exception(Messages.InvalidColumnCount);
			}
			if (columnCount > 0) {
				return columnCount;
			} else {
				throw new Exception(Messages.InvalidColumnCount2);
			}
		} else {
			throw new Exception(Messages.Invalid_Row);
		}
	}

	public static int getColumnCount(File file) throws Exception {
		BufferedReader fileReader = null;
		try {
			fileReader = new BufferedReader(new FileReader(file));
			// An empty file makes readLine return null, which loadColumnCount rejects.
			return loadColumnCount(fileReader.readLine());
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Fills the singleton TimeDomainModel.model in place and returns it, so every caller gets the
	 * same object. The reader keeps its position, so each call continues from where the previous
	 * one stopped.
	 */
	public static TimeDomainModel loadDataByPoint(LineNumberReader reader,
			int readNumber, int columnCount, int xminInput, int xmaxInput)
			throws IOException, Exception {
		TimeDomainModel timeDomainModel = TimeDomainModel.model;
		List[] columnDataMap = timeDomainModel.initColumnDataMap(columnCount,
				readNumber);

		double[] tempData = new double[columnCount];
		READ_LINE_NUMBER = readDataFromFile(reader, readNumber, columnDataMap,
				columnCount, tempData, xminInput, xmaxInput);
		return timeDomainModel;
	}

	private static int readDataFromFile(LineNumberReader reader,
			int readNumber, List<Double>[] columnDataMap, int columnCount,
			double[] tempData, int xminInput, int xmaxInput) throws IOException {
		int line = 1;
		String lineStr = null;
		String[] split = null;
		while ((lineStr = reader.readLine()) != null) {
			// getLineNumber() - 1 is the zero-based index of the line just read. Lines outside
			// [xminInput, xmaxInput] are skipped and do not count toward readNumber.
			if (reader.getLineNumber() - 1 < xminInput
					|| reader.getLineNumber() - 1 > xmaxInput) {
				continue;
			}
			try {
				split = lineStr.split(DATA_SPIT);
				// Rows with fewer fields than columnCount are skipped before the counter moves, so
				// they do not count. Extra fields are ignored.
				if (split.length < columnCount) {
					continue;
				}
				// The whole row is parsed into tempData before anything is added, so a bad value
				// in any column leaves no partial row in the columns.
				for (int i = 0; i < tempData.length; i++) {
					tempData[i] = Double.parseDouble(split[i]);
				}

				for (int i = 0; i < tempData.length; i++) {
					columnDataMap[i].add(tempData[i]);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// Rows that fail to parse still reach this counter and count. With readNumber 2, the
			// counter goes from 1 to 2 after the first counted line and to 3 after the second,
			// which stops the loop.
			if (++line > readNumber) {
				break;
			}
		}
		// The one-based number of the last line read.
		return reader.getLineNumber();
	}

	public static void main(String[] args) {
		String[] parseExcuteResult = parseExcuteResult("error=%s,return=%d");
		System.out.println(parseExcuteResult[0]);
		System.out.println(parseExcuteResult[1]);
	}

	/**
	 * <pre>
	 * Parses an execution response containing "error=" and "return=" parts,
	 * in either order.
	 * 
	 * @return value[0] is error;<br>
	 *         value[1] is return;<br>
	 *         or null if either keyword is missing.
	 * </pre>
	 */
	public static String[] parseExcuteResult(String response) {
		// Lowercasing makes the keywords match in any case, and it also lowercases the returned
		// values.
		String value = response.toLowerCase();
		int start = 0;
		int end = 0;
		String[] result = new String[2];
		start = value.indexOf(ERROR);
		end = value.indexOf(RETURN);
		if (start == -1 || end == -1 || start == end) {
			return null;
		}
		// "error=%s,return=%d" gives start 0 and end 9, so error is substring(6, 8) = "%s" (the -1
		// drops the separator before "return=") and return is "%d". In the other order,
		// "return=0,error=none" gives {"none", "0"}.
		if (start < end) {
			result[0] = value.substring(start + ERROR.length(), end - 1);
			result[1] = value.substring(end + RETURN.length());
		} else {
			result[0] = value.substring(start + ERROR.length());
			result[1] = value.substring(end + RETURN.length(), start - 1);
		}
		return result;
	}

	/**
	 * A case-sensitive substring test: "error" matches through "err", but "Error" and "FAILED" do
	 * not.
	 */
	public static boolean isFailed(String stateMessage) {
		if ((stateMessage.indexOf("err") == -1) && //$NON-NLS-1$
				(stateMessage.indexOf("failed") == -1)) { //$NON-NLS-1$
			return false;
		}
		return true;
	}
}
