/*
 * Stand-in for JNative (org.xvolks.jnative) over JNA: only the members HiChannel calls.
 */
package org.xvolks.jnative;

/**
 * The return type of a native function (VOID when none is set).
 */
public enum Type {
	VOID, INT
}
