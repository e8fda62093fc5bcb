/*
 * Manages scheduled tasks across three stores: TaskPersistenceManager holds the task records,
 * SchedulerProvider holds the live schedule, and AclConfigurationManager holds one ACE per task
 * under "Platform.Scheduled Task". Lifecycle order matters: start registers the ACL type, then
 * initialize loads the persisted tasks of the configured runnable types into the scheduler. Add,
 * update and remove change all three stores in a fixed order. Reads fill each task's next-run time
 * from the scheduler before returning it, and lookups by id treat a task the caller cannot READ as
 * absent.
 */
package com.pb.spectrum.platform.server.config.core.task.impl;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.lifecycle.Lifecycle;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.SchedulerProvider;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.task.TaskConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.task.TaskPersistenceManager;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * @see TaskConfigurationManager
 */
public class TaskConfigurationManagerImpl implements TaskConfigurationManager,
		Lifecycle {

	private static final Logger logger = LoggerFactory
			.getLogger(TaskConfigurationManager.class);
	private static final String OBJECT_TYPE = "Task";

	private TaskPersistenceManager taskPersistenceManager;
	private SchedulerProvider schedulerProvider;
	private AclConfigurationManager aclConfigurationManager;
	/**
	 * Defaults to an empty set when setRunnableTypes is never called; scheduleAllTasks passes it
	 * unchanged to findAllByType.
	 */
	private Set<GeneralTask.RunnableType> runnableTypes = Collections.emptySet();

	public void setSchedulerProvider(SchedulerProvider schedulerProvider) {
		this.schedulerProvider = schedulerProvider;
	}

	public void setTaskPersistenceManager(
			TaskPersistenceManager taskPersistenceManager) {
		this.taskPersistenceManager = taskPersistenceManager;
	}

	public void setAclConfigurationManager(AclConfigurationManager configMgr) {
		this.aclConfigurationManager = configMgr;
	}

	public void setRunnableTypes(Set<GeneralTask.RunnableType> runnableTypes) {
		this.runnableTypes = runnableTypes;
	}

	@SystemMethod
	public void start() {

		// 15 == all permissions
		aclConfigurationManager.registerType("Platform.Scheduled Task", 15, true);
		logger.debug("Started");
	}

	@SystemMethod
	public void initialize() {
		// Restores the schedule from persisted tasks; until this runs the scheduler holds none of
		// them.
		scheduleAllTasks();
	}

	public void deinitialize() {
	}

	/**
	 * add tasks to the scheduler which were stored previously in the
	 * GeneralTask table.
	 */
	@Transactional
	private void scheduleAllTasks() {

		try {
			List<GeneralTask> tasks = listTasks(runnableTypes);
			for (GeneralTask task : tasks) {
				// A task that fails to schedule is logged and skipped, so one bad task does not
				// stop the others being scheduled.
				try {
					schedulerProvider.addTask(task, false);
				} catch (ScheduleException se) {
					logger.warn("Could not add task " + task.getName());
					logger.debug(se.getMessage(), se);
				}
			}
		} catch (Exception e) {
			logger.warn("Error scheduling configured tasks", e);
		}
	}

	public void stop() {
		logger.debug("Stopped");
	}

	/**
	 * @see TaskConfigurationManager
	 */
	public GeneralTask getTask(String id) throws TaskConfigurationException {
		GeneralTask task = queryTask(id);
		// queryTask returns null both for an unknown id and for a task the caller may not READ, so
		// both give this same "not found" error.
		if (task == null) {
			throw new TaskConfigurationException("Task not found for id " + id);
		}
		updateNextRun(task);
		return task;
	}

	/**
	 * @see TaskConfigurationManager
	 * 
	 *      Checks if task exists in repository.
	 * @param taskName
	 *            task name
	 * @returns true if present
	 */
	public boolean isTaskExist(String taskName) {
		return taskPersistenceManager.findByName(taskName) != null;
	}

	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE, tags = "Configuration")
	public GeneralTask addTask(String name, String userName,
			String conditionType, String runnableType, String scheduleXml,
			String runnableXml) throws TaskConfigurationException,
			ScheduleException {
		return addTask(name, userName, conditionType, runnableType,
				scheduleXml, runnableXml, true);
	}

	@PostFilter("hasPermission(filterObject.name, 'Platform.Scheduled Task', 'READ')")
	public List<GeneralTask> getTasks(String conditionType) {
		List<GeneralTask> tasks = taskPersistenceManager
				.findAllByConditionType(conditionType);
		for (GeneralTask task : tasks) {
			updateNextRun(task);
		}
		return tasks;
	}

	@Transactional
	public void removeTask(String id) throws TaskConfigurationException,
			ScheduleException {
		// getTask throws when the task is absent or unreadable, so removing a missing id fails
		// rather than passing silently.
		GeneralTask task = getTask(id);
		if (task != null) {
			remove(task, task.getName());
		}
	}

	/**
	 * @see TaskConfigurationManager
	 */
	@Transactional
	@PreAuthorize("hasPermission(#task.name, 'Platform.Scheduled Task', 'WRITE')")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#task.name", objectType = OBJECT_TYPE, tags = "Configuration")
	public GeneralTask updateTask(GeneralTask task)
			throws TaskConfigurationException, ScheduleException {
		if (task == null) {
			throw new TaskConfigurationException("Task cannot be null.");
		}
		// The scheduler entry is dropped before saving and re-added after, so the live schedule
		// reflects the saved definition; the next-run time is read only after the re-add.
		schedulerProvider.deleteTask(task);
		saveTask(task);
		schedulerProvider.addTask(task, true);
		updateNextRun(task);
		logger.debug("Updated task " + task.getName());
		return task;
	}

	/**
	 * @see TaskConfigurationManager
	 */
	@Transactional
	public boolean enableTask(String id) throws TaskConfigurationException,
			ScheduleException {

		GeneralTask task = getTask(id);

		// Returns false for a task that is already enabled, without saving; otherwise the task is
		// marked enabled and goes through the full updateTask cycle.
		if (task != null && !task.isEnabled()) {
			task.setEnabled(true);

			if (logger.isDebugEnabled()) {
				logger.debug("Enabled task " + task.getName());
			}

			updateTask(task);
			return true;
		}

		return false;
	}

	/**
	 * @see TaskConfigurationManager
	 */
	@Transactional
	@PreAuthorize("hasPermission(#name, 'Platform.Scheduled Task', 'CREATE')")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE, tags = "Configuration")
	public GeneralTask addTask(String name, String userName,
			String conditionType, String runnableType, String scheduleXml,
			String runnableXml, boolean isEnabled)
			throws TaskConfigurationException, ScheduleException {
		// valueOf throws IllegalArgumentException for an unknown name (e.g. conditionType "foo")
		// before anything is saved.
		GeneralTask task = GeneralTask.create(name, userName,
				GeneralTask.ConditionType.valueOf(conditionType),
				GeneralTask.RunnableType.valueOf(runnableType), scheduleXml,
				runnableXml, isEnabled);
		saveTask(task);

		if (logger.isDebugEnabled()) {
			logger.debug("Added task " + task.getName());
		}

		// Disabled tasks are saved but not given to the scheduler, so their next-run time stays
		// null.
		if (task.isEnabled()) {
			schedulerProvider.addTask(task, true);
		}

		updateNextRun(task);
		// The ACE is created last, after saving and scheduling succeed.
		aclConfigurationManager.createAce("Platform.Scheduled Task", name);
		return task;
	}

	/**
	 * @see TaskConfigurationManager
	 *      <p>
	 *      Lists all the configured tasks from the task manager persistence
	 *      store.
	 */
	public List<GeneralTask> getAllTasks() {
		// Passes an empty type set to the same query that initialize uses.
		List<GeneralTask> tasks = listTasks(Collections
				.<GeneralTask.RunnableType> emptySet());
		for (GeneralTask task : tasks) {
			updateNextRun(task);
		}
		return tasks;
	}

	/**
	 * updates the last-run attribute on the persisted task with the time the
	 * task ran.
	 * 
	 * @param id
	 *            The id of the task
	 * @param lastRun
	 *            The date the task ran.
	 */
	@Transactional
	public void taskExecuted(String id, Date lastRun) {
		try {
			GeneralTask task = queryTask(id);
			// A missing or unreadable task is ignored, so the last-run time is recorded only for
			// tasks queryTask returns.
			if (task != null) {
				task.setLastRun(lastRun);
				saveTask(task);
			}
		} catch (TaskConfigurationException e) {
			// The failure is logged at debug level and not rethrown, so the caller never sees it.
			logger.debug("Exception while executing task: {}, ", e.getMessage());
		}
	}

	/**
	 * Query the repository for tasks (General) by type.
	 */
	public List<GeneralTask> listTasks(Set<GeneralTask.RunnableType> types) {
		return taskPersistenceManager.findAllByType(types);
	}

	@PreAuthorize("hasPermission(#task.name, 'Platform.Scheduled Task', 'DELETE')")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#taskName", objectType = OBJECT_TYPE, tags = "Configuration")
	private void remove(GeneralTask task, String taskName)
			throws ScheduleException {
		// Removed from the scheduler first, then from persistence, then its ACE by name.
		schedulerProvider.deleteTask(task);
		taskPersistenceManager.deleteById(task.getId());
		aclConfigurationManager.deleteAce("Platform.Scheduled Task", taskName);
	}

	private GeneralTask queryTask(String id) {
		GeneralTask task = taskPersistenceManager.findById(id);
		// The READ check is done here by calling the ACL manager directly with the READ mask, not
		// through an annotation.
		return (task != null && aclConfigurationManager.hasPermission(
				task.getName(), "Platform.Scheduled Task",
				SpectrumPermission.READ.getMask())) ? task
				: null;
	}

	@PreAuthorize("hasPermission(#name, 'Platform.Scheduled Task', 'READ')")
	private GeneralTask findTaskByName(String name) {
		return taskPersistenceManager.findByName(name);
	}

	private void saveTask(GeneralTask task) throws TaskConfigurationException {
		if (task == null) {
			throw new TaskConfigurationException("Task cannot be null.");
		}
		taskPersistenceManager.save(task);
	}

	private void updateNextRun(GeneralTask task) {
		Date nextFireTime = null;
		// nextRun ends up null for a disabled task or when the scheduler lookup throws; e.g. an
		// enabled task whose lookup fails is returned with a null next run instead of an error.
		if (task.isEnabled()) {
			try {
				nextFireTime = schedulerProvider.getNextFireTime(task);
			} catch (Exception e) {
				logger.error("Exception while retrieving next fire time: {}",
						e.getMessage());
				logger.debug("Exception", e);
			}
		}
		task.setNextRun(nextFireTime);
	}

}
