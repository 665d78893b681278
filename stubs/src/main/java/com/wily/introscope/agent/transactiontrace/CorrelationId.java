// Stand-in for the monitoring agent's API: the correlation id of the current thread's transaction.
// It is taken from an incoming request, or made up when the thread has none, and counts the
// outgoing calls that carry it.
package com.wily.introscope.agent.transactiontrace;

import java.util.UUID;

public class CorrelationId {

	private static final class ThreadCorrelation {
		String id;
		int outgoingCount;
	}

	private static final ThreadLocal<ThreadCorrelation> current = new ThreadLocal<ThreadCorrelation>() {
		protected ThreadCorrelation initialValue() {
			return new ThreadCorrelation();
		}
	};

	private final ThreadCorrelation correlation = current.get();

	/**
	 * The current thread's correlation id; a new one when the thread has none yet.
	 */
	public CorrelationId() {
		if (correlation.id == null) {
			correlation.id = UUID.randomUUID().toString();
		}
	}

	/**
	 * Takes an id received from a caller as the current thread's correlation id.
	 */
	public CorrelationId(String incomingId) {
		correlation.id = incomingId;
		correlation.outgoingCount = 0;
	}

	/**
	 * The id for an outgoing call, without the characters a header value can't hold.
	 */
	public String getOutgoingCorrelationIdStrippedForHeader() {
		correlation.outgoingCount++;
		return correlation.id.replaceAll("[^\\x21-\\x7e]", "");
	}

	public void decrementCorrelationCount() {
		if (correlation.outgoingCount > 0) {
			correlation.outgoingCount--;
		}
	}
}
