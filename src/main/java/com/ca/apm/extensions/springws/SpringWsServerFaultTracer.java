/*
 * Detects SOAP faults at the end of the probed call by inspecting the response of its first
 * argument rather than a thrown exception. ITracer_finishTrace first asks
 * qualifyingExceptionWasThrown, which reflectively calls getResponse and then hasFault. If a fault
 * is present, it builds a message with the reason from extractFault and flags an error snapshot.
 * When that succeeds, it notes a boundary error and increments the probe's interval counter.
 * Reflection failures are reported to the agent's feedback channel and treated as no fault.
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
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public class SpringWsServerFaultTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * Names of no-argument methods called reflectively on the message context and its response
	 * object.
	 */
	private static final String GET_FAULT_REASON = "getFaultReason";
	private static final String HAS_FAULT = "hasFault";
	private static final String GET_RESPONSE = "getResponse";	
	/**
	 * Set in the constructor from the agent's module feedback; both reflective helpers report
	 * caught exceptions to it.
	 */
	private IModuleFeedbackChannel feedbackChannel;

	/**
	 * Returns true only when hasFault returns a non-null Boolean true. Any exception along the
	 * way, including a ClassCastException from a non-Boolean result, is logged and gives false.
	 */
	protected boolean qualifyingExceptionWasThrown(InvocationData invocationData) {
		// a fault is detected from the response of the message context, not from a thrown exception
		try {
			Object messageContext = invocationData.getInvocationParameterAsObject(0);
			Object response = SpringWsUtils.invokeMethodOnObject(messageContext, GET_RESPONSE, null, null);
			Object hasFault = SpringWsUtils.invokeMethodOnObject(response,	HAS_FAULT, null, null);
			if(hasFault != null && ((Boolean)hasFault)) {
				return true;
			}
		} catch(Exception e) {
			feedbackChannel.error(e);
		}
		return false;
	}
	
	public SpringWsServerFaultTracer(IAgent toBind,
			AttributeListing parameters, ProbeIdentification probeIdentification,
			Object tracerConfigurationDirectiveReference) {
		super(toBind, parameters, probeIdentification,
				tracerConfigurationDirectiveReference);
		feedbackChannel = toBind.IAgent_getModuleFeedback();		
	}

	/**
	 * Prefixes the resource with "SOAP Fault:" and appends the reason. If extractFault returns
	 * null, the text ends in ":null".
	 */
	protected String constructErrorMessage(InvocationData invocationData) {
		Object messageContext = invocationData.getInvocationParameterAsObject(0);
		String faultString = extractFault(messageContext);

		return "SOAP Fault:"	+ formatParameterizedResource(invocationData) + ":"	+ faultString;
	}

	/**
	 * Repeats the getResponse and hasFault calls made by qualifyingExceptionWasThrown, so a
	 * faulting call runs them twice. It then returns getFaultReason cast to String. It returns
	 * null when there is no fault or when a call or the cast throws.
	 */
	private String extractFault(Object messageContext) {
		try {
			Object response = SpringWsUtils.invokeMethodOnObject(messageContext, GET_RESPONSE, null, null);
			Object hasFault = SpringWsUtils.invokeMethodOnObject(response,	HAS_FAULT, null, null);
			if(hasFault != null && ((Boolean)hasFault)) {
				Object fault = SpringWsUtils.invokeMethodOnObject(response,	GET_FAULT_REASON, null, null);
				return (String) fault;
			}
		} catch (Exception e) {
			feedbackChannel.error(e);
		}
		return null;
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
		// Calls whose response shows no fault return here without any logging or counting.
		if (!qualifyingExceptionWasThrown(invocationData)) {
			return;
		}

		if (Log.out.isDebugEnabled()) {
			ProbeIdentification probe = invocationData.getProbeInformation().getProbeIdentification();
			Log.out.debug("ExceptionErrorReporter: " + probe.getRuntimeFullClassName() + "." + probe.getProbeMethodName() + " threw an exception");
		}

		// constructErrorMessage already starts with "SOAP Fault:", so for resource R and reason
		// Bad the message is "SOAP Fault: ON SOAP Fault:R:Bad".
		String errorMessage = "SOAP Fault: ON " + constructErrorMessage(invocationData);
		// If the snapshot is not flagged, the metric is not incremented either.
		if (!ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
			return;
		}
		
		// increment the error metric
		String name = formatParameterizedName(invocationData);
		getAgent().IAgent_getComponentTracer().noteBoundaryError();
		getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();

	}

	/**
	 * Empty because the response, and so any fault, is inspected only after the call finishes.
	 */
	public void ITracer_startTrace(int m_dataValueIndex, InvocationData invocationData) {
    }

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	@Override
	public void doOnStartTrace(int m_dataValueIndex, IStackElement stackElement,
			ITransactionElement traceContext) {
	}

	@Override
	public void doOnEndTrace(int m_dataValueIndex, IStackElement stackElement,
			ITransactionElement traceContext) {
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int m_timingIndex,
			IStackElement stackElement) {
	}
}
