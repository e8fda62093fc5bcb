/*
 * Builds a stage's Settings object by reflection from the settings class named in its
 * StageMetadata, and can initialize it from a stored settings string. loadSettings rejects a
 * missing string when a settings class exists. getStageSettings switches the thread's context
 * class loader to the stage's named loader so the class lookup in getSettings resolves there.
 * Every failure ends as a StageException whose message ends with the label in braces.
 */
package com.pb.spectrum.platform.server.config.core.stage.loader;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageException;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StageSettingsLoader {
	private static final Log log = LogFactory.getLog(StageSettingsLoader.class);
	
	private ClassLoaderManager classLoaderManager;
	

	public void setClassLoaderManager(ClassLoaderManager classLoaderManager) {
		this.classLoaderManager = classLoaderManager;
	}

	public Settings loadSettings(StageMetadata stageMetadata, String stageName, String label, String settingsString, boolean init) throws StageException {
		if (stageMetadata == null) {
			return null;
		}
		try {
			// A null or empty string is rejected only when a settings class is named; a
			// whitespace-only string passes here, and getStageSettings then returns null.
			if ((settingsString == null || settingsString.length() == 0) && stageMetadata.getSettingsClassname() != null) {
				throw new StageException("Stage " + label + " has not been configured.");
			}
			return getStageSettings(stageMetadata, settingsString, init);
		} catch (Exception e) {
			// This also catches the StageException thrown just above, so its message gains the
			// suffix too, e.g. label A gives "Stage A has not been configured. {A}".
			throw new StageException(e.getMessage() + " {" + label + "}");
		}
	}
	
	private Settings getStageSettings(StageMetadata stageMetadata, String settingsString, boolean init) throws StageException {

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			if (settingsString != null && settingsString.trim().length() > 0) {
				ClassLoader carClassLoader = classLoaderManager.getNamedClassLoader(stageMetadata.getCarName());
				Thread.currentThread().setContextClassLoader(carClassLoader);
	
				Settings settings = getSettings(stageMetadata.getSettingsClassname());
				// With init false the new instance is returned without the settings string
				// applied.
				if(init)
					settings.initialize(settingsString);
				return settings;
			} 
			
			return null;
			
		} catch (Exception e) {
			throw new StageException(e.getMessage() , e);
		} finally {
			// Restored in finally so the calling thread gets its own loader back even when lookup
			// or initialization fails.
			Thread.currentThread().setContextClassLoader(cl);
		}
	}
	
	private Settings getSettings(String settingsClassname) throws ReflectiveOperationException {
		// attempt to find settings class in classpath
		Class<?> settingsClass = ClassUtils.getClass(settingsClassname);
		return (Settings)ConstructorUtils.invokeConstructor(settingsClass);
	}
}
