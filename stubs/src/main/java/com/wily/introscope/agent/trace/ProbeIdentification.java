// Stand-in for the monitoring agent's API: the class and method that a probe was put on.
package com.wily.introscope.agent.trace;

public class ProbeIdentification {

	private final String runtimeFullClassName;
	private final String probeMethodName;

	public ProbeIdentification(String runtimeFullClassName, String probeMethodName) {
		this.runtimeFullClassName = runtimeFullClassName;
		this.probeMethodName = probeMethodName;
	}

	public String getRuntimeFullClassName() {
		return runtimeFullClassName;
	}

	public String getProbeMethodName() {
		return probeMethodName;
	}
}
