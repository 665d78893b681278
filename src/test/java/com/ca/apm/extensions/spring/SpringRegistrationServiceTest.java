/*
 * Starts the registration service on a new agent and checks the five SpringUtils flags it reads
 * from the agent properties: four correlation flags that default to on, and a connection-URL flag
 * that defaults to off.
 */
package com.ca.apm.extensions.spring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.apm.extensions.AgentTestSupport;
import org.junit.Test;

public class SpringRegistrationServiceTest extends AgentTestSupport {

	@Test
	public void startingTheServiceReadsTheFlagsWithTheirDefaults() throws Exception {
		startAgent();
		assertTrue(SpringUtils.correlationHttpInsertionEnabled());
		assertTrue(SpringUtils.correlationHttpReadEnabled());
		assertTrue(SpringUtils.correlationJmsInsertionEnabled());
		assertTrue(SpringUtils.correlationJmsReadEnabled());
		assertFalse(SpringUtils.connectionUrlEnabled());
	}

	@Test
	public void propertiesSetInTheAgentWinOverTheDefaults() throws Exception {
		// The JMS read value is the upper-case FALSE and must still turn the flag off, so the
		// value is expected to be read without regard to case; HTTP read is not set and keeps its
		// default of on.
		startAgent("com.wily.introscope.agent.httpheaderinsertion.enabled", "false",
				"com.wily.introscope.agent.jmsheaderread.enabled", "FALSE",
				"extension.spring.connectionurl.enabled", "true");
		assertFalse(SpringUtils.correlationHttpInsertionEnabled());
		assertTrue(SpringUtils.correlationHttpReadEnabled());
		assertFalse(SpringUtils.correlationJmsReadEnabled());
		assertTrue(SpringUtils.connectionUrlEnabled());
	}
}
