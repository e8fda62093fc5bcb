/*
 * Tests the folder manager: building folder paths, placing flow items in folders, renaming,
 * moving, deleting, and the audit entries each change writes. Root names carry a random UUID so
 * each test works in a tree of its own. A last test round-trips a folder through Jackson with the
 * folder mixin so that folders and flow items keep their subtypes.
 */
package com.pb.spectrum.platform.server.config.core.folder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.platform.server.config.api.folder.Folder;
import com.pb.spectrum.platform.server.config.api.folder.FolderConfigurationException;
import com.pb.spectrum.platform.server.config.api.folder.FolderItem;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.folder.impl.FolderMixin;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class FolderConfigurationManagerTest {
    private final FolderConfigurationManager folders = ServerContext.bean("folderConfigurationManager", FolderConfigurationManager.class);
    private final AuditLogger auditLogger = ServerContext.bean("auditLogger", AuditLogger.class);

    /**
     * Counts audit entries that match a level, an object id and an event name. The tests pass
     * folder labels as the object id and expect a count of 1 for each change.
     */
    private long audited(AuditLogger.Level level, String objectId, String event) {
        return auditLogger.getEntries().stream()
                .filter(e -> e.level == level && objectId.equals(e.event.getObjectId()) && event.equals(e.event.getEvent())).count();
    }

    /**
     * Builds a flow item with a random id, the flow name as its label, and a type string such as
     * "Dataflow".
     */
    private static FolderItem item(String flow, String type) {
        FolderItem item = new FolderItem();
        item.setID(UUID.randomUUID().toString());
        item.setLabel(flow);
        item.setType(type);
        return item;
    }

    @Test
    void pathIsCreatedOnceThenReused() throws Exception {
        String a = "a-" + UUID.randomUUID();
        String b = a + "-b";
        // addFolders creates any missing segment of the path and returns the last folder. The same
        // path a second time returns the same id, and a sibling path ending in "d" reuses the
        // existing a and b.
        Folder c = folders.addFolders(List.of(a, b, "c"));
        assertEquals("c", c.getLabel());
        assertEquals(c.getID(), folders.addFolders(List.of(a, b, "c")).getID());
        Folder d = folders.addFolders(List.of(a, b, "d"));

        // The children of b come back in creation order, c and then d.
        assertEquals(List.of(c.getID(), d.getID()),
                folders.findFolderByPath(List.of(a, b)).getChildren().stream().map(Folder::getID).toList());
        assertTrue(folders.getRootFolders().stream().anyMatch(f -> f.getLabel().equals(a)));
        // a and b are each audited as created once, although their path was passed to addFolders
        // three times.
        assertEquals(1, audited(AuditLogger.Level.INFO, a, "Create"));
        assertEquals(1, audited(AuditLogger.Level.INFO, b, "Create"));
    }

    @Test
    void foldersAreRenamedMovedFoundByFlowAndDeletedWithAudit() throws Exception {
        String root = "flows-" + UUID.randomUUID();
        Folder sales = folders.addFolders(List.of(root, "sales"));
        Folder archive = folders.addFolders(List.of(root, "archive"));
        String flow = "flow-" + UUID.randomUUID();
        // The flow item goes under sales. findFlowFolderByName matches on both flow name and type,
        // so the same name with "ProcessFlow" finds nothing.
        folders.addFolder(sales.getID(), item(flow, "Dataflow"));
        assertEquals(sales.getID(), folders.findFlowFolderByName(flow, "Dataflow").getID());
        assertNull(folders.findFlowFolderByName(flow, "ProcessFlow"));

        // After the rename and the move, the folder is found by its new name under archive with
        // the same id. Both audit entries use the new label "sales-2026" as their object id.
        folders.renameFolder(sales.getID(), "sales-2026");
        folders.moveFolder(sales.getID(), archive.getID());
        assertEquals(sales.getID(), folders.findFolderByPath(List.of(root, "archive", "sales-2026")).getID());
        assertEquals(1, audited(AuditLogger.Level.INFO, "sales-2026", "Rename"));
        assertEquals(1, audited(AuditLogger.Level.INFO, "sales-2026", "Move"));

        // Deleting archive removes the sales folder moved into it and the flow item inside, so
        // neither is found any longer.
        folders.deleteFolder(archive.getID());
        assertNull(folders.findFolderByPath(List.of(root, "archive")));
        assertNull(folders.findFlowFolderByName(flow, "Dataflow"));
        assertEquals(1, audited(AuditLogger.Level.INFO, "archive", "Delete"));
    }

    @Test
    void refusedNamesAndMissingFoldersAreReportedOrAudited() throws Exception {
        String root = "keep-" + UUID.randomUUID();
        // A colon in a segment is refused with a message listing the forbidden characters. The
        // root segment before it is still found afterwards.
        FolderConfigurationException refused = assertThrows(FolderConfigurationException.class,
                () -> folders.addFolders(List.of(root, "bad:name")));
        assertEquals("Folder name cannot contain any of the following characters \\/:*?<>|", refused.getMessage());
        assertNotNull(folders.findFolderByPath(List.of(root)));

        String missing = UUID.randomUUID().toString();
        // Deleting an unknown id does not throw but writes an ERROR audit entry. Renaming one
        // throws IllegalArgumentException and audits the error under the new name "x".
        folders.deleteFolder(missing);
        assertEquals(1, audited(AuditLogger.Level.ERROR, missing, "Delete"));
        assertThrows(IllegalArgumentException.class, () -> folders.renameFolder(missing, "x"));
        assertEquals(1, audited(AuditLogger.Level.ERROR, "x", "Rename"));
    }

    @Test
    void mixinTagsFolderTypesInJson() throws Exception {
        String root = "json-" + UUID.randomUUID();
        Folder top = folders.addFolders(List.of(root));
        folders.addFolder(top.getID(), item("orders", "Dataflow"));
        // The mixin adds an "@type" property naming the subtype. That lets the child read back as
        // a FolderItem that still has its "Dataflow" type.
        ObjectMapper mapper = new ObjectMapper().addMixIn(Folder.class, FolderMixin.class);

        String json = mapper.writeValueAsString(folders.findFolderByPath(List.of(root)));
        assertTrue(json.contains("\"@type\":\"Folder\""), json);
        assertTrue(json.contains("\"@type\":\"FolderItem\""), json);

        Folder read = mapper.readValue(json, Folder.class);
        assertEquals(root, read.getLabel());
        assertInstanceOf(FolderItem.class, read.getChildren().get(0));
        assertEquals("Dataflow", ((FolderItem) read.getChildren().get(0)).getType());
    }
}
