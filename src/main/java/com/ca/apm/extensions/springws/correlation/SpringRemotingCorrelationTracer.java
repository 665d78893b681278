/*
 * Reads a correlation id from a request attribute on the server side of a remote call and passes
 * it to a new CorrelationId. When SpringUtils reports reading enabled, ITracer_startTrace calls
 * getAttribute(String) with SpringUtils.CORID on the first argument of the traced call, through
 * SpringUtils.invokeMethodOnObject. Unlike the client tracers, ITracer_finishTrace decrements
 * nothing. The reentrancy level comes from calculateReentrancyLevel rather than a fixed constant.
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

/***
 * Tracer for Spring Remoting server
 * 
 * 
 */
public class SpringRemotingCorrelationTracer extends ASingleInstanceTracerFactoryHC
{

    /**
     * Computed once in the constructor, with kNone as the argument, and returned unchanged by
     * ITracerFactory_getReentrancyLevel.
     */
    private ReentrancyLevel reentrancyLevel;

    public SpringRemotingCorrelationTracer(IAgent agent, AttributeListing attributeListing,
            ProbeIdentification probeIdentification, Object sample)
    {
        super(agent, attributeListing, probeIdentification, sample);
        reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        if (SpringUtils.correlationHttpReadEnabled())
        {
            try
            {
                // Index 0 is the first argument. If it is null, or lacks getAttribute(String), the
                // failure is caught below and dropped without logging.
                Object obj = data.getInvocationParameterAsObject(0);
                Object header = SpringUtils.invokeMethodOnObject(obj, "getAttribute", new Class[]
                { String.class }, new Object[]
                { SpringUtils.CORID });
                // Both null and the empty string count as no id. Any other object is turned into a
                // String with toString.
                if ((header != null) && (!header.equals("")))
                {
                    new CorrelationId(header.toString());
                    return;
                }

            } catch (Throwable th)

            {
                // reading the correlation id is best effort; failures are ignored
            }
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return reentrancyLevel;
    }

    @Override
    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int arg0, IStackElement arg1)
    {
    }

    @Override
    public void doOnEndTrace(int arg0, IStackElement arg1, ITransactionElement arg2)
    {
    }

    @Override
    public void doOnStartTrace(int arg0, IStackElement arg1, ITransactionElement arg2)
    {
    }

}
