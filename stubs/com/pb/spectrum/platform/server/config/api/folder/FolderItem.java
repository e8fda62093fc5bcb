// Stand-in for the host's folder entry for a flow: the flow's name is its label, with the flow's type.
package com.pb.spectrum.platform.server.config.api.folder;

public class FolderItem extends Folder {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
