// Stand-in for the host's scheduled-task store: in memory by id, handing out copies.
package com.pb.spectrum.platform.server.config.persistence.api.task;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

public class TaskPersistenceManager {
    private final Map<String, GeneralTask> tasks = new ConcurrentHashMap<>();

    /** Stores the task, giving it an id first if it has none. */
    public void save(GeneralTask task) {
        if (task.getId() == null) {
            task.setId(UUID.randomUUID().toString());
        }
        tasks.put(task.getId(), SerializationUtils.clone(task));
    }

    public GeneralTask findById(String id) {
        GeneralTask task = id == null ? null : tasks.get(id);
        return task == null ? null : SerializationUtils.clone(task);
    }

    public GeneralTask findByName(String name) {
        return find(task -> task.getName().equals(name)).stream().findFirst().orElse(null);
    }

    public List<GeneralTask> findAllByConditionType(String conditionType) {
        return find(task -> task.getConditionType().name().equals(conditionType));
    }

    /** Tasks of the given runnable types; an empty set means all tasks. */
    public List<GeneralTask> findAllByType(Set<GeneralTask.RunnableType> types) {
        return find(task -> types.isEmpty() || types.contains(task.getRunnableType()));
    }

    public void deleteById(String id) {
        tasks.remove(id);
    }

    private List<GeneralTask> find(Predicate<GeneralTask> filter) {
        return tasks.values().stream().filter(filter).map(SerializationUtils::clone).collect(Collectors.toList());
    }
}
