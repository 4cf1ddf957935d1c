package com.obvelin.huawei.platform;

import com.obvelin.huawei.platform.api.IHisiLogManager;

/**
 * The platform's {@link IHisiLogManager}; the interface has no members yet.
 */
public class HisiLogManager implements IHisiLogManager {
}
