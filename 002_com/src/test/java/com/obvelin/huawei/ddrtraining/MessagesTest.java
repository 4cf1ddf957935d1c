/*
 * Reflects over the public String fields of Messages and compares their names with the keys loaded
 * from messages.properties beside that class, so a key without a field or a field without a key
 * fails.
 */
package com.obvelin.huawei.ddrtraining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * messages.properties holds exactly the keys of Messages.
 */
public class MessagesTest {

	@Test
	public void everyFieldHasAKeyAndEveryKeyAField() throws Exception {
		Properties properties = new Properties();
		try (InputStream in = Messages.class.getResourceAsStream("messages.properties")) {
			assertNotNull(in);
			properties.load(in);
		}
		Set<String> fields = new TreeSet<String>();
		for (Field field : Messages.class.getDeclaredFields()) {
			if (field.getType() == String.class && Modifier.isPublic(field.getModifiers())) {
				fields.add(field.getName());
				// get(null) reads a static field; each checked field must hold a loaded text, not
				// null or a missing-message placeholder.
				String text = (String) field.get(null);
				assertFalse(text == null || text.startsWith("NLS missing message"), field.getName());
			}
		}
		// TreeSets keep both sides sorted, so a mismatch reads in order; the keys stay Object
		// because Properties keys are.
		assertEquals(fields, new TreeSet<Object>(properties.keySet()));
	}
}
