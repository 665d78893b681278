// Stand-in for the monitoring agent's API: a tracer that marks its probed method as a component
// of the application, named by the tracer's formatted name.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

public class BlamePointTracer extends ASingleInstanceTracerFactoryHC {

	public BlamePointTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification, Object tracerConfigurationDirectiveReference) {
		super(agent, parameters, probeIdentification, tracerConfigurationDirectiveReference);
	}

	public String getComponentName(InvocationData data) {
		return formatParameterizedName(data);
	}

	/**
	 * Empty in this stub, so the call records no metrics, unlike the agent's own blame point
	 * tracer, which reports the probed call's response metrics.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
	}
}
