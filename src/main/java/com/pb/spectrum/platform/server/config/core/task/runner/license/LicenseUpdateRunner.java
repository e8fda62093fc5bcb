/*
 * Runs license reconfiguration as a scheduled task of the LICENSE type by calling the
 * configuration manager's updateConfiguration once per run. The runner also holds the GeneralTask
 * it serves. prototype makes a new runner with the same scheduling collaborators and manager,
 * ready to be given another task.
 */
package com.pb.spectrum.platform.server.config.core.task.runner.license;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;
import com.pb.spectrum.platform.server.config.core.license.LicenseConfigurationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task Runner that executes license reconfiguration
 */
public class LicenseUpdateRunner extends GeneralTaskRunner {
	private static final Logger logger = LoggerFactory.getLogger(LicenseUpdateRunner.class);

    private LicenseConfigurationManager licenseConfigurationManager;
	private GeneralTask task;

	public LicenseUpdateRunner() {}

    /**
     * Set License Configuration Manager
     * @param licenseConfigurationManager
     */
    public void setLicenseConfigurationManager(LicenseConfigurationManager licenseConfigurationManager) {
        this.licenseConfigurationManager = licenseConfigurationManager;
    }

	/**
	 * Set Task - required
	 *
	 * @param task
	 */
	public void setTask(GeneralTask task) {
		this.task = task;
	}

	/**
	 * {@inheritDoc}
	 */
	public GeneralTask getTask() {
		return task;
	}

	/**
	 * {@inheritDoc}
	 */
	public GeneralTask.RunnableType getType() {
		return GeneralTask.RunnableType.LICENSE;
	}

	/**
	 * {@inheritDoc}
	 */
	public void runTask() {
        logger.debug("Start license update");
		// Nothing is caught here, so an exception from updateConfiguration leaves runTask and the
		// end message is not logged. That includes the NullPointerException thrown when no manager
		// was set.
		licenseConfigurationManager.updateConfiguration();
        logger.debug("End license update");
	}

	/**
	 * {@inheritDoc}
	 */
	public GeneralTaskRunner prototype() {
		LicenseUpdateRunner runner = new LicenseUpdateRunner();
		runner.setSchedulerManager(this.schedulerManager);
		runner.setTaskProvider(this.taskProvider);
		runner.setJobFactory(this.jobFactory);
        // Only the reference is shared, as with the other collaborators, and the copy's task stays
        // null until setTask is called.
        runner.setLicenseConfigurationManager(this.licenseConfigurationManager);
		return runner;
	}

}
