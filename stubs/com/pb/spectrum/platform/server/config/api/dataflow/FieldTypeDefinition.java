// Stand-in for the host's base of a field's type.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public abstract class FieldTypeDefinition implements Serializable {
}
