/*
 * Checks that each field transformer named "converter" on the dataflow's channels names a from/to
 * type pair that the converter factory can handle. For every channel and each of its transformers,
 * the settings are unmarshalled, both type names are turned into classes through the TypeMap, and
 * canConvert decides the result. Failures in that chain are caught per transformer and recorded as
 * Exception errors, so one bad transformer does not stop the others from being checked.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.g1.dcg.stage.type.TypeMap;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerException;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.convert.ConverterFieldTransformerSettings;
import com.pb.spectrum.platform.server.runtime.api.dataflow.FieldTransformerSettingsUnmarshaller;

public class TypeConversionValidationRule implements ValidationRule {
    private static final String CONVERTER = "converter";

    /**
     * One unmarshaller per rule instance, reused for every transformer and every validate call.
     */
    private FieldTransformerSettingsUnmarshaller<ConverterFieldTransformerSettings> unmarshaller = new FieldTransformerSettingsUnmarshaller<ConverterFieldTransformerSettings>();

    private TypeMap typeMap;
    private TypeConverterFactory typeConverterFactory;

    /**
     * Both collaborators are stored as given and used on every converter transformer, so neither
     * may be null when a dataflow has one.
     */
    public TypeConversionValidationRule(TypeMap typeMap, TypeConverterFactory typeConverterFactory) {
        this.typeMap = typeMap;
        this.typeConverterFactory = typeConverterFactory;
    }

    @Override
    public ValidationResults validate(Object obj) {
        assert (obj instanceof DataflowVersionDefinition);
        ValidationResults results = new ValidationResults();

        DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;

        for(DataflowChannelDefinition dataflowChannelDefinition : dataflow.getChannels()) {
            for(FieldTransformerDefinition transformerDefinition : dataflowChannelDefinition.getFieldTransformers()) {
                String name = transformerDefinition.getName();

                // The match is exact and case-sensitive, and getName must not return null here;
                // transformers with any other name are ignored.
                if (name.equals(CONVERTER)) {
                    try {
                        ConverterFieldTransformerSettings transformerSettings =
                                unmarshaller.unmarshall(transformerDefinition.getSettings(), ConverterFieldTransformerSettings.class);
                        // Type names are passed through unchanged, so the lookup depends on the
                        // TypeMap accepting the exact spelling stored in the settings.
                        String fromType = transformerSettings.getFromType();
                        Class<?> fromTypeClass = typeMap.getTypeClass(fromType);

                        String toType = transformerSettings.getToType();
                        Class<?> toTypeClass = typeMap.getTypeClass(toType);

                        boolean canConvert = typeConverterFactory.canConvert(fromTypeClass, toTypeClass);
                        if (!canConvert) {
                            // The item name is empty; the from and to names go into both the text
                            // and the message parameters, in that order.
                            results.addError(ValidationErrorType.Dataflow, "", "Unable to find converter to convert from type [" + fromType + "] to [" + toType + "]", "pb.validations.flowdesignervalidations.dataflow.typeconversionvalidationrule.invalidConverter",ValidationUtil.createMap(fromType, toType));
                        }
                    } catch (FieldTransformerException | TypeConverterException e) {
                        // The exception's class name becomes the item name and its message the
                        // text; no translatable key is attached.
                        results.addError(ValidationErrorType.Exception, e.getClass().getName(), e.getMessage());
                    }
                }

            }
        }

        return results;
    }
}
