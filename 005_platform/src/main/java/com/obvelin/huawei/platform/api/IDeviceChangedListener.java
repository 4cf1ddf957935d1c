package com.obvelin.huawei.platform.api;

import com.obvelin.huawei.platform.api.chips.Chip;

/**
 * Told by the {@link IDeviceManager} when the current device changes.
 */
public interface IDeviceChangedListener {

	void deviceChanged(Chip chip);
}
