// Stand-in for the monitoring agent's API: how a tracer treats nested calls of its probed method.
package com.wily.introscope.agent.trace;

public enum ReentrancyLevel {
	kNone
}
