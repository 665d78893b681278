// Stand-in for the monitoring agent's API: an element of the agent's call stack.
package com.wily.introscope.agent.trace;

public interface IStackElement {
}
