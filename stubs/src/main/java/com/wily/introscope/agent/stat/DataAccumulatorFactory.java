// Stand-in for the monitoring agent's API: the agent's metrics, here counters kept by name.
package com.wily.introscope.agent.stat;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class DataAccumulatorFactory {

	private final ConcurrentMap<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();

	public ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) {
		final AtomicLong counter = counters.computeIfAbsent(name, key -> new AtomicLong());
		return () -> counter.incrementAndGet();
	}

	/**
	 * The incidents counted under the name; 0 for a name never counted.
	 */
	public long getCount(String name) {
		AtomicLong counter = counters.get(name);
		return counter == null ? 0 : counter.get();
	}
}
