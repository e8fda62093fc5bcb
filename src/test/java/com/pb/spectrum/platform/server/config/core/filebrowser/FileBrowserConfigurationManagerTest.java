/*
 * Tests directory listing on the local machine through the file browser manager, using a JUnit
 * temporary directory. It checks that the name pattern filters files but still lists
 * subdirectories, and how an unsupported node type and an unparsable server URL are reported.
 */
package com.pb.spectrum.platform.server.config.core.filebrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserException;
import com.pb.spectrum.platform.server.config.core.ServerContext;

import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileBrowserConfigurationManagerTest {
    private final FileBrowserConfigurationManager browser = ServerContext.bean("fileBrowserConfigurationManager", FileBrowserConfigurationManager.class);

    @Test
    void listsADirectoryOfThisMachineByPattern(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.txt"), "a");
        Files.writeString(dir.resolve("b.csv"), "b");
        Files.createDirectory(dir.resolve("sub"));

        Set<String> names = browser.findDirectoryItems(NodeType.Configuration, "file:///", dir.toString(), "*.txt", false)
                .stream().map(DirectoryItem::getName).collect(Collectors.toSet());
        assertEquals(Set.of("a.txt", "sub"), names);
    }

    @Test
    void unknownNodeTypeAndBadUrlAreRefused(@TempDir Path dir) {
        // The Transaction node type has no browser and is refused at once. Runtime does have one,
        // so the second call gets as far as parsing "::bad", and the MalformedURLException comes
        // back as the cause of a FileBrowserException.
        FileBrowserException e = assertThrows(FileBrowserException.class,
                () -> browser.findDirectoryItems(NodeType.Transaction, "file:///", dir.toString(), "*", false));
        assertEquals("No file browser found for node type Transaction", e.getMessage());
        e = assertThrows(FileBrowserException.class,
                () -> browser.findDirectoryItems(NodeType.Runtime, "::bad", dir.toString(), "*", false));
        assertInstanceOf(MalformedURLException.class, e.getCause());
    }
}
