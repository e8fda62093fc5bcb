// Stand-in for the host's reader of CAR component files: each <stage name="..."> element (with <table>
// children naming the schema tables it reads) is a stage of the CAR's product group.
package com.pb.spectrum.platform.server.common.deploy.car.component;

import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.component.builder.Builder;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ComponentDeploymentBuilderFactory {
    private ComponentDeploymentBuilderFactory() {
    }

    public static Builder<ComponentDeployment> make(Document document, CarMetadata carMetadata) {
        return () -> {
            List<ComponentDeployment.StageSpecification> stages = new ArrayList<>();
            NodeList nodes = document.getElementsByTagName("stage");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element stage = (Element) nodes.item(i);
                StageMetadata metadata = new StageMetadata();
                metadata.setName(stage.getAttribute("name"));
                metadata.setTypeName(stage.getAttribute("name"));
                metadata.setCarName(carMetadata.getName());
                metadata.setProductGroup(carMetadata.getProductGroup());
                metadata.setStageInterface(new StageInterface());
                List<String> tables = new ArrayList<>();
                NodeList tableNodes = stage.getElementsByTagName("table");
                for (int t = 0; t < tableNodes.getLength(); t++) {
                    tables.add(tableNodes.item(t).getTextContent().trim());
                }
                stages.add(new ComponentDeployment.StageSpecification(metadata, tables));
            }
            return new ComponentDeployment(stages);
        };
    }
}
