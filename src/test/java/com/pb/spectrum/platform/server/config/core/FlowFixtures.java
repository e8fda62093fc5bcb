package com.pb.spectrum.platform.server.config.core;

import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.List;
import java.util.UUID;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/** Users, names, dataflows and stages the flow tests build. */
public final class FlowFixtures {
    private FlowFixtures() {
    }

    /** Logs the user in with the privileged role, so the ACL grants every permission. */
    public static void login(String user) {
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, AuthorityUtils.createAuthorityList("admin")));
    }

    public static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    /** A dataflow whose stages are of the given stage types, each labelled with its stage type. */
    public static DataflowVersionDefinition dataflow(String name, DataflowType type, String... stageNames) {
        DataflowVersionDefinition dataflow = new DataflowVersionDefinition(name, type);
        for (String stageName : stageNames) {
            dataflow.getStages().add(new DataflowStageDefinition(stageName, stageName));
        }
        return dataflow;
    }

    /** A deployed stage with the given ports (names in; names out). */
    public static StageMetadata stage(String name, List<String> inputs, List<String> outputs, String settingsClass) {
        StageMetadata stage = new StageMetadata();
        stage.setName(name);
        stage.setSettingsClassname(settingsClass);
        stage.setStageInterface(new StageInterface(inputs.stream().map(p -> new Port(p, false)).toList(),
                outputs.stream().map(p -> new Port(p, false)).toList()));
        return stage;
    }
}
