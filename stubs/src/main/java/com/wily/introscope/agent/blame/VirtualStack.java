// Stand-in for the monitoring agent's API: the blame stack of the current thread, here only its
// extra parameters, kept per thread.
package com.wily.introscope.agent.blame;

import com.wily.introscope.agent.IAgent;

import java.util.LinkedHashMap;
import java.util.Map;

public class VirtualStack {

	private static final ThreadLocal<Map<String, String>> extraParameters = new ThreadLocal<Map<String, String>>() {
		protected Map<String, String> initialValue() {
			return new LinkedHashMap<String, String>();
		}
	};

	public VirtualStack(IAgent agent) {
	}

	public void IBlameStack_addExtraParameter(String key, String value) {
		extraParameters.get().put(key, value);
	}

	/**
	 * The extra parameters added on this thread.
	 */
	public static Map<String, String> getExtraParameters() {
		return extraParameters.get();
	}
}
