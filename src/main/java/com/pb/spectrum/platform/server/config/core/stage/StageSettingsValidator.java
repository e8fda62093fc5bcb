/*
 * Checks a stage's saved settings string and collects every problem into a `ValidationResults`
 * instead of throwing. The public method reports three cases: an unknown stage, a stage that has a
 * settings class but no settings, or a delegation to the private overload. The overload loads the
 * settings class through the stage's named class loader, builds it with its no-argument
 * constructor and calls `initialize` on the string. It turns each returned error, and any
 * exception, into an error entry. The class loader manager must be injected before settings are
 * validated.
 */
package com.pb.spectrum.platform.server.config.core.stage;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.stage.Settings;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StageSettingsValidator
{
	private static final Log log = LogFactory.getLog(StageSettingsValidator.class);

	private ClassLoaderManager classLoaderManager;

	public void setClassLoaderManager(ClassLoaderManager manager)
	{
		this.classLoaderManager = manager;
	}
	
	public ValidationResults validateStageSettings(StageMetadata stageMetadata, String stageName, String stageLabel, String settingsString, String dataflowLabel)
	{
		ValidationResults results = new ValidationResults();

		// Null metadata means the stage name could not be resolved, so the message uses
		// `stageName` rather than the label.
		if (stageMetadata == null)
		{
			final String ERROR_TEMPLATE = "Stage %s not found";
			String msg = String.format(ERROR_TEMPLATE, stageName);
			results.addError(ValidationErrorType.Stage, stageLabel, dataflowLabel, msg, "pb.validations.flowdesignervalidations.stage.stagesettingsvalidator.stageNameNotFound", 
					ValidationUtil.createMap(stageName));
		}
		else
		{
			try
			{
				// has the stage been initialized?
				if( (settingsString == null) || (settingsString.length() == 0) )
				{
					// no configuration, so no error unless the stage has a settings class
					if(stageMetadata.getSettingsClassname() != null)
					{
						// so we have a settings class, yet we have empty settings??
						final String ERROR_TEMPLATE = "Stage %s has not been configured.";
						String msg = String.format(ERROR_TEMPLATE, stageLabel);
						results.addError(ValidationErrorType.Stage, stageLabel,dataflowLabel, msg, "pb.validations.flowdesignervalidations.stage.stagesettingsvalidator.stageLabelNotConfigured", 
								ValidationUtil.createMap(stageLabel));
					}
				}
				else
				{
					com.pb.spectrum.platform.server.common.validation.ValidationResults stageSettingsResults = validateStageSettings(stageMetadata, settingsString, stageLabel, dataflowLabel);
					results.mergeResults(stageSettingsResults);
				}
			}
			catch(Exception e)
			{
				// The message is the exception message with the label appended in braces, e.g.
				// "boom {Stage1}".
				results.addError(ValidationErrorType.Stage, stageLabel, e.getMessage() + " {" + stageLabel + "}", "pb.validations.flowdesignervalidations.genericException", 
						ValidationUtil.createMap(e.getMessage() + " {" + stageLabel + "}"));
			}
		}
		
		return results;
	}
	
	private com.pb.spectrum.platform.server.common.validation.ValidationResults validateStageSettings(StageMetadata stageMetadata, String settingsString, String stageLabel, String dataflowLabel)
	{
		com.pb.spectrum.platform.server.common.validation.ValidationResults stageSettingsResults = new com.pb.spectrum.platform.server.common.validation.ValidationResults();
		// The caller's context loader is saved so that the finally block can restore it even when
		// loading or initializing fails.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try
		{
			if(settingsString != null && !settingsString.trim().isEmpty())
			{
				// `ClassUtils.getClass` resolves names through the thread context class loader.
				// Installing the stage's car-named loader therefore lets it find a settings class
				// that the caller's loader cannot see.
				ClassLoader carClassLoader = classLoaderManager.getNamedClassLoader(stageMetadata.getCarName());
				Thread.currentThread().setContextClassLoader(carClassLoader);
				Settings settings = getSettings(stageMetadata.getSettingsClassname());
	
				// `initialize` may return null, which means there are no errors to copy. Otherwise
				// each error string becomes its own Stage error entry.
				com.g1.dcg.stage.ValidationResults svr = settings.initialize(settingsString);
				if (svr != null)
				{
					for (String err : svr.getErrors())
					{
						stageSettingsResults.addError(ValidationErrorType.Stage, stageLabel, dataflowLabel, err, "pb.validations.flowdesignervalidations.genericException", 
								ValidationUtil.createMap(err));
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception becomes a single error instead of propagating: a missing class, a
			// failed constructor, or a failure inside `initialize`.
			handleException(stageSettingsResults, e, stageLabel, dataflowLabel);
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(cl);
		}
		
		return stageSettingsResults;
	}

	private void handleException(com.pb.spectrum.platform.server.common.validation.ValidationResults results, Exception e, String stageLabel, String dataflowLabel)
	{
		// The stack trace goes only to the debug log. The recorded message is `e.toString()`, so
		// it includes the exception class name.
		if( log.isDebugEnabled() )
		{
			log.debug("Error creating settings", e);
		}

		String errorMessage = e.toString();
		results.addError(ValidationErrorType.Stage, stageLabel, dataflowLabel, errorMessage, "pb.validations.flowdesignervalidations.genericException", 
				ValidationUtil.createMap(errorMessage));
	}

	@SuppressWarnings("unchecked")
	private Settings getSettings(String settingsClassname) throws ReflectiveOperationException
	{
		// The cast is unchecked. A class that does not implement Settings fails with a
		// ClassCastException when the instance is returned, and the caller's catch records that as
		// an error.
		Class<? extends Settings> settingsClass = (Class<? extends Settings>)ClassUtils.getClass(settingsClassname);
		// The class must have an accessible no-argument constructor. Otherwise a
		// ReflectiveOperationException reaches the caller's catch.
		return ConstructorUtils.invokeConstructor(settingsClass);
	}
}
