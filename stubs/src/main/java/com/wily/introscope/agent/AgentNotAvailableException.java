// Stand-in for the monitoring agent's API: thrown when no agent runs in this JVM.
package com.wily.introscope.agent;

public class AgentNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public AgentNotAvailableException(String message) {
		super(message);
	}
}
