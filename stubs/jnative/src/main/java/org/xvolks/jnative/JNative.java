/*
 * Stand-in for JNative (org.xvolks.jnative) over JNA: only the members HiChannel calls.
 */
package org.xvolks.jnative;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;

/**
 * One call of a C function of a shared library, through JNA. As in JNative:
 * parameter slots never set are passed as int 0, libraries are loaded once per
 * name, and a trailing ".dll" is dropped from the name ("USBIOX.DLL" loads
 * libUSBIOX.so), which is looked up in java.library.path too.
 */
public class JNative {
	private static final Map<String, NativeLibrary> LIBRARIES = new HashMap<String, NativeLibrary>();

	private final Function function;
	private final List<Object> parameters = new ArrayList<Object>();
	private Type retType = Type.VOID;
	private String retVal;

	public JNative(String dllName, String functionName) throws NativeException {
		try {
			function = library(dllName).getFunction(functionName);
		} catch (UnsatisfiedLinkError e) {
			throw new NativeException(e.getMessage());
		}
	}

	private static synchronized NativeLibrary library(String dllName) {
		String name = dllName.toLowerCase().endsWith(".dll") ? dllName.substring(0, dllName.length() - 4) : dllName;
		NativeLibrary library = LIBRARIES.get(name);
		if (library == null) {
			for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
				if (dir.length() > 0) {
					NativeLibrary.addSearchPath(name, dir);
				}
			}
			library = NativeLibrary.getInstance(name);
			LIBRARIES.put(name, library);
		}
		return library;
	}

	private void set(int pos, Object value) {
		while (parameters.size() <= pos) {
			parameters.add(Integer.valueOf(0));
		}
		parameters.set(pos, value);
	}

	public void setParameter(int pos, int value) throws IllegalAccessException {
		set(pos, Integer.valueOf(value));
	}

	public void setParameter(int pos, long value) throws IllegalAccessException {
		set(pos, Long.valueOf(value));
	}

	/** Passed as a NUL-terminated char*. */
	public void setParameter(int pos, String value) throws IllegalAccessException {
		set(pos, value);
	}

	/** A null pointer, or one over a zero-size block, is passed as 0. */
	public void setParameter(int pos, Pointer pointer) throws NativeException, IllegalAccessException {
		set(pos, pointer == null ? null : pointer.getNativePointer());
	}

	public void setRetVal(Type type) throws NativeException, IllegalAccessException {
		retType = type;
	}

	public void invoke() throws NativeException, IllegalAccessException {
		Object[] args = parameters.toArray();
		try {
			if (retType == Type.INT) {
				retVal = String.valueOf(function.invokeInt(args));
			} else {
				function.invokeVoid(args);
				retVal = null;
			}
		} catch (RuntimeException | UnsatisfiedLinkError e) {
			throw new NativeException(e.getMessage());
		}
	}

	public String getRetVal() throws IllegalAccessException {
		return retVal;
	}

	public int getRetValAsInt() throws IllegalAccessException {
		return Integer.parseInt(retVal);
	}
}
