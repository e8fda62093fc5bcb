/*
 * Turns a stage's metadata interface into a ServiceViewRegistration that places each option by
 * category, group, section and column, and records the schema of the first input port and the
 * first output port. Each option becomes an OptionView holding its legal values, any product
 * resource names looked up through the injected resource manager, and a widget type chosen by
 * determineType. The resource manager has to be set before build meets an option that names a
 * product.
 */
package com.pb.spectrum.platform.server.config.core.webview.impl;

import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceDescriptor;
import com.pb.spectrum.platform.server.config.api.webview.OptionView;
import com.pb.spectrum.platform.server.config.api.webview.ServiceViewRegistration;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds a ServiceViewRegistration.
 */
public class ServiceViewRegistrationBuilder {

	private static final String OPTION_TYPE_TEXT = "text";
	private static final String OPTION_TYPE_CHECKBOX = "checkbox";
	private static final String OPTION_TYPE_RADIO = "radio";
	private static final String OPTION_TYPE_LIST = "list";
	private static final String OPTION_TYPE_DROPDOWN = "dropdown";
	private static final String OPTION_TYPE_MULTISELECT = "multiselect";
	private static final String OPTION_TYPE_INTEGER = "integer";
	private static final String OPTION_TYPE_DECIMAL = "decimal";
	private static final String OPTION_TYPE_DATABASERESOURCE = "databaseresource";
	private ProductResourceConfigurationManager productResourceConfigurationManager;

	public void setProductResourceConfigurationManager(final ProductResourceConfigurationManager productResourceConfigurationManager) {
		this.productResourceConfigurationManager = productResourceConfigurationManager;
	}

	/**
	 * Builds a ServiceViewRegistration.
	 * 
	 * @param serviceName
	 *            the service name
	 * @param stageInterface
	 *            the stage interface
	 * @return a ServiceViewRegistration
	 */
	public ServiceViewRegistration build(final String serviceName, final StageInterface stageInterface) {
		ServiceViewRegistration serviceView = new ServiceViewRegistration(serviceName);
		for (Option option : stageInterface.getOptions()) {
			// Each option is turned into its view before being placed, so its legal values and
			// widget type are already settled.
			OptionView optionView = createOptionView(option);

			// Set the layout placement
			serviceView.getCategory(option.getCategoryId()).getGroup(option.getGroupId()).getSection(option.getSectionId())
					.getColumn(option.getColumn()).addOption(optionView);
		}

		// set the Input/Output schemas
		if (stageInterface.getInputPorts() != null && stageInterface.getInputPorts().size() > 0) {
			// Only the first port's schema is kept. A null or empty port list leaves that schema
			// unset.
			serviceView.setInputSchema(stageInterface.getInputPorts().get(0).getSchema());
		}

		if (stageInterface.getOutputPorts() != null && stageInterface.getOutputPorts().size() > 0) {
			serviceView.setOutputSchema(stageInterface.getOutputPorts().get(0).getSchema());
		}

		return serviceView;
	}

	private OptionView createOptionView(final Option option) {
		// The option's declared legal values come first in the list, each re-created as a
		// LegalValueView.
		List<LegalValue> legalValues = new ArrayList<>();
		for (LegalValue legalValue : option.getLegalValues()) {
			legalValues.add(new LegalValueView(legalValue));
		}
		if (option.getProduct() != null) {
			Collection<ProductResourceDescriptor> descriptors;
			try {
				// When the option names a product, the resource descriptors for that product and
				// module are added after the declared values.
				descriptors = productResourceConfigurationManager.listProductResourceDescriptors(option.getProduct(), option.getModule());
			} catch (ProductResourceConfigurationException e) {
				// A lookup failure is treated as no resources, so the option still builds with
				// only its declared legal values.
				descriptors = Collections.emptySet();
			}

			// Resources are sorted by name, and each name serves as value, label and label id.
			legalValues.addAll(descriptors.stream()
					.sorted(Comparator.comparing(ProductResourceDescriptor::getName))
					.map(resource -> new LegalValueView(
							resource.getName(),
							resource.getName(),
							resource.getName())
					).collect(Collectors.toList()));
		}

		// The type is judged from the option's own legal values, not from the merged list, so the
		// appended resource names never change it.
		String type = determineType(option);

		return new OptionView(option, legalValues, type);
	}

	/**
	 * Rules are checked in order: no type gives text, databaseresource gives list, then the legal
	 * values decide. Only when there are no legal values do the default, min and max values, in
	 * that order, choose between decimal and integer, and if none of them is a number the result
	 * is text.
	 */
	private String determineType(Option option) {
		// Check for no type, which means it is a text option
		if (option.getType() == null) {
			return OPTION_TYPE_TEXT;
		}

		// Check for the databaseresource type
		if (option.getType().equals(OPTION_TYPE_DATABASERESOURCE)) {
			return OPTION_TYPE_LIST;
		}

		if (option.getLegalValues() != null && option.getLegalValues().size() > 0) {
			List<LegalValue> legalValues = option.getLegalValues();

			// Multiselect options take precedence over the legal value count
  		if(option.isMultiselect()) {
  			return OPTION_TYPE_MULTISELECT;
  		}

			// Seven or more values give dropdown, one gives text, two give checkbox or radio, and
			// three to six give radio.
			if (legalValues.size() >= 7) {
				return OPTION_TYPE_DROPDOWN;
			} else if (legalValues.size() == 1) {
				return OPTION_TYPE_TEXT;
			} else if (legalValues.size() == 2) {
				// The match ignores case: values y and N give a checkbox, while Yes and No give
				// radio.
				Set<String> values = option.getLegalValues().stream()
						.map(legalValue -> legalValue.getValue().toUpperCase())
						.collect(Collectors.toSet());
				if (values.contains("Y") && values.contains("N")) {
					return OPTION_TYPE_CHECKBOX;
				} else {
					return OPTION_TYPE_RADIO;
				}
			} else {
				return OPTION_TYPE_RADIO;
			}
		} else if (isNumber(option.getDefaultValue())) {
			// A parsable value with a dot is decimal: a default of 2.5 gives decimal and 10 gives
			// integer. A value such as 1e3 parses but has no dot, so it counts as integer.
			return option.getDefaultValue().contains(".") ? OPTION_TYPE_DECIMAL : OPTION_TYPE_INTEGER;
		} else if (isNumber(option.getMinValue())) {
			return option.getMinValue().contains(".") ? OPTION_TYPE_DECIMAL : OPTION_TYPE_INTEGER;
		} else if (isNumber(option.getMaxValue())) {
			return option.getMaxValue().contains(".") ? OPTION_TYPE_DECIMAL : OPTION_TYPE_INTEGER;
		} else {
			return OPTION_TYPE_TEXT;
		}
	}

	/**
	 * Returns true for any string that Integer or Double can parse, so the integer attempt only
	 * decides which parse succeeds first.
	 */
	private boolean isNumber(String value) {
		if (value == null) {
			return false;
		}

		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException nfe) {
			try {
				Double.parseDouble(value);
				return true;
			} catch (NumberFormatException ex) {
				return false;
			}
		}
	}

	/**
	 * Provides a legal value view.
	 */
	public static class LegalValueView extends LegalValue {

		/**
		 * Both constructors are package-private, so only this package creates these views.
		 */
		LegalValueView(LegalValue legalValue) {
			super(legalValue);
		}

		LegalValueView(String value, String label, String labelId) {
			super(value, label, labelId);
		}

	}

}
