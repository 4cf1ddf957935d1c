package org.obvelin.connector.manager;

import org.obvelin.connector.api.IConnection;

/**
 * Told by the {@link ConnectionManager} when its active connection opens, is about to close, has closed or changes.
 */
public interface IManagerChangedListener2 {

	void activeConnectionChanged();

	void connectionSettingRemoved(IConnectorSetting connectionSettings);

	void connectionSettingAdded(IConnectorSetting connectionSettings);

	void connected(IConnection<?> connection);

	void unconnectioning(IConnection<?> connection);

	void unconnectioned(IConnection<?> connection);
}
