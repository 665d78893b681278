// Stand-in for the monitoring agent's API: a metric that counts incidents.
package com.wily.introscope.agent.stat;

public interface ILongIntervalCounterDataAccumulator {

	void ILongIntervalCounterDataAccumulator_addSingleIncident();
}
