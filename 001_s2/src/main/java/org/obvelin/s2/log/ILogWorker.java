package org.obvelin.s2.log;

public interface ILogWorker {
	/**
	 * write the log.
	 * @param logContent :log content
	 */
	public void writeLog(String logContent);
}
