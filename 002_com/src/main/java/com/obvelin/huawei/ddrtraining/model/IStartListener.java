/*
 * Callback told the running Job at start and signalled when finished.
 */
package com.obvelin.huawei.ddrtraining.model;

import org.eclipse.core.runtime.jobs.Job;

public interface IStartListener {
	void started(Job job);
	void finished();
}
