// Stand-in for the host's reader of a field transformer's settings text (here JSON) into its settings bean.
package com.pb.spectrum.platform.server.runtime.api.dataflow;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerException;

public class FieldTransformerSettingsUnmarshaller<T> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public T unmarshall(String settings, Class<T> type) throws FieldTransformerException {
        try {
            return MAPPER.readValue(settings, type);
        } catch (Exception e) {
            throw new FieldTransformerException(e);
        }
    }
}
