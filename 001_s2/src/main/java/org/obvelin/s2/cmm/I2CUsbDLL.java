/*
 * Wraps a native USB-to-I2C library through JNative so that Java code can open a device, set the
 * stream speed, and read or write bytes at a register of an I2C chip. Each native method is looked
 * up afresh in every wrapper call, given its arguments by position, invoked, and its integer
 * result is turned into a boolean or printed. testRead and testWrite show the call order the
 * device needs: open, set the stream mode, one transfer, then always close. The speed tables,
 * address fields and byte helpers are plain state and conversions kept beside that sequence.
 */
package org.obvelin.s2.cmm;

import org.obvelin.s2.util.DataHelper;
import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;
import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;
import org.xvolks.jnative.pointers.memory.MemoryBlockFactory;

public class I2CUsbDLL
{
    /**
     * Display labels for the four bus speeds; each index lines up with the same index in
     * SPEED_VALUES.
     */
    public static String[] SPEED_STRINGS = { "低速/20KHz", "标准/100KHz",
            "快速/400KHz", "高速/750KHz" };

    public static int[] SPEED_VALUES = { 0, 1, 2, 3 };

    /**
     * -1 marks "not set yet"; the transfer methods take the address as a parameter and do not read
     * this field.
     */
    private int devAddress = -1;

    private int usbSpeed = -1;

    private boolean isOpen = false;

    static String DLL_JNativeCpp = "JNativeCpp";

    static String DLL_USBIOX = "USBIOX";

    static String METHOD_USBIO_OpenDevice = "USBIO_OpenDevice"; // 打开设备

    static String METHOD_USBIO_CloseDevice = "USBIO_CloseDevice"; // 关闭设备

    static String METHOD_USBIO_SetStream = "USBIO_SetStream"; //用于设置同步串口的传输速度

    static String METHOD_USBIO_StreamI2C = "USBIO_StreamI2C"; //针对I2C接口设备的接口方式

    public static final int INVALID_HANDLE_VALUE = -1;

    /**
     * Built eagerly when the class loads, so the first touch of I2CUsbDLL loads both native
     * libraries, and a missing library fails class initialisation.
     */
    public static I2CUsbDLL INSTANCE = new I2CUsbDLL();

    /**
     * JNativeCpp is loaded before USBIOX; loadLibrary throws UnsatisfiedLinkError if either cannot
     * be found on the library path.
     */
    private I2CUsbDLL()
    {
        Runtime.getRuntime().loadLibrary(DLL_JNativeCpp);
        Runtime.getRuntime().loadLibrary(DLL_USBIOX);
    }

    public static void main(String[] args)
    {
        byte[] bytes = DataHelper.toBytes(999999, 2);
        for (int i = 0; i < bytes.length; i++)
        {
            System.out.println(bytes[i]);
        }

        int longValue = DataHelper.toInt(bytes);
        System.out.println(longValue);

        // The incoming arguments are replaced by fixed hex strings, so the length check below
        // always passes; "b4" parses to 180 and "31" to 49.
        args = new String[] { "0", "1", "b4", "31" };
        if (args.length != 4)
        {
            System.out
                    .println("參數輸入不正確！請依次輸入(HEX)：设备号  模式  设备地址  数据单元地址   字节数据");
            return;
        }

        byte[] readBytes = new byte[2];
        INSTANCE.testRead(Integer.parseInt(args[0], 16), Integer.parseInt(
                args[1], 16), Integer.parseInt(args[2], 16), Integer.parseInt(
                args[3], 16), readBytes);

        // Reads 2 bytes, writes 44 and 55 to the same register, then reads again so the two
        // printouts can be compared.
        byte[] writeBytes = new byte[2];
        writeBytes[0] = 44;
        writeBytes[1] = 55;
        INSTANCE.testWrite(Integer.parseInt(args[0], 16), Integer.parseInt(
                args[1], 16), Integer.parseInt(args[2], 16), Integer.parseInt(
                args[3], 16), writeBytes);
        INSTANCE.testRead(Integer.parseInt(args[0], 16), Integer.parseInt(
                args[1], 16), Integer.parseInt(args[2], 16), Integer.parseInt(
                args[3], 16), readBytes);

    }

    /**
     * Each native step runs inside its own open/close pair, so calls do not share an open device;
     * the SetStream result is ignored, and native errors are printed, not thrown.
     */
    public void testRead(int device, int mode, int devAddr, int regAddr,
            byte[] readBytes)
    {
        try
        {
            if (!USBIO_OpenDevice(device))
            {
                return;
            }
            try
            {
                USBIO_SetStream(device, mode);
                USBIO_StreamReadI2C(device, devAddr, regAddr, readBytes);
            }
            finally
            {
                // Closing in finally releases the device even when the transfer throws.
                USBIO_CloseDevice(device);
            }
        }
        catch (NativeException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }

    public void testWrite(int device, int mode, int devAddr, int regAddr,
            byte[] writeBytes)
    {
        try
        {
            if (!USBIO_OpenDevice(device))
            {
                return;
            }
            try
            {
                USBIO_SetStream(device, mode);
                USBIO_StreamWriteI2C(device, devAddr, regAddr, writeBytes);
            }
            finally
            {
                USBIO_CloseDevice(device);
            }
        }
        catch (NativeException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The native call returns a handle; only -1 counts as failure, and any other value, including
     * 0, is reported as success.
     */
    public boolean USBIO_OpenDevice(int device) throws NativeException,
            IllegalAccessException
    {
        JNative USBIO_OpenDevice = new JNative(DLL_USBIOX,
                METHOD_USBIO_OpenDevice);
        USBIO_OpenDevice.setParameter(0, device);
        USBIO_OpenDevice.setRetVal(Type.INT);
        USBIO_OpenDevice.invoke();
        int retValUSBIO_OpenDevice = USBIO_OpenDevice.getRetValAsInt();
        if (retValUSBIO_OpenDevice == INVALID_HANDLE_VALUE)
        {
            System.out.println("open device fail!");
            return false;
        }
        System.out.println("open device ok!");
        return true;
    }

    public void USBIO_CloseDevice(int device) throws NativeException,
            IllegalAccessException
    {
        JNative USBIO_CloseDevice = new JNative(DLL_USBIOX,
                METHOD_USBIO_CloseDevice);
        USBIO_CloseDevice.setParameter(0, device);
        USBIO_CloseDevice.invoke();
        System.out.println("close device ok!");
    }

    /**
     * Only a native return of exactly 1 counts as success; the mode values match SPEED_VALUES.
     */
    public boolean USBIO_SetStream(int device, int mode)
            throws NativeException, IllegalAccessException
    {
        JNative USBIO_SetStream = new JNative(DLL_USBIOX,
                METHOD_USBIO_SetStream);
        USBIO_SetStream.setParameter(0, device);
        USBIO_SetStream.setParameter(1, mode);
        USBIO_SetStream.setRetVal(Type.INT);
        USBIO_SetStream.invoke();
        int retValUSBIO_SetStream = USBIO_SetStream.getRetValAsInt();
        if (retValUSBIO_SetStream == 1)
        {
            System.out.println("set i2c speed ok!");
            return true;
        }
        else
        {
            System.out.println("set i2c speed fail!");
            return false;
        }
    }

    public boolean USBIO_StreamWriteI2C(int device, int devAddr, int regAddr,
            byte[] writeBytes) throws NativeException, IllegalAccessException
    {
        JNative USBIO_StreamI2C = new JNative("USBIOX.DLL",
                METHOD_USBIO_StreamI2C);
        USBIO_StreamI2C.setParameter(0, device);
        Pointer writePointer = null;
        // If writeBytes is null or empty, parameters 1 and 2 are never set and the call goes out
        // without a write length or buffer.
        if (writeBytes != null && writeBytes.length > 0)
        {
            //            发送缓冲区的第一个字节是 I2C 设备地址,
            //            第二个字节是Offset(IC内部地址),后面跟着的是要发送的数据
            int writeTotalBytesLength = writeBytes.length + 2;
            // Example: devAddr 0xB4, regAddr 0x31 and data {44, 55} give a 4-byte buffer B4 31 2C
            // 37 and a length of 4.
            USBIO_StreamI2C.setParameter(1, writeTotalBytesLength);

            writePointer = new Pointer(MemoryBlockFactory
                    .createMemoryBlock(writeTotalBytesLength));
            writePointer.setByteAt(0, intToByte(devAddr));
            writePointer.setByteAt(1, intToByte(regAddr));
            for (int i = 0; i < writeBytes.length; i++)
            {
                writePointer.setByteAt(i + 2, writeBytes[i]);
            }

            USBIO_StreamI2C.setParameter(2, writePointer);
        }

        //        只写数据，读缓冲区为空
        USBIO_StreamI2C.setParameter(3, 0);
        // A zero-sized block is passed as the read buffer, matching the read length of 0 set
        // above.
        Pointer readPointer = new Pointer(MemoryBlockFactory.createMemoryBlock(0));
        USBIO_StreamI2C.setParameter(4, readPointer);

        USBIO_StreamI2C.setRetVal(Type.INT);
        USBIO_StreamI2C.invoke();
        int retValCH341StreamI2C = USBIO_StreamI2C.getRetValAsInt();
        // Only a native result of 1 means the write succeeded.
        if (retValCH341StreamI2C == 1)
        {
            System.out.println("stream write ok!");
            return true;
        }
        else
        {
            System.out.println("stream write fail!");
            return false;
        }
    }

    /**
     * Sends the 2-byte address header, then asks for readBytes.length bytes; the native side fills
     * a fresh block, which is copied into the caller's array afterwards.
     */
    public boolean USBIO_StreamReadI2C(int device, int devAddr, int regAddr,
            byte[] readBytes) throws NativeException, IllegalAccessException
    {
        JNative USBIO_StreamI2C = new JNative("USBIOX.DLL",
                METHOD_USBIO_StreamI2C);
        USBIO_StreamI2C.setParameter(0, device);

        //        发送缓冲区的第一个字节是I2C设备地址,第二个字节是Offset(IC内部地址)
        USBIO_StreamI2C.setParameter(1, 2); //发送缓冲区的字节数
        Pointer writePointer = new Pointer(MemoryBlockFactory
                .createMemoryBlock(2));
        writePointer.setByteAt(0, intToByte(devAddr));
        writePointer.setByteAt(1, intToByte(regAddr));
        USBIO_StreamI2C.setParameter(2, writePointer);

        USBIO_StreamI2C.setParameter(3, readBytes.length);

        Pointer readPointer = null;
        if (readBytes != null && readBytes.length > 0)
        {
            readPointer = new Pointer(MemoryBlockFactory
                    .createMemoryBlock(readBytes.length));
            USBIO_StreamI2C.setParameter(4, readPointer);
        }

        USBIO_StreamI2C.setRetVal(Type.INT);
        USBIO_StreamI2C.invoke();
        int retValCH341StreamI2C = USBIO_StreamI2C.getRetValAsInt();
        if (retValCH341StreamI2C == 1)
        {
            System.out.println("stream read ok!");
        }
        else
        {
            System.out.println("stream read fail!");
        }

        // The block is copied back even when the native call did not return 1, so readBytes may
        // hold whatever the block contained.
        if (readPointer != null && !readPointer.isNull())
        {
            for (int i = 0; i < readBytes.length; i++)
            {
                readBytes[i] = readPointer.getAsByte(i);
                System.out.println(readBytes[i]);
            }
        }
        else
        {
            System.out.println("stream read nothing!");
        }
        return retValCH341StreamI2C == 1;
    }

    //将int型数的低8位转成byte型
    public static byte intToByte(int b)
    {
        byte iOutcome = 0;
        iOutcome += b & 0xFF;
        return iOutcome;
    }

    /**
     * Inverse of intToByte for the low byte: -76 gives back 180.
     */
    public int byteToInt(byte b)
    {
        return b & 0xFF;
    }

    public int getDevAddress()
    {
        return devAddress;
    }

    public void setDevAddress(int devAddress)
    {
        this.devAddress = devAddress;
    }

    public int getUsbSpeed()
    {
        return usbSpeed;
    }

    public void setUsbSpeed(int usbSpeed)
    {
        this.usbSpeed = usbSpeed;
    }

    public boolean isOpen()
    {
        return isOpen;
    }

    public void setOpen(boolean isOpen)
    {
        this.isOpen = isOpen;
    }

    /**
     * Returns the position of speed in SPEED_VALUES, or 1 if it is not there: speed 2 gives 2,
     * speed 7 gives 1.
     */
    public int getSpeedIndex(int speed)
    {
        int index = 1;
        for (int i = 0; i < SPEED_VALUES.length; i++)
            if (speed == SPEED_VALUES[i])
            {
                index = i;
                break;
            }
        return index;
    }

}
