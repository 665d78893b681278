/*
 * Reads a correlation id from an incoming servlet request, the first argument of the traced call,
 * and passes it to a new CorrelationId. ITracer_startTrace looks up the request's public
 * getHeader(String) by reflection and asks for the header named SpringUtils.CORID. A null result
 * leaves everything as it was. Unlike the client-side tracers here, it checks no SpringUtils flag,
 * and ITracer_finishTrace does nothing.
 */
package com.ca.apm.extensions.springws.correlation;

import com.ca.apm.extensions.spring.SpringUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * Retrieve correlation id from servlet HttpRequest
 *
 *
 */
public class HttpServerCorrelationTracer extends ASingleInstanceTracerFactoryHC {

    private static final String GET_HEADER_METHOD = "getHeader";

    public HttpServerCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification,
            Object sample) {
        super(agent, attributeListing, probeIdentification, sample);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

    }

    /***
     * Fetch the correlation id from incoming HttpServlet Request
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        try {
            // There is no null check here. A null argument makes getClass throw
            // NullPointerException, which the Exception handler below logs.
            Object servletRequestObject = invocationData.getInvocationParameterAsObject(0);
            Method getHeaderParameter = servletRequestObject.getClass().getMethod(GET_HEADER_METHOD, new Class[] { String.class });
            Object corIdObject = getHeaderParameter.invoke(servletRequestObject, SpringUtils.CORID);
            if (corIdObject != null) {
                getAgent().IAgent_getModuleFeedback().debug("Found Correlation Id " + corIdObject + " in HTTP request");
                // The cast expects getHeader to return a String. Any other type throws
                // ClassCastException, which is caught and logged below.
                String corId = (String) corIdObject;
                // The constructor is called only for its effect; the instance is not kept.
                new CorrelationId(corId);
            }
        } catch (Exception e) {

            getAgent().IAgent_getModuleFeedback().error(e);
            getAgent().IAgent_getModuleFeedback().error("Error retrieving HTTP Correlation Id");
        } catch (Throwable t) {
            getAgent().IAgent_getModuleFeedback().error(t);
            getAgent().IAgent_getModuleFeedback().error("Error retrieving HTTP Correlation Id");
        }
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int arg0, IStackElement arg1) {
    }

    @Override
    public void doOnEndTrace(int arg0, IStackElement arg1, ITransactionElement arg2) {
    }

    @Override
    public void doOnStartTrace(int arg0, IStackElement arg1, ITransactionElement arg2) {
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

}
