// Stand-in for the host's folder store: folders in memory by id with each one's parent; reads
// hand out copies with their sub-folders and items filled in.
package com.pb.spectrum.platform.server.config.persistence.api.folder;

import com.pb.spectrum.platform.server.config.api.folder.Folder;
import com.pb.spectrum.platform.server.config.api.folder.FolderItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

public class FolderPersistenceManager {
    private final Map<String, Folder> folders = new LinkedHashMap<>();
    private final Map<String, String> parents = new LinkedHashMap<>();

    /** Stores the folder under the parent, or as a root when parentId is null. */
    public synchronized void persist(String parentId, Folder folder) {
        if (parentId != null) {
            existing(parentId);
        }
        Folder stored = SerializationUtils.clone(folder);
        stored.setChildren(new ArrayList<>());
        folders.put(stored.getID(), stored);
        parents.put(stored.getID(), parentId);
    }

    public synchronized Folder renameFolder(String id, String name) {
        existing(id).setLabel(name);
        return tree(id);
    }

    public synchronized Folder moveFolder(String id, String parentId) {
        existing(id);
        for (String p = parentId; p != null; p = parents.get(p)) {
            if (existing(p).getID().equals(id)) {
                throw new IllegalArgumentException("Folder " + id + " cannot be moved under itself");
            }
        }
        parents.put(id, parentId);
        return tree(id);
    }

    /** Removes the folder with everything under it; null when there is no such folder. */
    public synchronized Folder remove(String id) {
        if (!folders.containsKey(id)) {
            return null;
        }
        Folder removed = tree(id);
        for (String child : childIds(id)) {
            remove(child);
        }
        folders.remove(id);
        parents.remove(id);
        return removed;
    }

    public synchronized List<Folder> listRootFolders() {
        return childIds(null).stream().map(this::tree).collect(Collectors.toList());
    }

    /** The folder reached from a root by the labels, or null. */
    public synchronized Folder findFolderByPath(List<String> labels) {
        String id = null;
        for (String label : labels) {
            id = childIds(id).stream().filter(child -> label.equals(folders.get(child).getLabel())).findFirst().orElse(null);
            if (id == null) {
                return null;
            }
        }
        return id == null ? null : tree(id);
    }

    /** The folder that holds the item of the flow with this name and type, or null. */
    public synchronized Folder findFlowFolderByName(String name, String type) {
        return folders.values().stream()
                .filter(f -> f instanceof FolderItem && name.equals(f.getLabel()) && Objects.equals(type, ((FolderItem) f).getType()))
                .map(item -> parents.get(item.getID()))
                .filter(Objects::nonNull)
                .findFirst().map(this::tree).orElse(null);
    }

    private Folder existing(String id) {
        Folder folder = folders.get(id);
        if (folder == null) {
            throw new IllegalArgumentException("Folder " + id + " not found");
        }
        return folder;
    }

    private List<String> childIds(String parentId) {
        return parents.entrySet().stream().filter(e -> Objects.equals(parentId, e.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    private Folder tree(String id) {
        Folder copy = SerializationUtils.clone(folders.get(id));
        copy.setChildren(childIds(id).stream().map(this::tree).collect(Collectors.toList()));
        return copy;
    }
}
