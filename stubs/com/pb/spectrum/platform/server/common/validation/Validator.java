// Stand-in for the host's validator: runs its element rules on each element of the object's collection
// property named by elementProperty (a flow's stages or activities), then its rules on the object, and
// merges the results. A rule may stop everything by throwing ValidationRuntimeException; the results
// found so far go with it. Elements come first, so a rule that stops on an unknown stage stops before
// the object's rules meet that stage.
package com.pb.spectrum.platform.server.common.validation;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.BeanWrapperImpl;

public class Validator {
    private List<ValidationRule<Object>> rules = List.of();
    private List<ValidationRule<Object>> elementRules = List.of();
    private String elementProperty;

    public void setRules(List<ValidationRule<Object>> rules) {
        this.rules = rules;
    }

    public void setElementRules(List<ValidationRule<Object>> elementRules) {
        this.elementRules = elementRules;
    }

    public void setElementProperty(String elementProperty) {
        this.elementProperty = elementProperty;
    }

    public ValidationResults validate(Object object) {
        ValidationResults results = new ValidationResults();
        try {
            Collection<?> elements = elementProperty == null ? null : (Collection<?>) new BeanWrapperImpl(object).getPropertyValue(elementProperty);
            if (elements != null) {
                for (Object element : elements) {
                    elementRules.forEach(rule -> results.mergeResults(rule.validate(element)));
                }
            }
            rules.forEach(rule -> results.mergeResults(rule.validate(object)));
        } catch (ValidationRuntimeException e) {
            results.mergeResults(e.getResults());
            throw new ValidationRuntimeException(results);
        }
        return results;
    }
}
