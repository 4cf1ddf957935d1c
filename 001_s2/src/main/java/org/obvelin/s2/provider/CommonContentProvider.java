package org.obvelin.s2.provider;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * Content of the setting combo viewers: the elements of the list (or array)
 * given as input, as JFace's ArrayContentProvider gives them.
 */
public class CommonContentProvider extends ArrayContentProvider {
}
