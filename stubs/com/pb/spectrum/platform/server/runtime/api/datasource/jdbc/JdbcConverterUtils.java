// Stand-in for the host's JDBC conversions: a configured connection into the runtime's form (the
// driver's URL template with each parameter's token replaced by the connection's option of that
// name), a driver's parameters into connection properties, and a driver found in a jar into a driver
// definition.
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import com.pb.spectrum.platform.server.common.jdbcdriverutil.DeployedDataSourceDriver;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverParameter;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class JdbcConverterUtils {
    private static final Pattern TOKEN = Pattern.compile("\\$\\{(\\w+)}");

    private JdbcConverterUtils() {
    }

    public static JdbcDataSourceConnection convertToRuntime(DataSourceConnection connection) {
        DataSourceDriver driver = connection.getDataSourceDriver();
        Map<String, String> options = connection.getOptions();
        String url = driver.getConnectionStringTemplate();
        for (DataSourceDriverParameter parameter : driver.getParameters()) {
            url = url.replace(parameter.getToken(), options.getOrDefault(parameter.getName(), ""));
        }
        List<String> jars = driver.getDriverURLs().stream().map(DataSourceDriverURL::getURL).collect(Collectors.toList());
        return new JdbcDataSourceConnection(driver.getJdbcDriverClassName(), jars, url, options.get("user"), options.get("password"));
    }

    public static List<PropertyMetadata> buildPropertyMetadata(DataSourceDriver driver) {
        return driver.getParameters().stream().map(p -> new PropertyMetadata(p.getName())).collect(Collectors.toList());
    }

    /** The deployed driver gets a new id; its parameters are the ${name} tokens of its template. */
    public static DataSourceDriver convertToConfig(DeployedDataSourceDriver deployed) {
        List<DataSourceDriverParameter> parameters = new ArrayList<>();
        Matcher token = TOKEN.matcher(deployed.getConnectionStringTemplate());
        while (token.find()) {
            parameters.add(new DataSourceDriverParameter(token.group(1), token.group()));
        }
        return new DataSourceDriver(UUID.randomUUID().toString(), deployed.getName(), deployed.getJdbcDriverClassName(),
                deployed.getConnectionStringTemplate(), true, parameters,
                Collections.singletonList(new DataSourceDriverURL(deployed.getDriverUrl())));
    }
}
