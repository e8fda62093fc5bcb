package com.pb.spectrum.platform.server.config.core.job;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.job.JobConfigurationProvider;
import com.pb.spectrum.platform.server.config.core.job.impl.InvalidMaximumMalformedRecordsException;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;

import java.util.List;

public interface JobConfigurationManager extends JobConfigurationProvider {

    /**
     * ACL type name that the implementation registers at start and checks in its permission
     * expressions; both must stay in step with this value.
     */
    public static final String JOB_CONFIG_ACL_TYPE = "Platform.System Job Configuration";

    /**
     * Updates the maximum number of malformed records allowed to exist within a job.
     * @param allowed - the maximum malformed records allowed
     * @throws InvalidMaximumMalformedRecordsException on invalid maximum malformed records set attempt
     */
    void setMaximumMalformedRecords(long allowed) throws InvalidMaximumMalformedRecordsException;

    /**
     * Lists the IDs of the exposed jobs.
     */
    List<String> listExposedJobs() throws DataflowConfigurationException, ExposureConfigurationException;

    /**
     * Returns the job streams that can be used as input file
     * @param jobName
     * @return the stream locations of the job's stages
     */
    List<StageStreamLocation> getJobStreams(String jobName);
}
