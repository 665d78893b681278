// Stand-in for the monitoring agent's log: writes to standard error; debug lines only when the
// system property agent.debug is true.
package com.wily.util.feedback;

public class StandardErrorFeedbackChannel implements IModuleFeedbackChannel {

	private void write(String level, Object message) {
		System.err.println("[" + level + "] " + message);
	}

	public void error(Module module, String message) {
		write("ERROR", "[" + module + "] " + message);
	}

	public void error(String message) {
		write("ERROR", message);
	}

	public void error(Throwable thrown) {
		write("ERROR", thrown);
	}

	public void warn(String message) {
		write("WARN", message);
	}

	public boolean isDebugEnabled() {
		return Boolean.getBoolean("agent.debug");
	}

	public void debug(String message) {
		if (isDebugEnabled()) {
			write("DEBUG", message);
		}
	}

	public void debug(Throwable thrown) {
		if (isDebugEnabled()) {
			write("DEBUG", thrown);
		}
	}

	public void debug(String message, Throwable thrown) {
		if (isDebugEnabled()) {
			write("DEBUG", message + " " + thrown);
		}
	}
}
