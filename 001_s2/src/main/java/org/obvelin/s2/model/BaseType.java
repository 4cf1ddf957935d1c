/*
 * Converts number strings between binary, hexadecimal and decimal text. Each of the three
 * singletons BIN, HEX and DEC acts as a target base. Its convert takes the input and the base that
 * input is written in, parses it with Integer.parseInt and renders it in its own base. Binary and
 * hex results are left-padded with zeros to the register width, while decimal results are not
 * padded.
 */
package org.obvelin.s2.model;

public abstract class BaseType {
	
	public static final BaseType BIN=new BinaryType();
	public static final BaseType HEX=new HexType();
	public static final BaseType DEC=new DecType();
	
	static class BinaryType extends BaseType{
		private BinaryType(){
		}

		@Override
		public String convert(String input, BaseType baseType, int registerBytes) {
			if(input==null||baseType==null){
				return null;
			}
			String result=null;
			if(baseType instanceof BinaryType){
				result=input;
			}else if(baseType instanceof HexType){
				// Parsing works on signed int, so hex input above 7fffffff throws
				// NumberFormatException, and negative decimal input gives a 32-digit
				// two's-complement binary string.
				int number=Integer.parseInt(input,16);
				result=Integer.toBinaryString(number);
			}else if(baseType instanceof DecType){
				int number=Integer.parseInt(input);
				result=Integer.toBinaryString(number);
			}
			return updateStringLength(result,registerBytes*8);
		}

		@Override
		public String getName() {
			return "BIN";
		}
	}


	/**
	 * Pads only and never truncates: with a hex target and registerBytes 2, "ff" becomes "00ff",
	 * while a longer string comes back unchanged. Null passes through as null.
	 */
	private static String updateStringLength(String src,int length) {
		if(src!=null){
			StringBuilder sb = new StringBuilder(src);
			while (sb.length() < length) {
				sb.insert(0, '0');// 左补零
			}
			return sb.toString();
		}
		return null;
	}

	public abstract String convert(String input,BaseType baseType,int registerBytes);
	public abstract String getName();
	
	
	static class HexType extends BaseType{
		private HexType(){
			
		}
		@Override
		public String convert(String input, BaseType baseType, int registerBytes) {
			if(input==null||baseType==null){
				return null;
			}
			String result=null;
			if(baseType instanceof BinaryType){
				int number=Integer.parseInt(input, 2);
				result=Integer.toHexString(number);
			}else if(baseType instanceof HexType){
				result=input;
			}else if(baseType instanceof DecType){
				int num=Integer.parseInt(input);
				result=Integer.toHexString(num);
			}
			return updateStringLength(result,2*registerBytes);
		}
		@Override
		public String getName() {
			return "HEX";
		}
		
	}
	
	static class DecType extends BaseType{
		private DecType(){
			
		}
		@Override
		public String convert(String input, BaseType baseType, int registerBytes) {
			if(input==null||baseType==null){
				return null;
			}
			if(baseType instanceof BinaryType){
				int num=Integer.parseInt(input, 2);
				return num+"";
			}else if(baseType instanceof HexType){
				int num=Integer.parseInt(input, 16);
				return num+"";
			}else if(baseType instanceof DecType){
				return input;
			}
			return null;
		}
		@Override
		public String getName() {
			return "DEC";
		}
		
	}


	
	
}
