/*
 * Tests the note store for lineage and impact analysis entities from start to finish: saving,
 * lookup by key and entity type, paging, deleting and clearing. Notes are keyed by a random
 * string, so earlier data in the shared store cannot collide. Counts are taken relative to the
 * count before the test. A logged-in user is needed because each saved note is stamped with the
 * current user name.
 */
package com.pb.spectrum.platform.server.config.core.metadata;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.metadata.note.EntityNote;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.entity.EntityTypeConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.note.EntityNoteManager;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class EntityNoteManagerTest {
    private final EntityNoteManager notes = ServerContext.bean("entityNoteManager", EntityNoteManager.class);

    /**
     * Clears the Spring security context after each test, so the user set by login does not carry
     * over.
     */
    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void notesArePersistedStampedFoundPagedDeletedAndCleaned() throws Exception {
        // The ACL type for notes must already be registered, with the value 3.
        assertEquals(3, ServerContext.bean("aclConfigurationManager", AclConfigurationManager.class).getTypes().get("Metadata Insights.Lineage Impact Analysis Notes"));
        login("ann");
        EntityTypeConfigurationManager types = ServerContext.bean("entityTypeConfigurationManager", EntityTypeConfigurationManager.class);
        EntityType dataflow = types.getEntityType("Dataflow");
        EntityType stage = types.getEntityType("Stage");
        // Two notes share this key under different entity types, which shows that a note is
        // identified by key and type together.
        String key = "df" + UUID.randomUUID();
        long before = notes.getCount();
        EntityNote first = new EntityNote(key, dataflow, "checked");
        notes.persist(first);
        notes.persist(new EntityNote(key, stage, "stage note"));
        notes.persist(new EntityNote(key + "b", dataflow, "other flow"));

        EntityNote found = notes.get(key, dataflow);
        assertEquals("checked", found.getText());
        // The user name and modification date are filled in during persist: the user from the
        // security context, the date set to a non-null value.
        assertEquals("ann", found.getUserName());
        assertNotNull(found.getLastModifiedDate());
        assertEquals("stage note", notes.get(key, stage).getText());
        assertEquals(before + 3, notes.getCount());
        // Paging is by offset and limit. With before = 0, an offset of 1 skips "checked" and a
        // limit of 5 returns the two remaining notes in the order they were saved.
        assertEquals(List.of("stage note", "other flow"), notes.getNotes((int) before + 1, 5).stream().map(EntityNote::getText).collect(Collectors.toList()));

        // Notes can be deleted by generated id or by key and type. Only the "other flow" note is
        // left, so the count is before + 1.
        notes.delete(first.getId());
        assertNull(notes.get(key, dataflow));
        notes.delete(key, stage);
        assertNull(notes.get(key, stage));
        assertEquals(before + 1, notes.getCount());

        // clean empties the whole store, including notes that existed before this test.
        notes.clean();
        assertEquals(0, notes.getCount());
    }
}
