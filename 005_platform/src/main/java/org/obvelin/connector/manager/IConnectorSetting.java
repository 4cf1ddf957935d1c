package org.obvelin.connector.manager;

/**
 * The setting a connection is opened with; listeners are told when one is added or removed.
 */
public interface IConnectorSetting {
}
