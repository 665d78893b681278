// Stand-in for the monitoring agent's API: the base of a tracer that the agent creates once for a
// probed method and calls around every call of it. The metric name comes from the "name"
// parameter, a template whose placeholders the class named by the "nameformatter" parameter fills.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactoryHC {

	public static final String NAME_PARAMETER = "name";
	public static final String NAME_FORMATTER_PARAMETER = "nameformatter";

	private final IAgent agent;
	private final AttributeListing parameters;
	private final INameFormatter nameFormatter;

	public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification, Object tracerConfigurationDirectiveReference) {
		this.agent = agent;
		this.parameters = parameters;
		this.nameFormatter = createNameFormatter(getParameter(NAME_FORMATTER_PARAMETER));
	}

	private INameFormatter createNameFormatter(String className) {
		if (className == null) {
			return null;
		}
		try {
			return (INameFormatter) Class.forName(className).getConstructor(IAgent.class).newInstance(agent);
		} catch (Exception e) {
			agent.IAgent_getModuleFeedback().error("Cannot create name formatter " + className + ": " + e);
			return null;
		}
	}

	public String getParameter(String key) {
		return parameters.getProperty(key);
	}

	public IAgent getAgent() {
		return agent;
	}

	public DataAccumulatorFactory getDataAccumulatorFactory() {
		return agent.IAgent_getDataAccumulatorFactory();
	}

	/**
	 * The name template with its placeholders filled for this call.
	 */
	public String formatParameterizedName(InvocationData data) {
		String template = getParameter(NAME_PARAMETER);
		return nameFormatter == null ? template : nameFormatter.INameFormatter_format(template, data);
	}

	/**
	 * The resource part of the formatted name: all before the metric's ':'.
	 */
	public String formatParameterizedResource(InvocationData data) {
		String name = formatParameterizedName(data);
		int metricSeparator = name == null ? -1 : name.lastIndexOf(':');
		return metricSeparator < 0 ? name : name.substring(0, metricSeparator);
	}

	protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel defaultLevel) {
		return defaultLevel;
	}

	public abstract void ITracer_startTrace(int tracerIndex, InvocationData data);

	public abstract void ITracer_finishTrace(int tracerIndex, InvocationData data);

	public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

	public abstract boolean ITracerFactory_isShutoff();

	public abstract void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement);

	public abstract void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement);

	protected abstract void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement);
}
