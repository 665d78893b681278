/*
 * Server-side tracer that reads an incoming correlation id from an HTTP request header when the
 * traced call starts and hands it to the agent's CorrelationId. The request is taken from the
 * first invocation parameter and read reflectively, so no servlet classes are needed at compile
 * time; finishing a trace does nothing.
 */
package com.ca.apm.extensions.springws.correlation;

import com.ca.apm.extensions.spring.SpringUtils;
import com.ca.apm.extensions.springws.SpringWsUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public class SpringWsServerCorrelationTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * feedback channel
	 */
	private IModuleFeedbackChannel feedbackChannel;

	public SpringWsServerCorrelationTracer(IAgent theAgent, AttributeListing p, ProbeIdentification theProbeID, Object traceSpecificInfo) {
		super(theAgent, p, theProbeID, traceSpecificInfo);
		this.feedbackChannel = theAgent.IAgent_getModuleFeedback();
	}

	@SuppressWarnings("rawtypes")
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// nothing to do on finish
	}

	@SuppressWarnings({ "rawtypes"})
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// Reading is governed by a global SpringUtils switch; when it is off the request is not
		// touched.
		if (SpringUtils.correlationHttpReadEnabled()) {
		    try {
		      Object httpServletRequest = data.getInvocationParameterAsObject(0);
		      // getHeader(String) is invoked reflectively with the header name SpringUtils.CORID;
		      // a null request or a missing method throws and is logged by the catch below.
		      Object header = SpringWsUtils.invokeMethodOnObject(httpServletRequest,
		          "getHeader",
		          new Class[] { String.class },
		          new Object[] { SpringUtils.CORID });
		  
		      // A missing header (null) and an empty value are both treated as absent.
		      if (header != null && !header.equals("")) {
		        // The constructed CorrelationId is not kept; creating it with the header string is
		        // the whole effect relied on here.
		        new CorrelationId(header.toString());
		      } else {
		        if (feedbackChannel.isDebugEnabled()) {
		          feedbackChannel.debug("HTTP header does not contain CorID");
		        }
		      }
		    } catch(Exception e) {
		      // Failures are logged and swallowed so the traced request continues.
		      feedbackChannel.error(e);
		    }
		}
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement seStackElement, ITransactionElement transactionElement) {
		// not used, this class is a tracer not a probe
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement data) {
		// not used, this class is a tracer not a probe
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
		// ignore
	}

}
