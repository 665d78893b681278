// Stand-in for the monitoring agent's API: hands out the agent running in this JVM.
package com.wily.introscope.agent;

public class AgentShim {

	static volatile IAgent agent;

	public static IAgent getAgent() throws AgentNotAvailableException {
		IAgent current = agent;
		if (current == null) {
			throw new AgentNotAvailableException("No agent is running in this JVM");
		}
		return current;
	}
}
