/*
 * Holds one live list of segments, created here and exposed without a setter.
 */
package org.obvelin.s2.model;

import java.util.ArrayList;
import java.util.List;

public class WordRegisterSettings{
	private List<Segment> segments=new ArrayList<>();

	public List<Segment> getSegments() {
		return segments;
	}

}
