/*
 * Adds the outgoing correlation id to a post-method object, taken from the third argument of the
 * traced call, as a parameter rather than a header. When SpringUtils reports insertion enabled,
 * ITracer_startTrace calls the object's public addParameter(String, String) by reflection. The
 * name is SpringUtils.CORID and the value is the id from a new CorrelationId. ITracer_finishTrace
 * calls decrementCorrelationCount afterwards.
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
 * Inject correlation header into PostMethod
 * 
 * 
 */
public class PostMethodCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
    public PostMethodCorrelationTracer(IAgent agent, AttributeListing attributeListing,
            ProbeIdentification probeIdentification, Object sample)
    {
        super(agent, attributeListing, probeIdentification, sample);
    }

    /**
     * Runs unconditionally, including when the flag is off or injection failed.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {
        new CorrelationId().decrementCorrelationCount();
    }

    /***
     * Inject correlation header
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        if (SpringUtils.correlationHttpInsertionEnabled())
        {
            // Index 2 is the third argument. If it is null, nothing is added and nothing is
            // logged.
            Object postMethod = data.getInvocationParameterAsObject(2);
            if (postMethod != null)
            {
                try
                {
                    Method addParameterMethod = postMethod.getClass().getMethod("addParameter",
                            new Class[]
                            { String.class, String.class });
                    // The value is the id stripped for header use, even though it goes in through
                    // addParameter.
                    String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
                    addParameterMethod.invoke(postMethod, new Object[]
                    { SpringUtils.CORID, correlationId });
                } catch (Exception e)
                {
                    // Any reflective failure, including a missing addParameter, is logged and
                    // swallowed so the traced call proceeds. The stack trace is logged only at
                    // debug level.
                    getAgent().IAgent_getModuleFeedback().error(
                            "Error injection correlation information into PostMethod " + e.getMessage());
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
