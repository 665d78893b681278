/*
 * Tests how a CorID value moves through the correlation tracers. A server-side tracer reads it
 * from an incoming request and keeps it for the current thread, and a client-side tracer later
 * writes it onto an outgoing request of one of several HTTP client libraries. Each test runs the
 * server and client tracers one after another on the same thread, so the CorID stored by one call
 * is the one the next outgoing call carries. Tracers are built by reflection with empty
 * parameters, and a new agent is started before every test.
 */
package com.ca.apm.extensions.springws.correlation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ca.apm.extensions.AgentTestSupport;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.client.methods.HttpPost;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.ws.transport.http.ClientHttpRequestConnection;
import org.springframework.ws.transport.http.HttpComponentsConnection;
import org.springframework.ws.transport.http.HttpComponentsMessageSender;
import org.springframework.ws.transport.http.HttpUrlConnection;
import org.springframework.ws.transport.http.HttpUrlConnectionMessageSender;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * CorID carried from an incoming request to the outgoing ones of the same thread.
 */
public class CorrelationTracerTest extends AgentTestSupport {

	private static final URI ENDPOINT = URI.create("http://localhost:8080/ws/orders");

	@Before
	public void setUp() throws Exception {
		startAgent();
	}

	/**
	 * Looks up the public constructor taking agent, parameters, probe and an Object, so a tracer
	 * class without it fails here with NoSuchMethodException instead of being skipped.
	 */
	private void trace(Class<? extends ASingleInstanceTracerFactoryHC> tracerClass, Object self, Object... arguments) throws Exception {
		trace(tracerClass.getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
				.newInstance(agent, new AttributeListing(), PROBE, null), call(self, arguments));
	}

	/**
	 * Builds a POST to /ws/orders whose CorID comes from a header, from a request attribute, or
	 * from neither. A null header is not added at all, and setting a null attribute counts as
	 * having no attribute under the servlet rules.
	 */
	private static MockHttpServletRequest incoming(String header, String attribute) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ws/orders");
		if (header != null) {
			request.addHeader("CorID", header);
		}
		request.setAttribute("CorID", attribute);
		return request;
	}

	/**
	 * The CorID that the next outgoing Spring-WS call of this thread carries.
	 */
	private String outgoingCorId() throws Exception {
		// An Apache HttpComponents connection is used so that the inserted header can be read back
		// from its HttpPost.
		HttpComponentsConnection connection = (HttpComponentsConnection) new HttpComponentsMessageSender().createConnection(ENDPOINT);
		trace(SpringWsCorrelationTracer.class, null, connection);
		return connection.getHttpPost().getFirstHeader("CorID").getValue();
	}

	@Test
	public void springWsConnectionsGetTheThreadsCorId() throws Exception {
		trace(SpringWsServerCorrelationTracer.class, null, incoming("ws-1", null));
		HttpUrlConnection urlConnection = (HttpUrlConnection) new HttpUrlConnectionMessageSender().createConnection(ENDPOINT);
		trace(SpringWsCorrelationTracer.class, null, urlConnection);
		// HttpUrlConnection exposes the underlying java.net connection, where the inserted header
		// shows up as a request property.
		assertEquals("ws-1", urlConnection.getConnection().getRequestProperty("CorID"));
		assertEquals("ws-1", outgoingCorId());
	}

	@Test
	public void connectionOfAnotherClassWithAddRequestHeaderGetsTheHeader() throws Exception {
		trace(SpringWsServerCorrelationTracer.class, null, incoming("ws-2", null));
		ClientHttpRequest request = new SimpleClientHttpRequestFactory().createRequest(ENDPOINT, HttpMethod.POST);
		// ClientHttpRequestConnection is neither of the connection classes above; the test name
		// says it gets the header through its addRequestHeader method.
		trace(SpringWsCorrelationTracer.class, null, new ClientHttpRequestConnection(request));
		assertEquals("ws-2", request.getHeaders().getFirst("CorID"));
	}

	@Test
	public void insertionOffLeavesTheConnectionUntouched() throws Exception {
		// Restarting replaces the agent from setUp, so the flags are read again with HTTP header
		// insertion turned off.
		startAgent("com.wily.introscope.agent.httpheaderinsertion.enabled", "false");
		HttpUrlConnection urlConnection = (HttpUrlConnection) new HttpUrlConnectionMessageSender().createConnection(ENDPOINT);
		trace(SpringWsCorrelationTracer.class, null, urlConnection);
		assertNull(urlConnection.getConnection().getRequestProperty("CorID"));
	}

	@Test
	public void incomingCorIdIsCarriedByTheNextOutgoingCall() throws Exception {
		// Each server tracer replaces the thread's CorID, so every outgoing call carries the
		// latest incoming value; Spring remoting takes it from the request attribute, not from a
		// header.
		trace(SpringWsServerCorrelationTracer.class, null, incoming("server-ws", null));
		assertEquals("server-ws", outgoingCorId());
		trace(HttpServerCorrelationTracer.class, null, incoming("servlet", null));
		assertEquals("servlet", outgoingCorId());
		trace(SpringRemotingCorrelationTracer.class, null, incoming(null, "remoting"));
		assertEquals("remoting", outgoingCorId());
	}

	@Test
	public void requestWithoutCorIdLeavesTheThreadsIdUntouched() throws Exception {
		// Once "kept" is stored, requests with neither header nor attribute must not clear or
		// replace it, for any of the three server tracers.
		trace(HttpServerCorrelationTracer.class, null, incoming("kept", null));
		trace(SpringWsServerCorrelationTracer.class, null, incoming(null, null));
		trace(HttpServerCorrelationTracer.class, null, incoming(null, null));
		trace(SpringRemotingCorrelationTracer.class, null, incoming(null, null));
		assertEquals("kept", outgoingCorId());
	}

	@Test
	public void outgoingHttpClientRequestsGetTheThreadsCorId() throws Exception {
		trace(HttpServerCorrelationTracer.class, null, incoming("http-1", null));
		HttpPost httpPost = new HttpPost(ENDPOINT);
		// Each tracer finds its request at a different place: third argument for the two Apache
		// clients, second for HttpURLConnection, and the call's this for the Spring REST request.
		trace(HttpPostCorrelationTracer.class, null, null, null, httpPost);
		assertEquals("http-1", httpPost.getFirstHeader("CorID").getValue());

		PostMethod postMethod = new PostMethod(ENDPOINT.toString());
		trace(PostMethodCorrelationTracer.class, null, null, null, postMethod);
		// Commons HttpClient's PostMethod gets the CorID as a request parameter, not as a header.
		assertEquals("http-1", postMethod.getParameter("CorID").getValue());

		HttpURLConnection urlConnection = (HttpURLConnection) new URL(ENDPOINT.toString()).openConnection();
		trace(HttpUrlConnectionCorrelationTracer.class, null, null, urlConnection);
		assertEquals("http-1", urlConnection.getRequestProperty("CorID"));

		ClientHttpRequest restRequest = new SimpleClientHttpRequestFactory().createRequest(ENDPOINT, HttpMethod.GET);
		trace(SpringRestCorrelationTracer.class, restRequest);
		assertEquals("http-1", restRequest.getHeaders().getFirst("CorID"));
	}
}
