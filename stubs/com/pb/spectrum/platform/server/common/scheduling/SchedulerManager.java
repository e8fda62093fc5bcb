// Stand-in for the host's scheduler: hands each enabled task to Spring's ThreadPoolTaskScheduler with a
// CronTrigger; when it fires, a copy of the runner registered for the task's runnable type runs it
// as the host's system user.
package com.pb.spectrum.platform.server.common.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;

import java.io.StringReader;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SchedulerManager implements SchedulerProvider {
    private static final class Scheduled {
        final CronTrigger trigger;
        final ScheduledFuture<?> future;

        Scheduled(CronTrigger trigger, ScheduledFuture<?> future) {
            this.trigger = trigger;
            this.future = future;
        }
    }

    private ThreadPoolTaskScheduler taskScheduler;
    private String systemUser;
    private String[] systemRoles = {};
    private final Map<GeneralTask.RunnableType, GeneralTaskRunner> runners = new ConcurrentHashMap<>();
    private final Map<String, Scheduled> scheduled = new ConcurrentHashMap<>();

    public void setTaskScheduler(ThreadPoolTaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    public void setSystemUser(String systemUser) {
        this.systemUser = systemUser;
    }

    public void setSystemRoles(String[] systemRoles) {
        this.systemRoles = systemRoles;
    }

    public void setRunners(List<GeneralTaskRunner> runners) {
        runners.forEach(runner -> this.runners.put(runner.getType(), runner));
    }

    @Override
    public void addTask(GeneralTask task, boolean replace) throws ScheduleException {
        if (!task.isEnabled()) {
            deleteTask(task);
            return;
        }
        if (task.getConditionType() != GeneralTask.ConditionType.CRON) {
            throw new ScheduleException("Unsupported condition type " + task.getConditionType());
        }
        ScheduleCondition condition = new ScheduleCondition();
        condition.setCronExpression(readCronExpression(task.getScheduleXml()));
        addTask(task, condition, replace);
    }

    public synchronized void addTask(GeneralTask task, ScheduleCondition condition, boolean replace) throws ScheduleException {
        CronTrigger trigger;
        try {
            trigger = new CronTrigger(condition.getCronExpression());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new ScheduleException("Invalid cron expression " + condition.getCronExpression(), e);
        }
        GeneralTaskRunner runner = runners.get(task.getRunnableType());
        if (runner == null) {
            throw new ScheduleException("No runner for " + task.getRunnableType());
        }
        Scheduled existing = scheduled.get(key(task));
        if (existing != null) {
            if (!replace) {
                throw new ScheduleException("Task " + task.getName() + " is already scheduled");
            }
            existing.future.cancel(false);
        }
        GeneralTaskRunner copy = runner.prototype();
        copy.setTask(task);
        scheduled.put(key(task), new Scheduled(trigger, taskScheduler.schedule(() -> runAsSystem(copy), trigger)));
    }

    @Override
    public synchronized void deleteTask(GeneralTask task) {
        Scheduled removed = scheduled.remove(key(task));
        if (removed != null) {
            removed.future.cancel(false);
        }
    }

    @Override
    public Date getNextFireTime(GeneralTask task) {
        Scheduled entry = scheduled.get(key(task));
        return entry == null ? null : entry.trigger.nextExecutionTime(new SimpleTriggerContext());
    }

    private void runAsSystem(GeneralTaskRunner runner) {
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(systemUser, null, AuthorityUtils.createAuthorityList(systemRoles)));
        try {
            runner.run();
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    private static String key(GeneralTask task) {
        return task.getId() != null ? task.getId() : task.getName();
    }

    private static String readCronExpression(String scheduleXml) throws ScheduleException {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(scheduleXml))).getElementsByTagName("cronExpression");
            if (nodes.getLength() == 0) {
                throw new ScheduleException("No cronExpression in schedule " + scheduleXml);
            }
            return nodes.item(0).getTextContent().trim();
        } catch (ScheduleException e) {
            throw e;
        } catch (Exception e) {
            throw new ScheduleException("Unreadable schedule " + scheduleXml, e);
        }
    }
}
