/*
 * Declares an empty class with no fields or methods.
 */
package org.obvelin.s2.model;

public class S2Settings{

}
