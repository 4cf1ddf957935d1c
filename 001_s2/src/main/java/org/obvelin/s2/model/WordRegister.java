/*
 * Subclasses BitRegister without adding or overriding anything, so it differs only by its type.
 */
package org.obvelin.s2.model;

public class WordRegister extends BitRegister {

}
