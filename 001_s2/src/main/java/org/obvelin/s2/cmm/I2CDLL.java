/*
 * Wraps a native library that reaches an I2C bus over a socket. The library is loaded once, by the
 * private constructor of the shared INSTANCE. Each public call builds a JNative handle for one
 * named export, passes int or string arguments by position, and turns the int result into a
 * boolean (only 0 is success) or a register value. The socket target is the stored ip plus the
 * fixed SERVER_PORT, and initSock records the ip so later calls can reconnect. Register reads and
 * writes open and release the socket themselves when manageSock is true; otherwise the caller must
 * already hold one open.
 */
package org.obvelin.s2.cmm;

import org.apache.log4j.Logger;
import org.obvelin.s2.ide.Preferences;
import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;
import org.xvolks.jnative.exceptions.NativeException;

public class I2CDLL
{

    /**
     * The same name is given to loadLibrary and to every JNative constructor, so the two lookups
     * must agree.
     */
    String DLL = "Calc";

    /**
     * Each METHOD_ constant is the exact export name JNative looks up, and its letter case differs
     * from export to export, so it must match the library character for character.
     */
    String METHOD_INIT_SOCK = "InitSock";

    String METHOD_SET_I2C_PORT = "seti2cport";

    String METHOD_DEINIT_SOCK = "DeinitSock";

    String METHOD_SET_I2C_SPEED = "seti2cspeed";

    String METHOD_SET_SW = "setsw";

    String METHOD_READ_REG = "Readreg";

    String METHOD_WRITE_REG = "Writereg";

    String METHOD_OPEN_I2C = "openi2c";

    String METHOD_CLOSE_I2C = "closei2c";

    public static final int IDE_ADDRESSLENGTH = 3;

    public static final int IDE_ADDRESS = 182;

    /**
     * Passed with the ip as the second InitSock argument; nothing in this class changes it.
     */
    int SERVER_PORT = 4000;

    /**
     * Created eagerly, so the native library loads when the class is first initialised, and a
     * failed load surfaces as an error at that point.
     */
    public static I2CDLL INSTANCE = new I2CDLL();

    /**
     * Target for every reconnect made by initSock(), closeI2C and the manageSock paths of the
     * register calls.
     */
    private String ip = "0.0.0.0";

    /**
     * -1 means not yet set; setI2cSpeed and setI2cport store a value here.
     */
    private int i2cport = -1;

    private int devAddress = -1;

    private int i2cSpeed = -1;

    private boolean isOpen = false;

    static Logger logger = Logger.getLogger(I2CDLL.class);

    private I2CDLL()
    {
        // Runtime.loadLibrary maps the name to a platform file, for example Calc.dll on Windows,
        // and searches java.library.path for it.
        Runtime.getRuntime().loadLibrary(DLL);
    }

    /**
     * 网络接口 通过 DLL 以连接上I2C设备
     * 
     * @return DLL 返回 0 时为 true
     */
    public boolean initSock(String IPStr) throws NativeException,
            IllegalAccessException
    {
        // The ip is stored before the native call, so it is kept and reused by later reconnects
        // even when InitSock fails.
        ip = IPStr;
        JNative jnative = new JNative(DLL, METHOD_INIT_SOCK);
        jnative.setParameter(0, IPStr);
        // Arguments are positional: index 0 is the address string, index 1 the port.
        jnative.setParameter(1, SERVER_PORT);
        jnative.setRetVal(Type.INT);
        int ret = 0;
        jnative.invoke();
        ret = jnative.getRetValAsInt();
        logger.info("call initSock(" + IPStr + ")\t" + ret + " returned");

        // Example: a DLL result of 0 gives true, while 1 or -1 give false.
        if (ret == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean initSock() throws NativeException, IllegalAccessException
    {
        return initSock(ip);
    }

    /**
     * 网络接口 释放 DLL 的 socket 连接
     * 
     * @return DLL 返回 0 时为 true
     * @throws NativeException
     * @throws IllegalAccessException
     */
    public boolean deinitSock() throws NativeException, IllegalAccessException
    {
        JNative jnative = new JNative(DLL, METHOD_DEINIT_SOCK);
        jnative.setRetVal(Type.INT);
        jnative.invoke();
        int ret = jnative.getRetValAsInt();
        logger.info("call deinitSock()\t" + ret + " returned");
        if (ret == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 网络接口 设定I2C速度
     * 
     * @param i2cPort
     *            网口号
     * @param i2cSpeed
     *            IIC总线速度档位
     * @return 如果设置成功(DLL 返回 0)，返回TRUE ，否则返回FALSE
     * @throws NativeException
     * @throws IllegalAccessException
     */
    public boolean setI2cSpeed(int i2cPort, int i2cSpeed)
            throws NativeException, IllegalAccessException
    {
        // The fields change before the native call, so getI2cSpeed and getI2cport report the
        // requested values even if the DLL rejects them.
        this.i2cSpeed = i2cSpeed;
        this.i2cport = i2cPort;
        JNative jnative = new JNative(DLL, METHOD_SET_I2C_SPEED);
        jnative.setParameter(0, i2cPort);
        jnative.setParameter(1, i2cSpeed);
        jnative.setRetVal(Type.INT);
        jnative.invoke();
        int ret = jnative.getRetValAsInt();
        logger.info("call setI2cSpeed\t(i2cPort:+" + i2cPort + "\ti2cSpeed:"
                + i2cSpeed + ")\t" + ret + " returned");

        if (ret == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 网络接口 开启I2C
     * 
     * @return DLL 返回 0 时为 true
     * @throws NativeException
     * @throws IllegalAccessException
     */
    public boolean openI2c() throws NativeException, IllegalAccessException
    {
        JNative jnative = new JNative(DLL, METHOD_OPEN_I2C);
        jnative.setRetVal(Type.INT);
        jnative.invoke();
        int ret = jnative.getRetValAsInt();
        logger.info("call openI2c()\t" + ret + " returned");

        if (ret == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 网络接口 关闭I2C
     * 
     * @return DLL 返回 0 时为 true，返回 -1、-2 或其他值时为 false
     * @throws Exception
     */
    public boolean closeI2C() throws Exception
    {
        // 重新初始化 Socket
        try
        {
            // The order is deinit, init, close, deinit: any old socket is dropped (a failure here
            // is only printed), a fresh one is opened to ip, and the finally block releases it
            // whatever closei2c returns.
            deinitSock();
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        // Unlike the first deinit, a failure here is not caught, so it propagates before the try
        // is entered and the finally block does not run.
        initSock(ip);
        try
        {
            JNative jnative = new JNative(DLL, METHOD_CLOSE_I2C);
            jnative.setRetVal(Type.INT);
            jnative.invoke();
            int ret = jnative.getRetValAsInt();
            logger.info("call closeI2c()\t" + ret + " returned");
            // -1 and -2 give the same false as any other non-zero result; only 0 returns true.
            if (ret == -1 || ret == -2)
            {
                return false;
            }
            if (ret == 0)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // An exception thrown by this deinit replaces both the pending return value and any
            // exception from the try block.
            deinitSock();
        }
        // Reached for any result other than -1, -2 or 0, for example 5.
        return false;
    }

    // 读取寄存器，出错时返回 -1
    private int readReg(boolean manageSock, int i2cport, int ideAddress,
            int iregaddr, int addressBytes) throws NativeException,
            IllegalAccessException, Exception
    {
        // Variant of Readreg that takes no register width. With manageSock set, the socket is
        // opened to ip first and released in finally, even when the call throws.
        if (manageSock)
        {
            initSock(ip);
        }
        try
        {
            JNative jnative = new JNative(DLL, METHOD_READ_REG);
            jnative.setParameter(0, i2cport);
            jnative.setParameter(1, ideAddress);
            jnative.setParameter(2, iregaddr);
            jnative.setParameter(3, addressBytes);
            jnative.setRetVal(Type.INT);
            jnative.invoke();
            int ret = jnative.getRetValAsInt();
            logger.info("i2cport=\t" + i2cport + "\tidevaddr=\t" + ideAddress
                    + "\t iregaddr=\t" + iregaddr + "\t iregaddcount "
                    + addressBytes + "\tResult:\t" + ret);
            // Every negative result collapses to -1, so a DLL result of -3 also returns -1 and the
            // exact error code is only in the log.
            if (ret < 0)
            {
                return -1;
            }
            return ret;
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (manageSock)
            {
                deinitSock();
            }
        }
    }

    /**
     * Writereg variant that takes no register byte count. Its socket handling is the same as the
     * register reads.
     */
    private boolean writeReg(boolean manageSock, int i2cport, int devaddr,
            int iregaddr, int addressCount, int value)
            throws IllegalAccessException, NativeException, Exception
    {
        if (manageSock)
        {
            initSock(ip);
        }
        try
        {
            JNative jnative = new JNative(DLL, METHOD_WRITE_REG);
            jnative.setParameter(0, i2cport);
            jnative.setParameter(1, devaddr);
            jnative.setParameter(2, iregaddr);
            jnative.setParameter(3, addressCount);
            jnative.setParameter(4, value);
            jnative.setRetVal(Type.INT);
            jnative.invoke();
            int ret = jnative.getRetValAsInt();
            logger.info("i2cport=\t" + i2cport + "\tdevaddr=\t" + devaddr
                    + "\t iregaddr=\t" + iregaddr + "\t iregaddrcount "
                    + addressCount + "\tResult:\t" + ret);
            if (ret == 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (manageSock)
            {
                deinitSock();
            }
        }
    }

    /**
     * 网络接口 写入寄存器
     * 
     * @param manageSock
     *            是否在调用前后初始化/释放 socket
     * @param i2cport
     *            网口号
     * @param idevaddr
     *            IIC 设备SLAVE地址
     * @param regaddr
     *            IIC设备内寄存器地址
     * @param addressCount
     *            IIC设备内寄存器地址的长度
     * @param value
     *            要写入的值
     * @param registerBytes
     *            寄存器字节数
     * @return DLL 返回 0 时为 true
     * @throws IllegalAccessException
     * @throws NativeException
     * @throws Exception
     */
    public boolean writeReg(boolean manageSock, int i2cport, int idevaddr,
            int regaddr, int addressCount, int value, int registerBytes)
            throws IllegalAccessException, NativeException, Exception
    {
        // With manageSock false, the caller must already hold a socket from initSock; with true,
        // each write opens and closes its own connection.
        if (manageSock)
        {
            initSock(ip);
        }
        try
        {
            JNative jnative = new JNative(DLL, METHOD_WRITE_REG);
            jnative.setParameter(0, i2cport);
            jnative.setParameter(1, idevaddr);
            jnative.setParameter(2, regaddr);
            jnative.setParameter(3, addressCount);
            jnative.setParameter(4, value);
            // registerBytes is the sixth positional argument, after value, which follows the
            // argument order of the five-argument variant.
            jnative.setParameter(5, registerBytes);
            jnative.setRetVal(Type.INT);
            jnative.invoke();
            int ret = jnative.getRetValAsInt();
            // The log line omits value and registerBytes, so written data does not show in the
            // log.
            logger.info("call writeReg\t(i2cport=\t" + i2cport
                    + "\tidevaddr=\t" + idevaddr + "\t regaddr=\t" + regaddr
                    + "\t addressCount " + addressCount + ")\t" + ret
                    + " returned");

            if (ret == 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (manageSock)
            {
                deinitSock();
            }
        }
    }

    /**
     * 网络接口 设定SW
     * 
     * @return 如果设置成功(DLL 返回 0)，返回TRUE ，否则返回FALSE
     * @throws NativeException
     * @throws IllegalAccessException
     */
    public boolean setSW() throws NativeException, IllegalAccessException
    {
        // Unlike the other native calls, this result is not logged, and no socket is opened or
        // released around it.
        JNative jnative = new JNative(DLL, METHOD_SET_SW);
        jnative.setRetVal(Type.INT);
        jnative.invoke();
        int ret = jnative.getRetValAsInt();

        if (ret == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public int getI2cSpeed()
    {
        return i2cSpeed;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public int getI2cport()
    {
        return i2cport;
    }

    public void setI2cport(int i2cport)
    {
        this.i2cport = i2cport;
    }

    public int getDevAddress()
    {
        return devAddress;
    }

    /**
     * The address is kept on this instance and also handed to Preferences.setDevAddress, so each
     * change made here reaches the stored preference as well.
     */
    public void setDevAddress(int devAddress)
    {
        this.devAddress = devAddress;
        logger.info("setDevAddress:\t" + devAddress);
        Preferences.setDevAddress(devAddress);
    }

    // 读取寄存器，出错时返回 -1
    public int readReg(boolean manageSock, int i2cport, int devAddress,
            int registerAddress, int addressBytes, int registerBytes)
            throws NativeException, IllegalAccessException, Exception
    {
        // With manageSock true, each read reconnects to ip and disconnects afterwards, so a run of
        // reads costs one reconnect each; with false, the socket must already be open.
        if (manageSock)
        {
            initSock(ip);
        }
        try
        {
            JNative jnative = new JNative(DLL, METHOD_READ_REG);
            jnative.setParameter(0, i2cport);
            jnative.setParameter(1, devAddress);
            jnative.setParameter(2, registerAddress);
            jnative.setParameter(3, addressBytes);
            jnative.setParameter(4, registerBytes);
            jnative.setRetVal(Type.INT);
            jnative.invoke();
            int ret = jnative.getRetValAsInt();
            logger.info("call readReg\t(i2cport=\t" + i2cport
                    + "\tdevAddress=\t" + devAddress + "\t registerAddress=\t"
                    + registerAddress + "\t addressBytes " + addressBytes
                    + "\t registerBytes " + registerBytes + ")\t" + ret
                    + " returned");
            // Example: a DLL result of 31 is returned unchanged, while -2 becomes -1.
            if (ret < 0)
            {
                return -1;
            }
            else
            {
                return ret;
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (manageSock)
            {
                deinitSock();
            }
        }
    }

    public boolean isOpen()
    {
        return isOpen;
    }

    /**
     * The flag changes only through this setter; openI2c and closeI2C do not update it.
     */
    public void setOpen(boolean isOpen)
    {
        this.isOpen = isOpen;
    }

}
