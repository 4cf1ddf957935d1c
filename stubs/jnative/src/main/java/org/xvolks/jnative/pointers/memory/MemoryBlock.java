/*
 * Stand-in for JNative (org.xvolks.jnative) over JNA: only the members HiChannel calls.
 */
package org.xvolks.jnative.pointers.memory;

import com.sun.jna.Memory;

/**
 * A block of native memory; a zero-size block has no memory (a null pointer).
 */
public class MemoryBlock {
	private final Memory memory;
	private final int size;

	MemoryBlock(int size) {
		this.size = size;
		this.memory = size > 0 ? new Memory(size) : null;
		if (memory != null) {
			memory.clear();
		}
	}

	/** The JNA memory, null for a zero-size block (stand-in plumbing). */
	public Memory getNativeMemory() {
		return memory;
	}

	public int getSize() {
		return size;
	}
}
