/*
 * Adds the outgoing correlation id as a request header to an HTTP post object, which the traced
 * call receives as its third argument. When SpringUtils reports insertion enabled,
 * ITracer_startTrace calls the object's public addHeader(String, String) by reflection. The header
 * name is SpringUtils.CORID and the value comes from a new CorrelationId. ITracer_finishTrace then
 * calls decrementCorrelationCount. The code names no HTTP client type, so it works with any object
 * that has that method.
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
 * Generate correlation header for HttpPost clients
 * 
 */
public class HttpPostCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
    public HttpPostCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification,
            Object sample)
    {
        super(agent, attributeListing, probeIdentification, sample);
    }

    /**
     * Runs on every finish, whether or not startTrace added a header, because nothing here checks
     * the flag or the outcome.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {
        new CorrelationId().decrementCorrelationCount();
    }

    /***
     * Inject the correlation header
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        if (SpringUtils.correlationHttpInsertionEnabled())
        {
            // Index 2 is the third argument. If it is null, or the flag is off, no header is added
            // and nothing is logged.
            Object httpPost = data.getInvocationParameterAsObject(2);
            if (httpPost != null)
            {
                try
                {
                    // getMethod finds only public methods, declared or inherited. If addHeader is
                    // missing, the NoSuchMethodException is caught below like any invoke failure.
                    Method addHeaderMethod = httpPost.getClass().getMethod("addHeader", String.class, String.class);
                    String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
                    addHeaderMethod.invoke(httpPost, SpringUtils.CORID, correlationId);
                } catch (Exception e)
                {
                    // The failure is logged and swallowed, so the traced call goes on without the
                    // header. The message goes to the error log and the stack trace only to debug.
                    getAgent().IAgent_getModuleFeedback().error(
                            "Error injection correlation information into HttpPost " + e.getMessage());
                    getAgent().IAgent_getModuleFeedback().debug(e);
                }
            }
        }

    }

    protected void doOnAbortedTransactionEndTrace(int arg0, IStackElement arg1)
    {
    }

    public void doOnEndTrace(int arg0, IStackElement arg1, ITransactionElement arg2)
    {
    }

    public void doOnStartTrace(int arg0, IStackElement arg1, ITransactionElement arg2)
    {
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

}
