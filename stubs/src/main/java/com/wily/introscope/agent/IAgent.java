// Stand-in for the monitoring agent's API: the agent handed to services, tracers and name formatters.
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.ComponentTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.IndexedProperties;

import java.util.Locale;

public interface IAgent {

	IndexedProperties IAgent_getIndexedProperties();

	IModuleFeedbackChannel IAgent_getModuleFeedback();

	Locale IAgent_getStringLocalizer();

	ComponentTracer IAgent_getComponentTracer();

	DataAccumulatorFactory IAgent_getDataAccumulatorFactory();
}
