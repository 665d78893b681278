/*
 * Adds the outgoing correlation id as a header on a client request, which is the object the traced
 * method is called on, not an argument. When SpringUtils reports insertion enabled,
 * ITracer_startTrace gets the request's header collection through getHeaders(). It then calls
 * add(String, String) on that collection with SpringUtils.CORID and the id from a new
 * CorrelationId, all by reflection. ITracer_finishTrace calls decrementCorrelationCount.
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
 * Inject correlation header into Rest API requests
 * 
 * 
 */
public class SpringRestCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
    public SpringRestCorrelationTracer(IAgent agent, AttributeListing attributeListing,
            ProbeIdentification probeIdentification, Object sample)
    {
        super(agent, attributeListing, probeIdentification, sample);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        // Runs whether or not a header was added.
        new CorrelationId().decrementCorrelationCount();
    }

    /***
     * Inject correlation header Rest API requests
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        if (SpringUtils.correlationHttpInsertionEnabled())
        {
            // Unlike the other client tracers, there is no null check here. A null receiver fails
            // in getClass, and the handler below logs it.
            Object clientHttpRequest = data.getInvocationObject();
            try
            {
                Method getHeadersMethod = clientHttpRequest.getClass().getMethod("getHeaders");
                // setAccessible lets invoke call a public method declared on a non-public class,
                // which would otherwise throw IllegalAccessException. The same is done for add.
                getHeadersMethod.setAccessible(true);
                Object httpHeaders = getHeadersMethod.invoke(clientHttpRequest);
                Method addMethod = httpHeaders.getClass().getMethod("add", String.class, String.class);
                addMethod.setAccessible(true);
                String corid = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
                addMethod.invoke(httpHeaders, SpringUtils.CORID, corid);

            } catch (Exception e)
            {
                // The failure is logged as a message and then as the exception, both at error
                // level. The traced call continues without the header.
                getAgent().IAgent_getModuleFeedback().error("Error injecting correlation information in REST call");
                getAgent().IAgent_getModuleFeedback().error(e);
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
