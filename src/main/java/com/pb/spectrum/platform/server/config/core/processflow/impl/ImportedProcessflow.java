/*
 * Pairs a process flow version definition with an exposed flag, as a JAXB-mappable bean whose XML
 * type is named ImportedProcessFlowDefinition.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Class that wraps the ProcessFlowVersionDefinition,
 * giving some additional information.
 */

@XmlRootElement
@XmlType(name = "ImportedProcessFlowDefinition")
public class ImportedProcessflow {

    private boolean               exposed;

    private ProcessFlowVersionDefinition processFlow;

    /**
     * The no-argument constructor, which JAXB needs in order to create instances, delegates to the
     * two-argument one with an unexposed flag and no definition.
     */
    public ImportedProcessflow()
    {
        this(false, null);
    }

    public ImportedProcessflow(boolean exposed, ProcessFlowVersionDefinition pfDef)
    {
        setExposed(exposed);
        setProcessFlow(pfDef);
    }

    public String getName()
    {
        // The name comes from the wrapped definition, so it is null until a definition is set
        // instead of throwing.
        return  processFlow !=null ? processFlow.getName() : null;
    }
    
    /**
     * @return exposed
     */
    public boolean isExposed()
    {
        return exposed;
    }

    /**
     * @param exposed
     *            The exposed to set.
     */
    public void setExposed(boolean exposed)
    {
        this.exposed = exposed;
    }

    /**
     * @return processFlow
     */
    public ProcessFlowVersionDefinition getProcessFlow()
    {
        return processFlow;
    }

    /**
     * @param processFlow
     *            The processflow to set.
     */
    public void setProcessFlow(ProcessFlowVersionDefinition processFlow)
    {
        this.processFlow = processFlow;
    }

    @Override
    public String toString()
    {
        // The definition appears through its own toString, or as null when none is set.
        return "ImportedProcessflow{" + "exposed=" + exposed + ", processFlow=" + processFlow + '}';
    }

}
