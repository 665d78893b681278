/*
 * Checks that the client blame point tracer names the traced component from its template and also
 * adds the namespace, service and operation name to the blame stack parameters of the current
 * thread. Those parameters are kept per thread across tests, so setUp clears them first.
 */
package com.ca.apm.extensions.springws;

import static org.junit.Assert.assertEquals;

import com.ca.apm.extensions.AgentTestSupport;
import com.ca.apm.extensions.springws.nameformatter.SpringWsClientNameFormatter;
import com.wily.introscope.agent.blame.VirtualStack;
import org.junit.Before;
import org.junit.Test;

import java.util.Map;

public class SpringWebServiceBlamePointTracerTest extends AgentTestSupport {

	private Map<String, String> blameStack;

	@Before
	public void setUp() throws Exception {
		startAgent();
		blameStack = VirtualStack.getExtraParameters();
		blameStack.clear();
	}

	@Test
	public void blamePointNamesTheComponentAndTagsTheBlameStack() throws Exception {
		String name = nameOf(SpringWsClientNameFormatter.class, "WebServices|Client|{namespace}|{servicename}|{operationname}",
				call(null, null, saajMessage(ORDER_PAYLOAD)));
		assertEquals("WebServices|Client|urn_shop|UnknownService|getOrder", name);
		assertEquals("urn_shop", blameStack.get("namespace"));
		// The order payload carries no service name, so UnknownService is expected both in the
		// name and under the service key.
		assertEquals("UnknownService", blameStack.get("service"));
		assertEquals("getOrder", blameStack.get("operationname"));
	}

	@Test
	public void withoutAnOperationNameTheProbedMethodNameIsUsed() throws Exception {
		// The template has no {operationname}, yet the blame stack still gets an operation name,
		// which is expected to be the probe's method name.
		nameOf(SpringWsClientNameFormatter.class, "WebServices|Client|{namespace}", call(null, null, saajMessage(ORDER_PAYLOAD)));
		assertEquals(PROBE.getProbeMethodName(), blameStack.get("operationname"));
	}
}
