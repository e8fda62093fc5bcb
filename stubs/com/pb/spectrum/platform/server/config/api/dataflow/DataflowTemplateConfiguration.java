// Stand-in for the host's deployed dataflow template, as a module archive declares it.
package com.pb.spectrum.platform.server.config.api.dataflow;

public class DataflowTemplateConfiguration {
    private final DataflowTemplateSpecification specification;

    public DataflowTemplateConfiguration(DataflowTemplateSpecification specification) {
        this.specification = specification;
    }

    public DataflowTemplateSpecification getDataflowTemplateSpecification() {
        return specification;
    }
}
