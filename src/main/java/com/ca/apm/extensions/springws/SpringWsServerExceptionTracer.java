/*
 * Reports the exception passed as the third argument of the probed method as a SOAP fault when the
 * method starts. A null argument means nothing is recorded. Otherwise an error snapshot with the
 * exception message is flagged, and only if that succeeds are the boundary error and the probe's
 * interval counter updated. There is no summary mode, so snapshot flagging always gates the count.
 */
package com.ca.apm.extensions.springws;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

public class SpringWsServerExceptionTracer extends
		ASingleInstanceTracerFactoryHC {

	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
	}

	public void ITracer_startTrace(int m_dataValueIndex, InvocationData invocationData) {
		// Index 2 is the third parameter. The cast below throws ClassCastException if that
		// argument is not an Exception.
		Object exception = invocationData.getInvocationParameterAsObject(2);
		if (exception != null) {
			// send the error snapshot
			Exception exceptionObject = (Exception) exception;
			// extract the message
			String faultString = exceptionObject.getMessage();

			// A null message yields ":null" at the end, for example "SOAP Fault: ON R:null" for
			// resource R.
			String errorMessage = "SOAP Fault: ON " + formatParameterizedResource(invocationData) + ":" + faultString;
			
			// A false result skips the metric too, so errors not accepted for a snapshot are not
			// counted.
			if (!ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
				return;
			}
			
			// increment the error metric
			String name = formatParameterizedName(invocationData);
			getAgent().IAgent_getComponentTracer().noteBoundaryError();
			getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();		
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * Unlike the other fault tracers, this one reads no summary parameter.
	 */
	public SpringWsServerExceptionTracer(IAgent toBind,
			AttributeListing parameters, ProbeIdentification probeIdentification,
			Object tracerConfigurationDirectiveReference) {
		super(toBind, parameters, probeIdentification,
				tracerConfigurationDirectiveReference);
	}


	public void doOnStartTrace(int m_dataValueIndex, IStackElement jStackElement,
			ITransactionElement traceContext) {
	}

	public void doOnEndTrace(int m_dataValueIndex, IStackElement jStackElement,
			ITransactionElement traceContext) {
	}

	protected void doOnAbortedTransactionEndTrace(int m_timingIndex,
			IStackElement jStackElement) {
	}	
	
}
