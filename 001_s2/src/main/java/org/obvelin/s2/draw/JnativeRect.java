/*
 * Describes a native rectangle for JNative calls, with four int edges backed by a 16-byte memory
 * block that the constructor allocates.
 */
package org.obvelin.s2.draw;

import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.misc.basicStructures.AbstractBasicData;
import org.xvolks.jnative.pointers.Pointer;
import org.xvolks.jnative.pointers.memory.MemoryBlockFactory;

public class JnativeRect extends AbstractBasicData<JnativeRect> {

    public int left;
    public int top;
    public int right;
    public int bottom;

    protected JnativeRect(JnativeRect lValue) throws NativeException {
        super(null);
        createPointer();
        mValue = this;
    }

    @Override
    public JnativeRect getValueFromPointer() throws NativeException {
        return null;
    }

    public int getSizeOf() {
        // This is four 4-byte ints, for left, top, right and bottom.
        return 16;
    }

    public Pointer createPointer() throws NativeException {
        // Allocates getSizeOf() bytes and keeps the pointer in the inherited field as well as
        // returning it.
        pointer = new Pointer(MemoryBlockFactory.createMemoryBlock(getSizeOf()));
        return pointer;
    }
}
