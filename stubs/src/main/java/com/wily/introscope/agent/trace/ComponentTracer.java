// Stand-in for the monitoring agent's API: the agent's tracer of the current component, which
// counts the errors noted at a boundary of the application.
package com.wily.introscope.agent.trace;

import java.util.concurrent.atomic.AtomicLong;

public class ComponentTracer {

	private final AtomicLong boundaryErrors = new AtomicLong();

	public void noteBoundaryError() {
		boundaryErrors.incrementAndGet();
	}

	public long getBoundaryErrorCount() {
		return boundaryErrors.get();
	}
}
