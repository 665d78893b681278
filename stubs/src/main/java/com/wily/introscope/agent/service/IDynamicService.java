// Stand-in for the monitoring agent's API: a service the agent starts once and stops at shutdown.
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

public interface IDynamicService {

	void IAgentService_startService(IAgent agent, Map parameters) throws Exception;

	void IAgentService_stopService(IAgent agent) throws Exception;
}
