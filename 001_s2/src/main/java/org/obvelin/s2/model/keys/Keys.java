package org.obvelin.s2.model.keys;

public interface Keys {
	// DONT ADD ANY THING
}
