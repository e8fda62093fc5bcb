/*
 * Finds directory items on a file server by picking a file browser manager for the node type from
 * a map. It then passes that manager the parsed URL, the directory, the file name pattern and the
 * restricted flag. The map starts empty and is replaced whole by the setter, so without injection
 * every lookup fails with FileBrowserException.
 */
package com.pb.spectrum.platform.server.config.core.filebrowser.impl;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserException;
import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserManager;
import com.pb.spectrum.platform.server.config.core.filebrowser.FileBrowserConfigurationManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBrowserConfigurationManagerImpl implements
		FileBrowserConfigurationManager {
	
	private Map<NodeType, FileBrowserManager> fileBrowserManagers=new HashMap<NodeType, FileBrowserManager>();
	
	/**
	 * @param fileBrowserManagers the fileBrowserManagers to set
	 */
	public void setFileBrowserManagers(
			Map<NodeType, FileBrowserManager> fileBrowserManagers) {
		this.fileBrowserManagers = fileBrowserManagers;
	}

	@Override
	public List<DirectoryItem> findDirectoryItems(NodeType nodeType,
			String urlString, String dirname, String filenamePattern, boolean restricted) throws FileBrowserException {
		
		try{
    		FileBrowserManager mgr = fileBrowserManagers.get(nodeType);
    		// The URL is parsed only after a manager is found, so an unknown node type is reported
    		// before a malformed URL would be noticed.
    		if(mgr!=null)
    			return mgr.findDirectoryItems(new URL(urlString), dirname, filenamePattern, restricted);
    		else 
    			throw new FileBrowserException("No file browser found for node type "+nodeType);
		} catch (MalformedURLException e) {
			// An unparseable URL is rethrown as FileBrowserException, so callers deal with a
			// single exception type.
			throw new FileBrowserException(e);
		}
	}

}
