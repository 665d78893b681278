/*
 * Client-side tracer that writes the outgoing correlation id into a Spring-WS connection as a
 * request header when the traced call starts, and decrements the correlation count when it
 * finishes. ITracer_startTrace reads the connection from the first invocation parameter and picks
 * an insertion path from the connection's exact runtime class name. Unknown classes fall back to a
 * reflective addRequestHeader call. Every insertion goes through reflection via SpringWsUtils, so
 * no Spring-WS classes are needed at compile time. Failures go to the agent's feedback channel
 * rather than to the traced code.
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

import java.lang.reflect.InvocationTargetException;

public class SpringWsCorrelationTracer extends ASingleInstanceTracerFactoryHC {

    /**
     * feedback channel
     */
    private IModuleFeedbackChannel feedbackChannel;

    public SpringWsCorrelationTracer(IAgent theAgent, AttributeListing p, ProbeIdentification theProbeID,
            Object traceSpecificInfo) {
        super(theAgent, p, theProbeID, traceSpecificInfo);
        // The channel is taken once from the agent and used by every method for warnings, errors
        // and debug output.
        this.feedbackChannel = theAgent.IAgent_getModuleFeedback();
    }

    /**
     * on finish trace - decrement the correlation ID counter
     */
    @Override
    public void ITracer_finishTrace(int tracerIndex, @SuppressWarnings("rawtypes") InvocationData data) {
        // Runs on every finish, whether or not startTrace inserted a header, including when
        // startTrace returned early because insertion was switched off.
        new CorrelationId().decrementCorrelationCount();
    }

    /**
     * on start trace - insert the Correlation Id into a WebServiceConnection
     */
    @Override
    public void ITracer_startTrace(int tracerIndex, @SuppressWarnings("rawtypes") InvocationData data) {

        // Insertion is governed by a global switch in SpringUtils; when it is off the connection
        // is left untouched.
        if (!SpringUtils.correlationHttpInsertionEnabled()) {
            return;
        }

        // Parameter 0 of the traced method is taken as the connection; if it is null, the getClass
        // call below throws and the catch logs it.
        Object webServiceConnection = data.getInvocationParameterAsObject(0);

        try {
            String coClassName = webServiceConnection.getClass().getName();
            // Class names are compared exactly, so a subclass of a listed type goes to the generic
            // fallback branch instead.
            if (coClassName.equals("org.springframework.ws.transport.http.HttpUrlConnection")) {
                // For this type the header is set on the object returned by its getConnection
                // method rather than on the wrapper itself.
                insertCorIdForHttpUrlConnection(webServiceConnection);
            } else if (coClassName.equals("org.springframework.ws.transport.http.CommonsHttpConnection")) {
                // These three types share one path: try a public addRequestHeader, then the
                // declared one.
                insertCorIdForCommonsHttpConnection(webServiceConnection);
            } else if (coClassName.equals("org.springframework.ws.transport.http.HttpComponentsConnection")) {
                insertCorIdForCommonsHttpConnection(webServiceConnection);
            } else if (coClassName.equals("org.springframework.ws.transport.http.HttpServletConnection")) {
                insertCorIdForCommonsHttpConnection(webServiceConnection);
            } else if (addCorIdToHttpConnection(webServiceConnection)) {
                // header was added directly
            } else {
                // Reached only when the reflective fallback returned false, so the debug message
                // from addCorIdToHttpConnection comes before this warning.
                this.feedbackChannel.warn("SpringWsCorrelationTracer.ITracer_startTrace() - " + coClassName
                        + " is not a supported WebServiceConnection - processing stopped.");
            }

        } catch (Exception e) {
            // Any reflection failure from the known-type branches ends here, and the traced call
            // proceeds without the header.
            feedbackChannel.error(e);
        }
    }

    /**
     * When the WebServiceConnection is none of the known types, try to add the corId directly anyway.
     *
     * @param webServiceConnection
     * @return true if the header could be added
     */
    private boolean addCorIdToHttpConnection(Object webServiceConnection) {
        boolean corIdSet = false;
        String corid = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
        try {
            // Uses the declared-method lookup directly, so a non-public addRequestHeader on the
            // concrete class can still be reached; any exception is logged at debug level and
            // leaves corIdSet false.
            SpringWsUtils.invokeDeclaredMethodOnObject(webServiceConnection, "addRequestHeader", new Class[] { String.class, String.class },
                    new Object[] { SpringUtils.CORID, corid });
            corIdSet = true;
        } catch (Exception exc) {
            this.feedbackChannel.debug("addCorIdToHttpConnection() - tried adding CorID, but did NOT work", exc);
        }
        return corIdSet;
    }

    /**
     * Adds the header through a public addRequestHeader(String, String) and retries through the
     * declared-method lookup only on NoSuchMethodException; other reflection exceptions propagate
     * to startTrace.
     */
    private void insertCorIdForCommonsHttpConnection(Object webServiceConnection) throws SecurityException, IllegalArgumentException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String corid = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();

        try {
            SpringWsUtils.invokeMethodOnObject(webServiceConnection, "addRequestHeader", new Class[] { String.class, String.class },
                    new Object[] { SpringUtils.CORID, corid });
        } catch (NoSuchMethodException e) {
            // the method may not be public, so fall back to the declared method
            SpringWsUtils.invokeDeclaredMethodOnObject(webServiceConnection, "addRequestHeader",
                    new Class[] { String.class, String.class }, new Object[] { SpringUtils.CORID,
                            corid });
        }
    }

    /**
     * Insert the correlationId into a HttpUrlConnection webServiceConnection
     * 
     * @param webServiceConnection
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    private void insertCorIdForHttpUrlConnection(Object webServiceConnection) throws SecurityException, IllegalArgumentException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getConnection is invoked with no parameter types or arguments; a missing method throws
        // NoSuchMethodException up to startTrace.
        final Object httpUrlConn = SpringWsUtils.invokeMethodOnObject(webServiceConnection, "getConnection", null, null);
        final String corid = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
        final Object[] requestPropertyArgs = { SpringUtils.CORID, corid };
        final Class<?>[] classParamTypes = new Class<?>[] { String.class, String.class };

        // Sets the correlation header on the wrapped connection; the read-back check below runs
        // only when debug logging is on.
        SpringWsUtils.invokeMethodOnObject(httpUrlConn, "setRequestProperty", classParamTypes, requestPropertyArgs);

        // ensure the corid has been added correctly
        if (this.feedbackChannel.isDebugEnabled()) {
            final Object coridFromHeader = SpringWsUtils.invokeMethodOnObject(httpUrlConn, "getRequestProperty",
                    new Class[] { String.class }, new Object[] { SpringUtils.CORID });
            // A null or differing value only produces a debug message; the trace is not stopped.
            if (coridFromHeader == null || !coridFromHeader.equals(corid)) {
                this.feedbackChannel.debug("CorID could not be set or is different from what is expected.");
            }
        }
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        // Never reports itself as shut off, so the agent keeps calling this tracer.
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
