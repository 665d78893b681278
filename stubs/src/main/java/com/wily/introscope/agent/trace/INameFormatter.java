// Stand-in for the monitoring agent's API: fills the placeholders of a tracer's name template.
package com.wily.introscope.agent.trace;

public interface INameFormatter {

	String INameFormatter_format(String originalName, InvocationData data);
}
