/*
 * Tests the JMX interface of the metadata graph manager, which stores path transitions used by
 * lineage and impact analysis. Each transition is registered by position (head or tail), kind,
 * inclusion (Include or Exclude) and optional labels. The first test drives it through the
 * platform MBean server, registering and unregistering transitions and reading them back as
 * attributes. The second calls the bean directly to check that malformed input is refused.
 */
package com.pb.spectrum.platform.server.config.core.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.metadata.graph.impl.MetadataGraphManagerMBean;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class MetadataGraphManagerMBeanTest {
    private final MetadataGraphManagerMBean mbean = ServerContext.bean("metadataGraphManagerMBean", MetadataGraphManagerMBean.class);

    @Test
    void transitionsAreRegisteredAndReadBackOverJmx() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.pb.spectrum.platform.configuration:manager=MetadataGraphManager");
        String label = "mg_" + UUID.randomUUID();
        // A path names vertex labels joined by relationships written as -[name]->. A random label
        // keeps the entry unique in the shared manager.
        String path = label + "-[stage]->mg_Stage";
        // Every register and unregister operation takes three strings: the path, the inclusion
        // name and the labels.
        String[] signature = {String.class.getName(), String.class.getName(), String.class.getName()};
        // The labels are a comma-separated list. The label-keyed attribute then maps each label,
        // here the random one, to the set of paths registered for it.
        server.invoke(name, "registerTailImpactAnalysisTransition", new Object[] {path, "Include", label + ",mg_Other"}, signature);
        // An empty label list puts the path in the plain set for its position, kind and inclusion
        // instead of the label map.
        server.invoke(name, "registerHeadLineageTransition", new Object[] {path, "Exclude", ""}, signature);
        assertEquals(Set.of(path), ((Map<?, ?>) server.getAttribute(name, "TailIncludeImpactAnalysisLabelTransitions")).get(label));
        assertTrue(((Set<?>) server.getAttribute(name, "HeadExcludeLineageTransitions")).contains(path));

        server.invoke(name, "unregisterTailImpactAnalysisTransition", new Object[] {path, "Include", label + ",mg_Other"}, signature);
        // Unregistering works with null labels too. Once a label's last path is removed, the label
        // key disappears from the map.
        server.invoke(name, "unregisterHeadLineageTransition", new Object[] {path, "Exclude", null}, signature);
        assertFalse(((Map<?, ?>) server.getAttribute(name, "TailIncludeImpactAnalysisLabelTransitions")).containsKey(label));
        assertFalse(((Set<?>) server.getAttribute(name, "HeadExcludeLineageTransitions")).contains(path));
    }

    @Test
    void anInclusionThatIsNoEnumNameOrAPathWithoutAFullRelationshipIsRefused() {
        String path = "mg_" + UUID.randomUUID() + "-[r]->mg_B";
        // The inclusion must match the enum name exactly, so "include" in lower case is rejected
        // and nothing is stored.
        assertThrows(IllegalArgumentException.class, () -> mbean.registerTailLineageTransition(path, "include", null));
        assertFalse(mbean.getTailIncludeLineageTransitions().contains(path));

        // A path needs at least one whole relationship with a label on each side. "mg_A->mg_B" has
        // no relationship, and "mg_A-[r]-" has no target, so both are refused.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> mbean.registerHeadImpactAnalysisTransition("mg_A->mg_B", "Include", null));
        assertTrue(e.getMessage().startsWith("Invalid transition. Must have at least one full relationship"));
        assertThrows(IllegalArgumentException.class, () -> mbean.registerHeadImpactAnalysisTransition("mg_A-[r]-", "Include", null));
    }
}
