package com.obvelin.huawei.platform.api;

/**
 * The platform's log service (an OSGi service). The plug-ins only fetch it; it has no members yet.
 */
public interface IHisiLogManager {
}
