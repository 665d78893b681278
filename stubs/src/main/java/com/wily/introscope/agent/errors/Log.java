// Stand-in for the monitoring agent's API: the agent's own log.
package com.wily.introscope.agent.errors;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.StandardErrorFeedbackChannel;

public class Log {

	public static final IModuleFeedbackChannel out = new StandardErrorFeedbackChannel();
}
