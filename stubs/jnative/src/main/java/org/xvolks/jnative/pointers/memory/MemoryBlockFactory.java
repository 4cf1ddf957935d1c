/*
 * Stand-in for JNative (org.xvolks.jnative) over JNA: only the members HiChannel calls.
 */
package org.xvolks.jnative.pointers.memory;

import org.xvolks.jnative.exceptions.NativeException;

/**
 * Allocates native memory blocks, zero-filled.
 */
public class MemoryBlockFactory {

	/** size 0 gives a null pointer, as JNative does. */
	public static MemoryBlock createMemoryBlock(int size) throws NativeException {
		if (size < 0) {
			throw new NativeException("Negative memory block size: " + size);
		}
		return new MemoryBlock(size);
	}
}
