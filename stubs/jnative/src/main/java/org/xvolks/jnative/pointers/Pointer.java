/*
 * Stand-in for JNative (org.xvolks.jnative) over JNA: only the members HiChannel calls.
 */
package org.xvolks.jnative.pointers;

import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.memory.MemoryBlock;

import com.sun.jna.Memory;

/**
 * A pointer to a memory block, with bounds-checked access.
 */
public class Pointer {
	private final MemoryBlock block;

	public Pointer(MemoryBlock block) {
		this.block = block;
	}

	/** True when it points to no memory (a zero-size block). */
	public boolean isNull() {
		return block == null || block.getNativeMemory() == null;
	}

	/** @return the offset after the byte written */
	public int setByteAt(int offset, byte value) throws NativeException {
		memory(offset, 1).setByte(offset, value);
		return offset + 1;
	}

	/** @return the offset after the int written */
	public int setIntAt(int offset, int value) throws NativeException {
		memory(offset, 4).setInt(offset, value);
		return offset + 4;
	}

	public byte getAsByte(int offset) throws NativeException {
		return memory(offset, 1).getByte(offset);
	}

	/** The JNA memory, null when isNull() (stand-in plumbing). */
	public Memory getNativePointer() {
		return isNull() ? null : block.getNativeMemory();
	}

	private Memory memory(int offset, int length) throws NativeException {
		if (isNull()) {
			throw new NativeException("This pointer is null");
		}
		if (offset < 0 || offset + length > block.getSize()) {
			throw new NativeException("Offset " + offset + " out of the memory block (size " + block.getSize() + ")");
		}
		return block.getNativeMemory();
	}
}
