// Stand-in for the host's JDBC driver store: in memory, by id (a driver persisted without one is
// given a random id); it keeps and hands out copies.
package com.pb.spectrum.platform.server.config.persistence.api.jdbc;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

public class JdbcDataSourcePersistenceManager {
    private final Map<String, DataSourceDriver> drivers = new ConcurrentHashMap<>();

    public void persist(DataSourceDriver driver) {
        if (driver.getId() == null) {
            driver.setId(UUID.randomUUID().toString());
        }
        drivers.put(driver.getId(), SerializationUtils.clone(driver));
    }

    public void remove(String id) {
        drivers.remove(id);
    }

    public List<DataSourceDriver> listDrivers() {
        return find(d -> true);
    }

    public DataSourceDriver findByName(String name) throws PersistenceException {
        return first(d -> name.equals(d.getName()));
    }

    public DataSourceDriver findByAutoDeployedName(String name) throws PersistenceException {
        return first(d -> name.equals(d.getAutoDeployedName()));
    }

    private DataSourceDriver first(Predicate<DataSourceDriver> test) {
        List<DataSourceDriver> found = find(test);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<DataSourceDriver> find(Predicate<DataSourceDriver> test) {
        return drivers.values().stream().filter(test).map(SerializationUtils::clone).collect(Collectors.toList());
    }
}
