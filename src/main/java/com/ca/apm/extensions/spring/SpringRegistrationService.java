package com.ca.apm.extensions.spring;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IDynamicService;

import java.util.Map;

/**
 * Introscope's Dynamic Agent Service to handle Spring specific initializations.
 * Specifically it reads the agent properties that enable or disable
 * Spring extension features.
 */
public class SpringRegistrationService implements IDynamicService {

	/**
	 * Returned to the agent's dynamic service loader as the service interface version.
	 */
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	@Override
	public void IAgentService_startService(IAgent agent, Map arg1) throws Exception {
		// Until this runs, every SpringUtils flag getter returns false, including the flags that
		// default to true.
		SpringUtils.initProperties(agent);
	}

	@Override
	public void IAgentService_stopService(IAgent arg0) throws Exception {		
	}

}
