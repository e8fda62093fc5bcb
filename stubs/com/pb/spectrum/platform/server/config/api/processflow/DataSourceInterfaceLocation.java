// Stand-in for the host's kinds of data location of an activity.
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

public interface DataSourceInterfaceLocation extends Serializable {
}
