// Stand-in for the monitoring agent: a plain agent built from the agent properties. Creating one
// makes it the agent that AgentShim hands out.
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.ComponentTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.StandardErrorFeedbackChannel;
import com.wily.util.properties.IndexedProperties;

import java.util.Locale;
import java.util.Properties;

public class Agent implements IAgent {

	private final IndexedProperties properties;
	private final IModuleFeedbackChannel feedback = new StandardErrorFeedbackChannel();
	private final ComponentTracer componentTracer = new ComponentTracer();
	private final DataAccumulatorFactory dataAccumulatorFactory = new DataAccumulatorFactory();

	public Agent(Properties agentProperties) {
		properties = new IndexedProperties(agentProperties);
		AgentShim.agent = this;
	}

	public IndexedProperties IAgent_getIndexedProperties() {
		return properties;
	}

	public IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return feedback;
	}

	public Locale IAgent_getStringLocalizer() {
		return Locale.getDefault();
	}

	public ComponentTracer IAgent_getComponentTracer() {
		return componentTracer;
	}

	public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
		return dataAccumulatorFactory;
	}
}
