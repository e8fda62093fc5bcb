package com.pb.spectrum.platform.server.config.core.filebrowser;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserException;

import java.util.List;

/**
 * Looks up directory listings through a file browser chosen by node type.
 */
public interface FileBrowserConfigurationManager {

    /**
     * Find the directory items in directory <code>dirname</code> in file server <code>urlString</code> of the given 
     * <code>nodeType</code> with file name matching the filenamePattern.
     * <p>
     * If no file browser is found for the node type a {@link FileBrowserException} is thrown.
     */
	List<DirectoryItem> findDirectoryItems(NodeType nodeType, String urlString, String dirname, String filenamePattern, boolean restricted) throws FileBrowserException;
	
}
