/*
 * Names a server-side Spring WS trace from the MessageContext in argument 0. Its request message
 * is fetched via getRequest and handed to SpringWsUtils for the operation name and namespace.
 * Apart from the argument index and log wording, it matches the fault formatter. A blank result
 * triggers a warning, and an exception triggers an error plus a debug trace; both end in an
 * inherited fallback constant.
 */
package com.ca.apm.extensions.springws.nameformatter;

import com.ca.apm.extensions.springws.SpringWsUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class SpringWsServerNameFormatter extends AbstractNameFormatter  {

    private IModuleFeedbackChannel feedbackChannel;

    @Override
    public String getOperationName(InvocationData data){
        try {
            // The context is argument 0 here, unlike argument 1 in the fault formatter.
            Object messageContext = data.getInvocationParameterAsObject(0);
            Object webServiceMessageRequest = SpringWsUtils.invokeMethodOnObject(messageContext, "getRequest", null, null);

            String opName = SpringWsUtils.getOperationFromWebServiceMessage(webServiceMessageRequest);

            // A name of only spaces, such as " ", trims to empty and is not returned.
            if(!opName.trim().equals(""))
                return opName;
            else
                this.getAgent().IAgent_getModuleFeedback().warn("Found empty WS Operation Name on request " + webServiceMessageRequest.getClass());

        }catch (Exception e){
            feedbackChannel.error("Error retrieving WS Server name " + e.getMessage());
            feedbackChannel.debug(e);
        }
        return UNKNOWN_OPERATION_NAME;
    }

    @Override
    public String getNamespace(InvocationData data){
        try{
            Object messageContext = data.getInvocationParameterAsObject(0);
            Object webServiceMessageRequest = SpringWsUtils.invokeMethodOnObject(messageContext, "getRequest", null, null);

            String namespace = SpringWsUtils.getNamespaceFromWebServiceMessage(webServiceMessageRequest);

            if(!namespace.trim().equals(""))
                return namespace;
            else
                this.getAgent().IAgent_getModuleFeedback().warn("Found empty Namespace on request " + webServiceMessageRequest.getClass());

        }catch(Exception e){
            feedbackChannel.error("Error retrieving WS Server Namespace "+ e.getMessage());
            feedbackChannel.debug(e);
        }

        // Reached after a blank namespace or any caught exception.
        return UNKNOWN_SERVICE;
    }

    public SpringWsServerNameFormatter(IAgent agent){
        super(agent);
        this.feedbackChannel = agent.IAgent_getModuleFeedback();
    }
}
