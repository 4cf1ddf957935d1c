/*
 * Calls two functions of the native Calc library through JNative: InitSock with a host string and
 * port, then seti2cport with 3. Each call declares an int return, which is fetched as a string and
 * printed. Native or access errors are printed and not rethrown, so main always ends normally.
 */
package org.obvelin.s2.cmm;

import java.io.IOException;
import java.net.UnknownHostException;

import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;
import org.xvolks.jnative.exceptions.NativeException;

public class TestDLL
{

    public static void main(String[] args) throws UnknownHostException,
            IOException
    {
        TestDLL tst = new TestDLL();
        tst.testDLL();
    }

    void testDLL()
    {
        initSock("192.168.1.6", 4000);
    }

    public void initSock(String ip, int remoteHostPort)
    {
        try
        {
            JNative jnative = new JNative("Calc", "InitSock");
            jnative.setParameter(0, ip);
            jnative.setParameter(1, remoteHostPort);
            jnative.setRetVal(Type.INT);
            jnative.invoke();
            String retVal = jnative.getRetVal();
            System.out.println("InitSock\t" + retVal);

            // A new JNative object is needed for each native function; the port number 3 is passed
            // as the only argument.
            jnative = new JNative("Calc", "seti2cport");
            jnative.setParameter(0, 3);
            jnative.setRetVal(Type.INT);
            jnative.invoke();
            retVal = jnative.getRetVal();
            System.out.println("seti2cport\t" + retVal);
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
}
