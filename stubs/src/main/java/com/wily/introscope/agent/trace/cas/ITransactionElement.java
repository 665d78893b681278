// Stand-in for the monitoring agent's API: an element of a traced transaction.
package com.wily.introscope.agent.trace.cas;

public interface ITransactionElement {
}
