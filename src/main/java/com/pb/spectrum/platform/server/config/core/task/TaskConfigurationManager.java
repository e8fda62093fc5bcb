package com.pb.spectrum.platform.server.config.core.task;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationProvider;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Stores scheduled tasks and keeps the scheduler in step with them.
 */
public interface TaskConfigurationManager extends TaskConfigurationProvider {

	/**
	 * @throws TaskConfigurationException if there is no task with the id
	 */
	GeneralTask getTask(String id) throws TaskConfigurationException;

	/**
	 * Looks up by task name, unlike getTask, removeTask and enableTask, which take the id.
	 */
	boolean isTaskExist(String taskName);

	/**
	 * Adds an enabled task and schedules it.
	 */
	GeneralTask addTask(String name, String userName, String conditionType,
			String runnableType, String scheduleXml, String runnableXml)
			throws TaskConfigurationException, ScheduleException;

	/**
	 * Adds a task; it is scheduled only if enabled.
	 */
	GeneralTask addTask(String name, String userName, String conditionType,
			String runnableType, String scheduleXml, String runnableXml,
			boolean isEnabled) throws TaskConfigurationException,
			ScheduleException;

	/**
	 * Only tasks of the given condition type.
	 */
	List<GeneralTask> getTasks(String conditionType);

	void removeTask(String id) throws TaskConfigurationException,
			ScheduleException;

	GeneralTask updateTask(GeneralTask task)
			throws TaskConfigurationException, ScheduleException;

	/**
	 * @return true if the task was disabled and is now enabled
	 */
	boolean enableTask(String id) throws TaskConfigurationException,
			ScheduleException;

	/**
	 * Every task regardless of type; listTasks with an empty set means all as well.
	 */
	List<GeneralTask> getAllTasks();

	/**
	 * Records when the task last ran.
	 */
	void taskExecuted(String id, Date lastRun);

	/**
	 * Tasks of the given runnable types; an empty set means all.
	 */
	List<GeneralTask> listTasks(Set<GeneralTask.RunnableType> types);
}
