/*
 * Names a Spring WS fault trace by taking the request message out of the MessageContext passed as
 * argument 1 and asking SpringWsUtils for its operation name and namespace. Blank results are
 * warned about and exceptions are logged; both cases return an inherited fallback constant.
 */
package com.ca.apm.extensions.springws.nameformatter;

import com.ca.apm.extensions.springws.SpringWsUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class SpringWsFaultNameFormatter extends AbstractNameFormatter {

    private IModuleFeedbackChannel feedbackChannel;

    public SpringWsFaultNameFormatter(IAgent agent){
        super(agent);
        this.feedbackChannel = agent.IAgent_getModuleFeedback();
    }

    @Override
    public String getOperationName(InvocationData data){
        try{
            Object messageContext = data.getInvocationParameterAsObject(1);
            // getRequest is invoked through SpringWsUtils with no arguments, so this class handles
            // the context and message only as Object.
            Object webServiceMessageRequest = SpringWsUtils.invokeMethodOnObject(messageContext, "getRequest", null, null);

            String opName = SpringWsUtils.getOperationFromWebServiceMessage(webServiceMessageRequest);

            // Whitespace-only names count as empty and fall through to the fallback.
            if(!opName.trim().equals(""))
                return opName;
            else
                this.getAgent().IAgent_getModuleFeedback().warn("Found empty WS Operation Name on request " + webServiceMessageRequest.getClass());

        }catch(Exception e){
            feedbackChannel.error("Error on retrieving WS Operation Name" + e.getMessage());
            feedbackChannel.debug(e);
        }
        return UNKNOWN_OPERATION_NAME;

    }

    @Override
    public String getNamespace(InvocationData data){
        try{
            Object messageContext = data.getInvocationParameterAsObject(1);
            Object webServiceMessageRequest = SpringWsUtils.invokeMethodOnObject(messageContext, "getRequest", null, null);
            String namespace = SpringWsUtils.getNamespaceFromWebServiceMessage(webServiceMessageRequest);
            if(!namespace.trim().equals(""))
                return namespace;
            else
                this.getAgent().IAgent_getModuleFeedback().warn("Found empty Namespace on request " + webServiceMessageRequest.getClass());
        }catch (Exception e){
            // Failures are logged with message and stack trace and answered with UNKNOWN_SERVICE
            // rather than rethrown.
            feedbackChannel.error("Error retrieving WS Namespace " + e.getMessage());
            feedbackChannel.debug(e);
        }
        return UNKNOWN_SERVICE;

    }
}
