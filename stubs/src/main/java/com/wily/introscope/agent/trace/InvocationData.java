// Stand-in for the monitoring agent's API: one call of a probed method, as the agent hands it to
// its tracers: the call's this, its arguments, what it threw, and a key/value store shared by the
// tracers of that call.
package com.wily.introscope.agent.trace;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class InvocationData {

	private final ProbeInformation probeInformation;
	private final Object invocationObject;
	private final Object[] parameters;
	private Throwable thrownException;
	private final Map<Object, Object> values = new HashMap<Object, Object>();
	private final Map<Integer, String> componentNames = new HashMap<Integer, String>();

	public InvocationData(ProbeIdentification probe, Object invocationObject, Object[] parameters) {
		this.probeInformation = new ProbeInformation(probe);
		this.invocationObject = invocationObject;
		this.parameters = parameters;
	}

	/**
	 * Set by the agent when the call ended by throwing.
	 */
	public void setThrownException(Throwable thrown) {
		thrownException = thrown;
	}

	public Object getInvocationObject() {
		return invocationObject;
	}

	public boolean hasInvocationParametersAvailable() {
		return parameters != null;
	}

	public int getInvocationParameterCount() {
		return parameters == null ? 0 : parameters.length;
	}

	public Object getInvocationParameterAsObject(int index) {
		return parameters[index];
	}

	public boolean hasInvocationThrownException() {
		return thrownException != null;
	}

	public Throwable getInvocationThrownException() {
		return thrownException;
	}

	public ProbeInformation getProbeInformation() {
		return probeInformation;
	}

	public Object get(Object key) {
		return values.get(key);
	}

	public void put(Object key, Object value) {
		values.put(key, value);
	}

	public void setComponentNameAt(String componentName, int tracerIndex) {
		componentNames.put(tracerIndex, componentName);
	}

	public String getComponentNameAt(int tracerIndex) {
		return componentNames.get(tracerIndex);
	}

	public String toString() {
		ProbeIdentification probe = probeInformation.getProbeIdentification();
		return probe.getRuntimeFullClassName() + "." + probe.getProbeMethodName()
				+ (parameters == null ? "()" : Arrays.toString(parameters));
	}
}
