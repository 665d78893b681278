/*
 * Counts exceptions thrown by a traced web service call as errors. All work happens in
 * ITracer_finishTrace, which ignores a call that returned normally. For a call that threw, it
 * first flags an error snapshot unless the summary parameter is true. It then notes a boundary
 * error and increments an interval counter named after the probe.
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

public class SpringWSCliExcErrorTracer extends ASingleInstanceTracerFactoryHC {

	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
		if (!invocationData.hasInvocationThrownException()) {
			return;
		}
		
		// With summary set, no snapshot is attempted and every thrown exception is counted.
		// Without it, a false result from flagErrorInManagedApplication skips the counting as
		// well.
		if(!summary) {
			// send the error snapshot
			if (Log.out.isDebugEnabled()) {
				ProbeIdentification probe = invocationData.getProbeInformation().getProbeIdentification();
				Log.out.debug("ExceptionErrorReporter: " + probe.getRuntimeFullClassName() + "." + probe.getProbeMethodName() + " threw an exception");
			}
	
			// getMessage may return null, and string concatenation then puts the text "null" after
			// the colon.
			String errorString = invocationData.getInvocationThrownException().getMessage();
	
			String errorMessage = "Web Service Exception at " + formatParameterizedResource(invocationData) + ":" + errorString;
					
			if (!ErrorSnapshotFeatureFactory.flagErrorInManagedApplication( errorMessage) ) {
				return;
			}
		}
		
		// increment the error metric
		String name = formatParameterizedName(invocationData);
		// Marks a boundary error on the agent's component tracer, then adds one incident to the
		// counter for this probe's formatted name.
		getAgent().IAgent_getComponentTracer().noteBoundaryError();
		getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
	}


	/**
	 * Empty because the exception check needs the finished invocation, so all the work is done in
	 * ITracer_finishTrace.
	 */
	public void ITracer_startTrace(int m_dataValueIndex, InvocationData invocationData) {
		
    }

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	private boolean summary;
	
	public SpringWSCliExcErrorTracer(IAgent toBind,
			AttributeListing parameters, ProbeIdentification probeIdentification,
			Object tracerConfigurationDirectiveReference) {
		super(toBind, parameters, probeIdentification,
				tracerConfigurationDirectiveReference);
		summary = false;	
		
		// Only the value "true", in any letter case, turns summary on; a missing or other value
		// leaves it false.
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
