/*
 * Name formatter that reads the namespace and the operation name from the web service message
 * passed as the second invocation parameter, using SpringWsUtils helpers. A blank result is logged
 * as a warning. An exception is logged as an error, with details at debug level. Both cases fall
 * back to the unknown markers of AbstractNameFormatter.
 */
package com.ca.apm.extensions.springws.nameformatter;

import com.ca.apm.extensions.springws.SpringWsUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class SpringWSErrorNameFormatter extends AbstractNameFormatter {

    private IModuleFeedbackChannel feedbackChannel;

    public SpringWSErrorNameFormatter(IAgent theAgent) {
        super(theAgent);
        this.feedbackChannel = theAgent.IAgent_getModuleFeedback();
    }

    @Override
    public String getOperationName(@SuppressWarnings("rawtypes") InvocationData data) {
        String operation;

        try {
            Object webServiceMessage = data.getInvocationParameterAsObject(1);
            operation = SpringWsUtils.getOperationFromWebServiceMessage(webServiceMessage);

            // A null operation makes trim throw, which the catch turns into
            // UNKNOWN_OPERATION_NAME.
            if (!operation.trim().equals("")) {
                return operation;
            } else {
                getAgent().IAgent_getModuleFeedback().warn(
                        "Found empty WS Operation Name on request " + webServiceMessage.getClass());
            }
        } catch (Exception e) {
            feedbackChannel.error("Error on retrieving WS Operation Name" + e.getMessage());
            // The full exception goes only to debug output, while the error line carries just its
            // message.
            feedbackChannel.debug(e);
        }

        return UNKNOWN_OPERATION_NAME;
    }

    @Override
    public String getNamespace(@SuppressWarnings("rawtypes") InvocationData data) {

        try {
            Object webServiceMessage = data.getInvocationParameterAsObject(1);
            // Uses the same message object as the operation lookup; a null namespace also ends in
            // the catch and yields UNKNOWN_SERVICE.
            final String namespace = SpringWsUtils.getNamespaceFromWebServiceMessage(webServiceMessage);
            if (!namespace.trim().equals("")) {
                return namespace;
            } else {
                getAgent().IAgent_getModuleFeedback().warn(
                        "Found empty Namespace on request " + webServiceMessage.getClass());
            }
        } catch (Exception e) {
            feedbackChannel.error("Error retrieving WS Namespace " + e.getMessage());
            feedbackChannel.debug(e);
        }

        return UNKNOWN_SERVICE;
    }
}
