// Stand-in for the monitoring agent's API: the agent's log channel.
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {

	void error(Module module, String message);

	void error(String message);

	void error(Throwable thrown);

	void warn(String message);

	boolean isDebugEnabled();

	void debug(String message);

	void debug(Throwable thrown);

	void debug(String message, Throwable thrown);
}
