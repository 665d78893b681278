/*
 * Extends the blame point tracer so that each start sets the component name. It also attaches the
 * web service's service, namespace and operation names as extra parameters on a VirtualStack. The
 * names are read from InvocationData under three fixed keys. When the operation name is absent,
 * the probed method's name is used instead.
 */
package com.ca.apm.extensions.springws;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public class SpringWebServiceBlamePointTracer extends BlamePointTracer {

	private static final String OPERATION_NAME = "operationname";
	private static final String NAMESPACE = "namespace";
	private static final String SERVICE = "service";
	
	/**
	 * Keys looked up in InvocationData in ITracer_startTrace. A value stored under them must be a
	 * String, or the cast there throws.
	 */
	private static final String COM_WILY_POWERPACK_WEBSERVICES_TRACE_OPERATION_NAME_KEY = "com.wily.powerpack.webservices.trace.OperationNameKey";
	private static final String COM_WILY_POWERPACK_WEBSERVICES_TRACE_SERVICE_NAME_KEY = "com.wily.powerpack.webservices.trace.ServiceNameKey";
	private static final String COM_WILY_POWERPACK_WEBSERVICES_TRACE_NAMESPACE_KEY = "com.wily.powerpack.webservices.trace.NamespaceKey";
		
	/**
	 * One VirtualStack per tracer instance. The null check in the constructor always passes,
	 * because the field is still null when the constructor body runs.
	 */
	private VirtualStack stack;
	private IModuleFeedbackChannel logger = null;
	
    public SpringWebServiceBlamePointTracer(IAgent toBind, 
    		AttributeListing parameters, 
    		ProbeIdentification probeIdentification, 
    		Object tracerConfigurationDirectiveReference) {
    	super(toBind, parameters, probeIdentification, tracerConfigurationDirectiveReference);
    	// May be null, so ITracer_startTrace checks it before logging.
    	logger = toBind.IAgent_getModuleFeedback();
    	if(stack == null) {
    		stack = new VirtualStack(toBind);
    	}
    }
    	
    public void ITracer_startTrace(int m_dataValueIndex, InvocationData invocationData) {    	
    	// The base blame point work runs first, before the component name and the extra parameters
    	// are set.
    	super.ITracer_startTrace(m_dataValueIndex, invocationData);
    	
		// set the component
		String component = getComponentName(invocationData);
		invocationData.setComponentNameAt(component, m_dataValueIndex);
 
		String nameSpace = (String) invocationData.get(COM_WILY_POWERPACK_WEBSERVICES_TRACE_NAMESPACE_KEY);
		String serviceName = (String) invocationData.get(COM_WILY_POWERPACK_WEBSERVICES_TRACE_SERVICE_NAME_KEY);
		String operationName = (String) invocationData.get(COM_WILY_POWERPACK_WEBSERVICES_TRACE_OPERATION_NAME_KEY);
		
		// An empty string counts as missing, so an operation name of "" is reported under the
		// probe method name.
		if (operationName == null || operationName.length() == 0) {
			if(logger != null && logger.isDebugEnabled()) {
				logger.debug("operationname is null, using method name");
			}
			operationName = invocationData.getProbeInformation()
					.getProbeIdentification().getProbeMethodName();
		}
		
		// Each parameter is added only when it is non-null and non-empty. The operation name is
		// checked again because the fallback value is not validated.
		if (serviceName != null && serviceName.length() > 0) {
			stack.IBlameStack_addExtraParameter(SERVICE, serviceName);
		}
		if (nameSpace != null && nameSpace.length() > 0) {
			stack.IBlameStack_addExtraParameter(NAMESPACE, nameSpace);
		}
		if (operationName != null && operationName.length() > 0) {
			stack.IBlameStack_addExtraParameter(OPERATION_NAME,
					operationName);
		}
		
    }	    	
}
