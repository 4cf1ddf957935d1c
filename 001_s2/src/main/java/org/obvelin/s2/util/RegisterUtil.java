/*
 * Converts register values between forms: a register's hex address, ints to and from four bytes,
 * and reading or replacing an int's bit range through its reversed binary string. All methods are
 * static and share no state.
 */
package org.obvelin.s2.util;

import org.obvelin.s2.model.BitRegister;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.Segment;

public class RegisterUtil {


	/**
	 * Parses the segment base as hex and adds offset times the register width from the global
	 * settings; base "1000", offset 3 and width 4 return "100c", in lowercase with no prefix.
	 */
	public static String getRegisterAbsoluteAddress(BitRegister register,
			Segment segment, DataModel dataModel) {
		String baseAddressHex = segment.getBaseAddress();
		int baseAddress = Integer.parseInt(baseAddressHex, 16);
		int offset = register.getOffset();
		int bytes = dataModel.getGlobalSettings().getRegisterBytes();
		
		String absoluteAddress=Integer.toHexString(baseAddress + offset * bytes);
		return absoluteAddress;
	}

	/**
	 * Reads b[0] as the most significant byte and needs at least four entries.
	 */
	public static int byteToInt2(byte[] b) {
		int mask = 0xff;
		int temp = 0;
		int n = 0;
		for (int i = 0; i < 4; i++) {
			n <<= 8;
			temp = b[i] & mask;
			n |= temp;
		}
		return n;
	}

	/**
	 * Stores the lowest byte first, so 0x01020304 becomes {4, 3, 2, 1}.
	 */
	public static byte[] int2byte(int res) {
		byte[] targets = new byte[4];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = (byte) (res >> (i * 8) & 0xff);
		}
		return targets;
	}

	/*
	 * Returns the bits start..end (inclusive, counted from the lowest bit)
	 * of target.
	 */
	public static int getValueFromInt(int target, int start, int end) {
		// The end+1 leading zeros keep index end inside the string after reversal; 39 (100111)
		// with bits 2..3 reads "01", which is 1.
		String binaryString = Integer.toBinaryString(target);
		StringBuilder sb = new StringBuilder(binaryString);
		for (int i = 0; i < end + 1; i++) {
			sb.insert(0, "0");
		}
		sb.reverse();
		sb = new StringBuilder(sb.substring(start, end + 1));
		sb.reverse();
		return (int) Long.parseLong(sb.toString(), 2);
	}

	public static void main(String[] args) {
		System.out.println(getValueFromInt(39, 2, 3));
		System.out.println(updateValueByBits(1, 3, 5, 2));
	}

	/*
	 * Replaces the bits start..end (inclusive, counted from the lowest bit)
	 * of fullValue with data.
	 */
	public static int updateValueByBits(int fullValue, int start, int end,
			int data) {
		// Pads to 32 digits and reverses so index i is bit i, then swaps in data zero-padded to
		// the field width; (1, 3, 5, 2) writes 010 into bits 3..5 and returns 17.
		String binaryString = Integer.toBinaryString(fullValue);
		StringBuilder sb = new StringBuilder(binaryString);
		for (int i = 0; i < (32 - binaryString.length()); i++) {
			sb.insert(0, "0");
		}
		sb.reverse();

		String valueBin = Integer.toBinaryString(data);
		StringBuilder valueBuffer = new StringBuilder(valueBin);
		for (int i = 0; i < (end - start + 1) - valueBin.length(); i++) {
			valueBuffer.insert(0, "0");
		}

		sb.delete(start, end + 1);
		sb.insert(start, valueBuffer.reverse());
		sb.reverse();
		return (int) Long.parseLong(sb.toString(), 2);
	}
}
