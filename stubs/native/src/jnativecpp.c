/* Stand-in for JNativeCpp.dll, JNative's own native library: empty, it only satisfies
 * System.loadLibrary("JNativeCpp") (I2CUsbDLL.java:41); the JNative stub calls through JNA. */
