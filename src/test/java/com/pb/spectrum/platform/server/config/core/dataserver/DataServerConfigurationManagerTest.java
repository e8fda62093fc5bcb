/*
 * Checks how separators are added, read, listed and deleted by type through the configuration
 * manager. The persistence manager is used directly to plant a read-only record that the manager
 * must not delete. Type names are accepted in any case (FIELD is added, field is read), while
 * separator names are case sensitive.
 */
package com.pb.spectrum.platform.server.config.core.dataserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.persistence.api.dataserver.DataServerPersistenceManager;
import com.pb.spectrum.productsdk.api.separator.Separator;

import org.junit.jupiter.api.Test;

class DataServerConfigurationManagerTest {
    private final DataServerConfigurationManager separators = ServerContext.bean("dataServerConfigurationManager", DataServerConfigurationManager.class);
    private final DataServerPersistenceManager store = ServerContext.bean("dataServerPersistenceManager", DataServerPersistenceManager.class);

    /**
     * Builds a separator with no type set; the manager assigns the type from the type name passed
     * alongside.
     */
    private static Separator separator(String name, String value, boolean readOnly) {
        Separator separator = new Separator();
        separator.setName(name);
        separator.setValue(value);
        separator.setReadOnly(readOnly);
        return separator;
    }

    /**
     * Linear search by exact name; returns true on the first match and false for an empty list.
     */
    private static boolean listed(Iterable<Separator> list, String name) {
        for (Separator s : list) {
            if (s.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void separatorsAreAddedListedAndDeletedPerType() throws Exception {
        // Added with readOnly true yet read back as false, so adding does not keep the caller's
        // read-only flag; the type name FIELD resolves to type 1.
        separators.addSeparator("FIELD", separator("Pipe", "7C", true));
        Separator pipe = separators.getSeparator("field", "Pipe");
        assertEquals(1, pipe.getType());
        assertEquals("7C", pipe.getValue());
        assertFalse(pipe.isReadOnly());
        assertTrue(listed(separators.getSeparatorList("field"), "Pipe"));
        // A field separator does not appear among record separators, so each list is filtered by
        // type.
        assertFalse(listed(separators.getRecordSeparators(), "Pipe"));

        separators.saveRecordSeparator(separator("CRLF", "0D0A", false));
        separators.saveTextQualifier(separator("Quote", "22", false));
        assertTrue(listed(separators.getSeparatorList("record"), "CRLF"));
        assertTrue(listed(separators.getTextQualifiers(), "Quote"));
        // A freshly built separator with the same name and value is enough to delete the stored
        // one.
        separators.deleteTextQualifier(separator("Quote", "22", false));
        assertFalse(listed(separators.getTextQualifiers(), "Quote"));

        separators.deleteSeparator("field", "Pipe");
        // The exception type is not pinned down; only the message is checked.
        Exception e = assertThrows(Exception.class, () -> separators.getSeparator("field", "Pipe"));
        assertEquals("Separator does not exist. Names are case sensitive.", e.getMessage());
    }

    @Test
    void checkedMistakes() throws Exception {
        separators.addSeparator("text", separator("Apostrophe", "27", false));
        // Each call checks one rule: a duplicate name within a type, an unknown type name, an
        // empty name, and an empty hex value.
        assertEquals("Separator already exist",
                assertThrows(Exception.class, () -> separators.addSeparator("text", separator("Apostrophe", "27", false))).getMessage());
        assertEquals("Invalid separator field type",
                assertThrows(Exception.class, () -> separators.addSeparator("column", separator("X", "58", false))).getMessage());
        assertEquals("Separator missing key name",
                assertThrows(Exception.class, () -> separators.addSeparator("field", separator("", "58", false))).getMessage());
        assertEquals("Separator missing hex value",
                assertThrows(Exception.class, () -> separators.addSeparator("field", separator("X", "", false))).getMessage());

        // Saved straight to the store with type 1 (field) and readOnly true, because adding
        // through the manager would clear the flag.
        Separator tab = separator("Tab", "09", true);
        tab.setType(1);
        store.save(tab);
        assertEquals("Separator is set to readOnly",
                assertThrows(Exception.class, () -> separators.deleteSeparator("field", "Tab")).getMessage());
        // deleteFieldSeparator does not throw on a read-only entry, but the entry stays listed.
        separators.deleteFieldSeparator(tab);
        assertTrue(listed(separators.getFieldSeparators(), "Tab"));
    }
}
