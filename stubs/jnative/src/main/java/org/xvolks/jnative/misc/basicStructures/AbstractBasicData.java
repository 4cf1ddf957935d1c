/*
 * Stand-in for JNative (org.xvolks.jnative) over JNA: only the members HiChannel calls.
 */
package org.xvolks.jnative.misc.basicStructures;

import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;

/**
 * A value of type T kept in native memory: subclasses size and create the
 * pointer and read the value back from it.
 */
public abstract class AbstractBasicData<T> {
	protected T mValue;
	protected Pointer pointer;

	protected AbstractBasicData(T value) {
		mValue = value;
	}

	public abstract T getValueFromPointer() throws NativeException;

	public abstract int getSizeOf();

	public abstract Pointer createPointer() throws NativeException;

	public Pointer getPointer() {
		return pointer;
	}
}
