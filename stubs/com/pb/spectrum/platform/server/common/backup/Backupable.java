// Stand-in for the host's backup contract: something that can back itself up into a zip file.
package com.pb.spectrum.platform.server.common.backup;

import java.io.File;

public interface Backupable {
    void backup() throws Exception;

    File getZipFile() throws Exception;
}
