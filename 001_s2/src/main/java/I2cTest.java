/*
 * Runs a fixed test sequence against a USB-to-I2C adapter through native functions in USBIOX.DLL,
 * called via JNative. main builds sample hex arguments and a write buffer, then hands them to
 * runSequence, which opens the device, sets its stream mode, does one single-byte write, one
 * single-byte read and one combined stream write/read, and closes the device in a finally block.
 * Each helper builds a fresh JNative call, sets its positional parameters and, where it checks a
 * result, reads an int return where 1 means success. The JNative support library and the USBIOX
 * library are loaded in the static block when the class is initialized.
 */
import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;
import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;
import org.xvolks.jnative.pointers.memory.MemoryBlockFactory;

public class I2cTest {
	/**
	 * Return value of USBIO_OpenDevice that openDevice treats as failure; any other value counts
	 * as an open handle.
	 */
	public static final int INVALID_DEVICE = -1;

	static {
		// Loaded in the static initializer so the native libraries are present before any JNative
		// call in main runs.
		Runtime.getRuntime().loadLibrary("JNativeCpp");
		Runtime.getRuntime().loadLibrary("USBIOX");
	}

	public static void main(String args[]) {
		// ================開始Test方法範例========================
		args = new String[5];
		// These strings are parsed with radix 16 in runSequence, so "5a" becomes 0x5a = 90 and
		// "00" becomes 0.
		args[0] = "0"; // HEX
		args[1] = "1"; // HEX
		args[2] = "5a"; // HEX
		args[3] = "31"; // HEX
		args[4] = "00"; // HEX

		// ===================================================

		if (args.length != 5) {
			System.out.println("參數輸入不正確！請依次輸入(HEX)：设备号  模式  设备地址  数据单元地址   字节数据");
			return;
		}
		// stream資料
		byte[] wb = new byte[10];
		// Write position in wb; after the five assignments it equals 5, the byteLength passed to
		// runSequence, while wb itself has 10 bytes.
		int count = 0;
		// Values above 0x7f are written as casts because Byte.parseByte with radix 16 only accepts
		// -128..127 and would throw NumberFormatException on them.
		wb[count++] = (byte) 0x84;
		wb[count++] = (byte) 0x78;
		// Byte.parseByte("10", 16) yields 16.
		wb[count++] = Byte.parseByte("10", 16);
		wb[count++] = Byte.parseByte("11", 16);
		wb[count++] = Byte.parseByte("12", 16);
		byte[] rb = new byte[10];
		// 开始測試
		runSequence(Integer.parseInt(args[0], 16),
				Integer.parseInt(args[1], 16), Integer.parseInt(args[2], 16),
				Integer.parseInt(args[3], 16), Integer.parseInt(args[4], 16),
				5, wb, 10, rb);
		// ================End Test方法範例========================

	}

	/**
	 * @param iIndex
	 *            设备号
	 * @param iMode
	 *            串口模式
	 * @param iAddr
	 *            I2C设备地址
	 * @param iAddr2
	 *            I2C数据单元地址
	 * @param bytedata
	 *            需写入的字节数据
	 * @param byteLength
	 *            stream数据写入的byte数量
	 * @param bytearrayW
	 *            stream写入的字节数据内容
	 * @param readByteLength
	 *            stream读出的byte数量
	 * @param bytearrayR
	 *            stream接口读出的字节数据内容
	 */
	public static void runSequence(int iIndex, int iMode, int iAddr,
			int iAddr2, int bytedata, int byteLength, byte[] bytearrayW,
			int readByteLength, byte[] bytearrayR) {
		// Exceptions from any native call, including closeDevice in the finally block, end up in
		// the catch blocks below and are only printed.
		try {
			// 打开设备
			System.out.println("*** CH341OpenDevice: " + iIndex + "# ");
			// Returning here skips the inner try, so closeDevice runs only for a device that
			// opened.
			if (!openDevice(iIndex)) {
				return;
			}
			// From this point the finally block closes the device whether a step fails, returns
			// early or throws.
			try {
				// 设定串口模式
				if (!setStreamMode(iIndex, iMode)) {
					// Returning on a failed mode set still passes through the finally block, which
					// closes the device.
					return;
				}

				// writeI2c
				writeI2c(iIndex, iAddr, iAddr2, bytedata);

				// readI2c
				readI2c(iIndex, iAddr, iAddr2);

				// streamI2c
				streamI2c(iIndex, byteLength, bytearrayW, readByteLength, bytearrayR);
			} finally {
				// 关闭device
				closeDevice(iIndex);
			}

		} catch (NativeException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	// openDevice
	private static boolean openDevice(int iIndex) throws NativeException,
			IllegalAccessException {
		// Each helper creates its own JNative object bound to one exported function; parameters
		// are passed by position starting at 0.
		JNative inst_USBIO_OpenDevice = new JNative("USBIOX.DLL",
				"USBIO_OpenDevice");

		inst_USBIO_OpenDevice.setParameter(0, iIndex);
		// The return type must be declared before invoke so getRetValAsInt can read an int result.
		inst_USBIO_OpenDevice.setRetVal(Type.INT);

		inst_USBIO_OpenDevice.invoke();

		int iRetCode = inst_USBIO_OpenDevice.getRetValAsInt();
		if (iRetCode == INVALID_DEVICE) {
			System.out.println("open device fail!");
			return false;
		} else {
			System.out.println("open device ok!");
		}
		return true;
	}

	// closeDevice
	private static void closeDevice(int iIndex) throws NativeException,
			IllegalAccessException {
		// No return type is set, and the result of the close call is not checked.
		JNative inst_USBIO_CloseDevice = new JNative("USBIOX.DLL",
				"USBIO_CloseDevice");

		inst_USBIO_CloseDevice.setParameter(0, iIndex);

		inst_USBIO_CloseDevice.invoke();

		System.out.println("close device ok!");
	}

	// setStreamMode
	private static boolean setStreamMode(int iIndex, int iMode)
			throws NativeException, IllegalAccessException {
		JNative inst_USBIO_SetStream = new JNative("USBIOX.DLL",
				"USBIO_SetStream");

		inst_USBIO_SetStream.setParameter(0, iIndex);
		inst_USBIO_SetStream.setParameter(1, iMode);
		inst_USBIO_SetStream.setRetVal(Type.INT);

		inst_USBIO_SetStream.invoke();

		int iRetCode = inst_USBIO_SetStream.getRetValAsInt();
		// A return of 1 is taken as success; every other value makes runSequence stop before any
		// transfer.
		if (iRetCode == 1) {
			System.out.println("set i2c speed ok!");
		} else {
			System.out.println("set i2c speed fail!");
			return false;
		}
		return true;
	}

	// writeI2c
	private static void writeI2c(int iIndex, int iAddr, int iAddr2,
			int bytedata) throws NativeException, IllegalAccessException {
		JNative inst_USBIO_WriteI2C = new JNative("USBIOX.DLL",
				"USBIO_WriteI2C");

		inst_USBIO_WriteI2C.setParameter(0, iIndex);
		inst_USBIO_WriteI2C.setParameter(1, iAddr);
		inst_USBIO_WriteI2C.setParameter(2, iAddr2);
		inst_USBIO_WriteI2C.setParameter(3, bytedata);

		inst_USBIO_WriteI2C.setRetVal(Type.INT);

		inst_USBIO_WriteI2C.invoke();

		// A failure is only printed; the caller carries on with the read and stream steps either
		// way.
		int iRetCode = inst_USBIO_WriteI2C.getRetValAsInt();
		if (iRetCode == 1) {
			System.out.println("write i2c ok!");
		} else {
			System.out.println("write i2c fail!");
			return;
		}
	}

	// readI2c
	private static int readI2c(int iIndex, int iAddr, int iAddr2)
			throws NativeException, IllegalAccessException {
		JNative inst_USBIO_ReadI2C = new JNative("USBIOX.DLL", "USBIO_ReadI2C");

		inst_USBIO_ReadI2C.setParameter(0, iIndex);
		inst_USBIO_ReadI2C.setParameter(1, iAddr);
		inst_USBIO_ReadI2C.setParameter(2, iAddr2);
		// One-byte native buffer passed as the output parameter that receives the byte read from
		// the device.
		Pointer pointer = new Pointer(MemoryBlockFactory.createMemoryBlock(1));
		inst_USBIO_ReadI2C.setParameter(3, pointer);

		inst_USBIO_ReadI2C.setRetVal(Type.INT);

		inst_USBIO_ReadI2C.invoke();

		int iRetCode = inst_USBIO_ReadI2C.getRetValAsInt();
		if (iRetCode == 1) {
			System.out.println("read i2c ok!");
		} else {
			System.out.println("read i2c fail!");
		}
		// The byte is read back from the buffer and printed whatever the return code was, as an
		// unsigned value from 0 to 255.
		System.out.println(toUnsigned(pointer.getAsByte(0)));
		return toUnsigned(pointer.getAsByte(0));
	}

	// streamI2c
	private static void streamI2c(int iIndex, int byteLength,
			byte[] bytearrayW, int readByteLength, byte[] bytearrayR)
			throws NativeException, IllegalAccessException {
		JNative inst_USBIO_StreamI2C = new JNative("USBIOX.DLL",
				"USBIO_StreamI2C");

		inst_USBIO_StreamI2C.setParameter(0, iIndex);

		// The write count is passed separately from the buffer, so it may be smaller than the
		// array: main passes 5 with a 10-byte array.
		inst_USBIO_StreamI2C.setParameter(1, byteLength);
		// Zero-size placeholder; parameter 2 is only set when there are bytes to write.
		Pointer pointer = new Pointer(MemoryBlockFactory.createMemoryBlock(0));
		if (bytearrayW != null && bytearrayW.length > 0) {
			// The native block is sized to the whole array, not to byteLength, and every array
			// byte is copied into it.
			pointer = new Pointer(
					MemoryBlockFactory.createMemoryBlock(bytearrayW.length));
			for (int i = 0; i < bytearrayW.length; i++) {
				pointer.setByteAt(i, bytearrayW[i]);
			}
			inst_USBIO_StreamI2C.setParameter(2, pointer);
		}

		inst_USBIO_StreamI2C.setParameter(3, readByteLength);
		// Zero-size placeholder; parameter 4 is only set when the caller supplied a non-empty read
		// array.
		Pointer pointerR = new Pointer(MemoryBlockFactory.createMemoryBlock(0));
		if (bytearrayR != null && bytearrayR.length > 0) {
			pointerR = new Pointer(
					MemoryBlockFactory.createMemoryBlock(bytearrayR.length));
			inst_USBIO_StreamI2C.setParameter(4, pointerR);
		}

		inst_USBIO_StreamI2C.setRetVal(Type.INT);

		inst_USBIO_StreamI2C.invoke();

		int iRetCode = inst_USBIO_StreamI2C.getRetValAsInt();
		if (iRetCode == 1) {
			System.out.println("stream read write ok!");
		} else {
			System.out.println("stream read write fail!");
		}

		// After the call the native read block is copied back into bytearrayR, one byte per array
		// element, and each byte is printed as a signed value.
		if (!pointerR.isNull()) {
			for (int i = 0; i < bytearrayR.length; i++) {
				// copy the bytes read by the device into the caller's buffer
				bytearrayR[i] = pointerR.getAsByte(i);
				System.out.println(bytearrayR[i]);
			}
		} else {
			System.out.println("stream read nothing!");
		}
	}

	/**
	 * Widens a byte to its unsigned value by masking off the sign extension, e.g. (byte) 0x84 =
	 * -124 becomes 132.
	 */
	public static int toUnsigned(byte b) {
		int iOutcome = 0;

		iOutcome += b & 0xff;

		return iOutcome;
	}
}
