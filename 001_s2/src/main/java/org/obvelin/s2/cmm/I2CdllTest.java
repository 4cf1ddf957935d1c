/*
 * Runs a connection check through the I2CDLL singleton and prints the boolean result; the register
 * write and read helpers below are not called from main.
 */
package org.obvelin.s2.cmm;

import org.xvolks.jnative.exceptions.NativeException;

public class I2CdllTest
{
    public static void main(String[] args) throws NativeException,
            IllegalAccessException, Exception
    {
        boolean initSock = I2CDLL.INSTANCE.initSock("192.168.1.5");
        System.out.println("initSock=" + initSock);
    }

    /**
     * Writes one register through the singleton and prints the boolean result it returns.
     */
    private static void testNewWrite() throws IllegalAccessException,
            NativeException, Exception
    {
        boolean writeReg = I2CDLL.INSTANCE.writeReg(true, 3, 182, 44, 1, 1, 1);
        System.out.println("writeReg=" + writeReg);

    }

    public static void testNewRead() throws IllegalAccessException,
            NativeException, Exception
    {
        int readReg = I2CDLL.INSTANCE.readReg(true, 3, 182, 44, 1, 1);
        System.out.println("testRead=" + readReg);
    }
}
