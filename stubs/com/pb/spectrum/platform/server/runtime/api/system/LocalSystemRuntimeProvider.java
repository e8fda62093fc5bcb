// Stand-in for the host runtime's file-system access settings: keeps what it was last handed.
package com.pb.spectrum.platform.server.runtime.api.system;

import com.pb.spectrum.platform.server.config.api.system.RootDirectory;

import java.util.List;

public class LocalSystemRuntimeProvider {
    private volatile List<RootDirectory> mountedDirectories = List.of();
    private volatile boolean mountsEnabled;

    public void setMountedDirectories(List<RootDirectory> mountedDirectories) {
        this.mountedDirectories = List.copyOf(mountedDirectories);
    }

    public List<RootDirectory> getMountedDirectories() {
        return mountedDirectories;
    }

    public void setMountsEnabled(boolean mountsEnabled) {
        this.mountsEnabled = mountsEnabled;
    }

    public boolean isMountsEnabled() {
        return mountsEnabled;
    }
}
