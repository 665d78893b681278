// Stand-in for the monitoring agent's API: what the agent knows of the probe behind a call.
package com.wily.introscope.agent.trace;

public class ProbeInformation {

	private final ProbeIdentification probeIdentification;

	public ProbeInformation(ProbeIdentification probeIdentification) {
		this.probeIdentification = probeIdentification;
	}

	public ProbeIdentification getProbeIdentification() {
		return probeIdentification;
	}
}
