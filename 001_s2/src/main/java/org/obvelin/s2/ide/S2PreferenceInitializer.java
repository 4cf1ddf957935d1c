/*
 * Registers default values for the I2C speed, the I2C port and the device address in the
 * Preferences store. The store returns these defaults for any of the three keys that has no stored
 * value.
 */
package org.obvelin.s2.ide;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * 偏好初始化，使用默认值方式初始化默认值，而非直接在配置文件中指定
 * 
 */
public class S2PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
	 * initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = Preferences.getPreferenceStore();
		store.setDefault(Preferences.I2C_SPEED, 100);
		store.setDefault(Preferences.I2C_PORT, 3);
		store.setDefault(Preferences.dev_ADDRESS, 44);
	}
}
