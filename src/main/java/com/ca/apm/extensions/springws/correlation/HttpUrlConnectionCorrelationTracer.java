/*
 * Adds the outgoing correlation id as a request property to a connection object, taken from the
 * second argument of the traced call. When SpringUtils reports insertion enabled,
 * ITracer_startTrace calls the object's public addRequestProperty(String, String) by reflection.
 * The property name is SpringUtils.CORID and the value comes from a new CorrelationId.
 * ITracer_finishTrace calls decrementCorrelationCount for each traced call.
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
 * Insert correlation header for HttpUrlConnection
 * 
 */
public class HttpUrlConnectionCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
    public HttpUrlConnectionCorrelationTracer(IAgent agent, AttributeListing attributeListing,
            ProbeIdentification probeIdentification, Object sample)
    {
        super(agent, attributeListing, probeIdentification, sample);
    }

    /**
     * This call is not guarded by the flag or by whether startTrace succeeded, so
     * decrementCorrelationCount runs on every finish.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {
        new CorrelationId().decrementCorrelationCount();
    }

    /***
     * Inject correlation header facility
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        if (SpringUtils.correlationHttpInsertionEnabled())
        {
            // Index 1 is the second argument. A null there skips injection silently.
            Object httpUrlConnection = data.getInvocationParameterAsObject(1);
            if (httpUrlConnection != null)
            {
                try
                {
                    // The lookup goes through getMethod on the runtime class, so only a public
                    // method, declared or inherited, with exactly this (String, String) signature
                    // matches.
                    Method addRequestPropertyMethod = httpUrlConnection.getClass().getMethod("addRequestProperty",
                            new Class[]
                            { String.class, String.class });
                    String corrId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
                    addRequestPropertyMethod.invoke(httpUrlConnection, new Object[]
                    { SpringUtils.CORID, corrId });
                } catch (Exception e)
                {
                    // Errors are logged, not rethrown, so the traced connection call goes on
                    // without the property. The full exception is logged only at debug level.
                    getAgent().IAgent_getModuleFeedback().error(
                            "Error injection correlation information into HTTPURLConnection " + e.getMessage());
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

    /**
     * Returns the fixed level kNone rather than computing one with calculateReentrancyLevel.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

}
