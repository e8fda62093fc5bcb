// Stand-in for the host's dataflow summary: name (its id), type, exposure and who has it checked out.
package com.pb.spectrum.platform.server.config.api.dataflow;

import com.pb.spectrum.platform.server.config.api.flow.FlowDescriptor;

public class DataflowDescriptor extends FlowDescriptor {
    private final DataflowType type;
    private String checkedOutUser;

    public DataflowDescriptor(String id, DataflowVersionDefinition dataflow, boolean exposed) {
        super(id);
        this.type = dataflow.getType();
        setExposed(exposed);
    }

    public DataflowType getType() {
        return type;
    }

    public String getCheckedOutUser() {
        return checkedOutUser;
    }

    public void setCheckedOutUser(String checkedOutUser) {
        this.checkedOutUser = checkedOutUser;
    }
}
