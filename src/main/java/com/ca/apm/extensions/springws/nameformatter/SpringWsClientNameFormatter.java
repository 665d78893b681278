/*
 * Derives the operation name and namespace for an outbound Spring WS call from the traced method's
 * arguments. On each call it checks SpringUtils.connectionUrlEnabled() to choose the source: the
 * connection object in argument 0, or the message in argument 1. SpringWsUtils does the
 * extraction. A non-blank result is returned; otherwise a warning or error goes to the agent's
 * module feedback and an inherited fallback constant is returned.
 */
package com.ca.apm.extensions.springws.nameformatter;

import com.ca.apm.extensions.spring.SpringUtils;
import com.ca.apm.extensions.springws.SpringWsUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class SpringWsClientNameFormatter extends AbstractNameFormatter {

    /**
     * Taken from the agent in the constructor; used for error and debug output when extraction
     * throws.
     */
    private IModuleFeedbackChannel feedbackChannel;

    @Override
    public String getOperationName(InvocationData data){

        // The setting is read on every call, so a change takes effect without recreating the
        // formatter; when it is on, both names come from the connection's URL rather than the
        // message.
        if(SpringUtils.connectionUrlEnabled()) {
            try{
                // In this branch argument 1 is read only to name its class in the empty-name
                // warning.
                Object webServiceMessageRequest = data.getInvocationParameterAsObject(1);
                Object webServiceConnectionRequest = data.getInvocationParameterAsObject(0);

                String opName = SpringWsUtils.getOperationFromConnectionUrl(webServiceConnectionRequest);

                // A whitespace-only name such as "  " trims to empty, so it is warned about and
                // falls through to the fallback below; a null name makes trim throw, which lands
                // in the catch.
                if(!opName.trim().equals(""))
                    return opName;
                else
                    this.getAgent().IAgent_getModuleFeedback().warn("Found empty WS Operation Name on request " + webServiceMessageRequest.getClass());

            }catch(Exception e){
                // Any exception, such as a missing argument or a failure inside SpringWsUtils, is
                // logged with its message and stack trace and answered with the fallback instead
                // of being rethrown to the traced call.
                feedbackChannel.error("Error on retrieving WS Operation Name" + e.getMessage());
                feedbackChannel.debug(e);
            }
            return UNKNOWN_OPERATION_NAME;
        } else {
            try{
                Object webServiceMessageRequest = data.getInvocationParameterAsObject(1);
                String opName = SpringWsUtils.getOperationFromWebServiceMessage(webServiceMessageRequest);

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
    }

    @Override
    public String getNamespace(InvocationData data){
        // Mirrors getOperationName branch for branch, returning UNKNOWN_SERVICE where that method
        // returns UNKNOWN_OPERATION_NAME.
        if(SpringUtils.connectionUrlEnabled()) {
            try{
                Object webServiceMessageRequest = data.getInvocationParameterAsObject(1);
                Object webServiceConnectionRequest = data.getInvocationParameterAsObject(0);

                String namespace = SpringWsUtils.getNamespaceFromConnectionUrl(webServiceConnectionRequest);
                if(!namespace.trim().equals(""))
                    return namespace;
                else
                    this.getAgent().IAgent_getModuleFeedback().warn("Found empty Namespace on request " + webServiceMessageRequest.getClass());

            }catch(Exception e){
                feedbackChannel.error("Error retrieving WS Namespace " + e.getMessage());
                feedbackChannel.debug(e);
            }
            return UNKNOWN_SERVICE;
        } else {
            try{
                Object webServiceMessageRequest = data.getInvocationParameterAsObject(1);
                String namespace = SpringWsUtils.getNamespaceFromWebServiceMessage(webServiceMessageRequest);
                if(!namespace.trim().equals(""))
                    return namespace;
                else
                    this.getAgent().IAgent_getModuleFeedback().warn("Found empty Namespace on request " + webServiceMessageRequest.getClass());

            }catch(Exception e){
                feedbackChannel.error("Error retrieving WS Namespace " + e.getMessage());
                feedbackChannel.debug(e);
            }
            return UNKNOWN_SERVICE;
        }
    }

    public SpringWsClientNameFormatter(IAgent agent){
        super(agent);
        this.feedbackChannel = agent.IAgent_getModuleFeedback();
    }
}
