/*
 * Records a SOAP fault each time the probed method starts, without inspecting any exception or
 * return value. ITracer_startTrace builds an error message from the formatted resource and flags
 * an error snapshot unless the summary parameter is true. It then notes a boundary error and
 * increments an interval counter named after the probe.
 */
package com.ca.apm.extensions.springws;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.errors.Log;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

public class SpringWsFaultTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * Nothing is done at the end, because the fault is already counted when the call starts.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
	}

	public void ITracer_startTrace(int m_dataValueIndex, InvocationData invocationData) {
		
		// In summary mode the snapshot is skipped and every invocation is counted. Otherwise the
		// count depends on flagErrorInManagedApplication returning true.
		if(!summary) {
			// send the error snapshot
			if (Log.out.isDebugEnabled()) {
				ProbeIdentification probe = invocationData.getProbeInformation().getProbeIdentification();
				Log.out.debug("SpringWsFaultTracer: " + probe.getRuntimeFullClassName() + "." + probe.getProbeMethodName() + " was invoked");
			}
	
			// No fault text is appended here, because none is read from the invocation.
			String errorMessage = "SOAP Fault: On " + formatParameterizedResource(invocationData);
			
			if (!ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
				return;
			}
		}
		
		// increment the error metric
		String name = formatParameterizedName(invocationData);
		// The boundary error is noted before the per-probe counter gets one more incident.
		getAgent().IAgent_getComponentTracer().noteBoundaryError();
		getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	private boolean summary;
	
	public SpringWsFaultTracer(IAgent toBind,
			AttributeListing parameters, ProbeIdentification probeIdentification,
			Object tracerConfigurationDirectiveReference) {
		super(toBind, parameters, probeIdentification,
				tracerConfigurationDirectiveReference);
		summary = false;
		
		
		// Only "true", in any letter case, enables summary mode; a missing parameter keeps it off.
		if(getParameter("summary") != null && getParameter("summary").equalsIgnoreCase("true")) {			
			summary = true;
		}
	}

	public void doOnStartTrace(int m_dataValueIndex, IStackElement stackElement,
			ITransactionElement traceContext) {
	}

	public void doOnEndTrace(int m_dataValueIndex, IStackElement stackElement,
			ITransactionElement traceContext) {
	}

	protected void doOnAbortedTransactionEndTrace(int m_timingIndex,
			IStackElement stackElement) {
	}

}
