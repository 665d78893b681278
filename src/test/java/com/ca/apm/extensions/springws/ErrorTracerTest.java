/*
 * Checks the error tracers. Each test builds one tracer from a name template and a name formatter,
 * runs its start and finish around a call, and then reads three results held by the agent: the
 * counter under the formatted name, the component tracer's boundary error count, and the messages
 * of flagged error snapshots. Counters start at zero because startAgent builds a new agent, with
 * its own counters, for every test. Calls that return normally, or whose response carries no
 * fault, are expected to count nothing.
 */
package com.ca.apm.extensions.springws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.apm.extensions.AgentTestSupport;
import com.ca.apm.extensions.springws.nameformatter.SpringWsClientNameFormatter;
import com.ca.apm.extensions.springws.nameformatter.SpringWsFaultNameFormatter;
import com.ca.apm.extensions.springws.nameformatter.SpringWsServerNameFormatter;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import org.junit.Before;
import org.junit.Test;
import org.springframework.ws.context.DefaultMessageContext;
import org.springframework.ws.soap.SoapMessage;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The tracers that count errors: each counts under its formatted name and, unless told otherwise,
 * flags an error snapshot.
 */
public class ErrorTracerTest extends AgentTestSupport {

	private static final String TEMPLATE = "WebServices|{namespace}|{operationname}:Errors Per Interval";
	/**
	 * The namespace urn:shop appears as urn_shop, so the colon is expected to become an underscore
	 * in the metric name.
	 */
	private static final String NAME = "WebServices|urn_shop|getOrder:Errors Per Interval";

	private List<String> snapshots;
	private DefaultMessageContext messageContext;

	@Before
	public void setUp() throws Exception {
		startAgent();
		snapshots = ErrorSnapshotFeatureFactory.getFlaggedErrors();
		// The snapshot list is static and outlives the agent, so it is emptied before each test,
		// or snapshots.get(0) could return an earlier test's message.
		snapshots.clear();
		messageContext = messageContext();
	}

	private long errorCount() {
		return agent.IAgent_getDataAccumulatorFactory().getCount(NAME);
	}

	private void assertCountedOnce() {
		assertEquals(1, errorCount());
		assertEquals(1, agent.IAgent_getComponentTracer().getBoundaryErrorCount());
	}

	private InvocationData thrownClientCall(String message) throws Exception {
		// The SOAP message is argument 1; argument 0 is null here, where the name-formatter tests
		// pass a connection.
		InvocationData call = call(null, null, saajMessage(ORDER_PAYLOAD));
		call.setThrownException(new IOException(message));
		return call;
	}

	@Test
	public void clientCallThatThrewIsCountedWithASnapshot() throws Exception {
		trace(new SpringWSCliExcErrorTracer(agent, parameters(TEMPLATE, SpringWsClientNameFormatter.class), PROBE, null),
				thrownClientCall("Connection refused"));
		assertCountedOnce();
		// The snapshot text is the formatted name, then a colon, then the exception's message.
		assertEquals("Web Service Exception at WebServices|urn_shop|getOrder:Connection refused", snapshots.get(0));
	}

	@Test
	public void summaryCountsWithoutSnapshotAndNormalReturnCountsNothing() throws Exception {
		ASingleInstanceTracerFactoryHC tracer = new SpringWSCliExcErrorTracer(agent,
				parameters(TEMPLATE, SpringWsClientNameFormatter.class, "summary", "TRUE"), PROBE, null);
		trace(tracer, call(null, null, saajMessage(ORDER_PAYLOAD)));
		// The first call has no thrown exception and must leave the counter at 0; only the second
		// call below may count.
		assertEquals(0, errorCount());
		trace(tracer, thrownClientCall("Connection refused"));
		assertCountedOnce();
		assertTrue(snapshots.isEmpty());
	}

	@Test
	public void soapFaultReceivedByAClientIsCountedWithASnapshot() throws Exception {
		trace(new SpringWsFaultTracer(agent, parameters(TEMPLATE, SpringWsFaultNameFormatter.class), PROBE, null),
				call(null, null, messageContext));
		assertCountedOnce();
		assertEquals("SOAP Fault: On WebServices|urn_shop|getOrder", snapshots.get(0));
	}

	@Test
	public void serverResponseWithAFaultIsCountedWithItsReason() throws Exception {
		ASingleInstanceTracerFactoryHC tracer = new SpringWsServerFaultTracer(agent, parameters(TEMPLATE, SpringWsServerNameFormatter.class), PROBE, null);
		trace(tracer, call(null, messageContext));
		// The first trace sees a response with no fault and counts nothing; getResponse then
		// returns the context's response, creating it with the SAAJ factory if none exists yet,
		// and a client fault is added to its body.
		assertEquals(0, errorCount());
		((SoapMessage) messageContext.getResponse()).getSoapBody().addClientOrSenderFault("Order unknown", Locale.ENGLISH);
		trace(tracer, call(null, messageContext));
		assertCountedOnce();
		// The name sits between a "SOAP Fault:" prefix and the fault reason string added above.
		assertEquals("SOAP Fault: ON SOAP Fault:WebServices|urn_shop|getOrder:Order unknown", snapshots.get(0));
	}

	@Test
	public void exceptionRaisedByAServerEndpointIsCounted() throws Exception {
		ASingleInstanceTracerFactoryHC tracer = new SpringWsServerExceptionTracer(agent, parameters(TEMPLATE, SpringWsServerNameFormatter.class), PROBE, null);
		// The arguments are the context, an endpoint and the thrown exception; a null fourth
		// argument stands for a normal return and must count nothing.
		trace(tracer, call(null, messageContext, new Object(), null));
		assertEquals(0, errorCount());
		trace(tracer, call(null, messageContext, new Object(), new IllegalStateException("Order store down")));
		assertCountedOnce();
		assertEquals("SOAP Fault: ON WebServices|urn_shop|getOrder:Order store down", snapshots.get(0));
	}
}
