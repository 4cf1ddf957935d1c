/*
 * Registers default timeout values in the shared Preferences store; these apply whenever a key has
 * no stored user value.
 */
package com.obvelin.huawei.ddrtraining;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = Preferences.store;
		// Timeout
		store.setDefault(Preferences.TIMEOUT_REBOOT_CHECK, 120);
		store.setDefault(Preferences.TIMEOUT_COMMAND_EXECUTE, 40);
		store.setDefault(Preferences.TIMEOUT_RECEIVE_IN, 5);
	}

}
