// Stand-in for the host's stored override of one SID on one entity: grant and deny masks.
package com.pb.spectrum.platform.common.security.persistence.api.acl;

import java.io.Serializable;

public class AceOverride implements Serializable {
    private String id;
    private String typeName;
    private int grantPermission;
    private int denyPermission;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getGrantPermission() {
        return grantPermission;
    }

    public void setGrantPermission(int grantPermission) {
        this.grantPermission = grantPermission;
    }

    public int getDenyPermission() {
        return denyPermission;
    }

    public void setDenyPermission(int denyPermission) {
        this.denyPermission = denyPermission;
    }
}
