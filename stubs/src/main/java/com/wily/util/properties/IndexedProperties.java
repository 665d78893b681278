// Stand-in for the monitoring agent's API: the agent properties.
package com.wily.util.properties;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Locale;
import java.util.Properties;

public class IndexedProperties {

	private final Properties properties;

	public IndexedProperties(Properties properties) {
		this.properties = properties;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * The property as a boolean; the default when it is not set, or, with a warning, when it is
	 * neither true nor false.
	 */
	public boolean safeGetBooleanProperty(String key, boolean defaultValue, IModuleFeedbackChannel feedback,
			Locale localizer) {
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(value);
		}
		feedback.warn("Property " + key + " is not a boolean: " + value + "; using " + defaultValue);
		return defaultValue;
	}
}
