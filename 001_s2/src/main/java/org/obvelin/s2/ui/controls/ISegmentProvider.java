/*
 * Reports a current data model and an all-segment flag.
 */
package org.obvelin.s2.ui.controls;

import org.obvelin.s2.model.DataModel;

public interface ISegmentProvider
{

    public boolean isAllSegment();

    public DataModel getCurrentModel();
}
