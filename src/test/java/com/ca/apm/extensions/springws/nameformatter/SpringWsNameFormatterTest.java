/*
 * Checks the Spring-WS and Spring remoting name formatters against one template with {namespace}
 * and {operationname}. For SOAP calls both parts come from the root element of the payload, which
 * is in namespace urn:shop and named getOrder. This holds for SAAJ and Axiom messages, and whether
 * the message is passed directly or as the request of a message context. An agent flag switches
 * the client to naming by connection URL, and an unsupported message class gives fixed unknown
 * names. setUp starts a new agent and creates an HttpURLConnection-based connection to a local
 * URL; it is only passed as an argument.
 */
package com.ca.apm.extensions.springws.nameformatter;

import static org.junit.Assert.assertEquals;

import com.ca.apm.extensions.AgentTestSupport;
import com.wily.introscope.agent.trace.InvocationData;
import org.junit.Before;
import org.junit.Test;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.ws.pox.dom.DomPoxMessageFactory;
import org.springframework.ws.soap.axiom.AxiomSoapMessageFactory;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.http.HttpUrlConnectionMessageSender;

import java.net.URI;

public class SpringWsNameFormatterTest extends AgentTestSupport {

	private static final String TEMPLATE = "WebServices|{namespace}|{operationname}";

	private WebServiceConnection connection;

	@Before
	public void setUp() throws Exception {
		startAgent();
		connection = new HttpUrlConnectionMessageSender().createConnection(new URI("http://localhost:8080/ws/orders"));
	}

	@Test
	public void clientCallIsNamedFromTheSaajBody() throws Exception {
		assertEquals("WebServices|urn_shop|getOrder",
				nameOf(SpringWsClientNameFormatter.class, TEMPLATE, call(null, connection, saajMessage(ORDER_PAYLOAD))));
	}

	@Test
	public void clientCallIsNamedFromTheAxiomBody() throws Exception {
		assertEquals("WebServices|urn_shop|getOrder", nameOf(SpringWsClientNameFormatter.class, TEMPLATE,
				call(null, connection, message(new AxiomSoapMessageFactory(), ORDER_PAYLOAD))));
	}

	@Test
	public void clientCallIsNamedFromTheConnectionUrlWhenEnabled() throws Exception {
		startAgent("extension.spring.connectionurl.enabled", "true");
		// With the flag on, the namespace becomes the connection URL with its colons turned into
		// underscores, and the operation name becomes the URL path; the payload is not used.
		assertEquals("WebServices|http_//localhost_8080/ws/orders|/ws/orders",
				nameOf(SpringWsClientNameFormatter.class, TEMPLATE, call(null, connection, saajMessage(ORDER_PAYLOAD))));
	}

	@Test
	public void unsupportedMessageClassGivesUnknownNames() throws Exception {
		Object poxMessage = new DomPoxMessageFactory().createWebServiceMessage();
		// A POX message is an unsupported class, so both parts fall back to their unknown values.
		assertEquals("WebServices|UnknownService|UnknownOperationName",
				nameOf(SpringWsClientNameFormatter.class, TEMPLATE, call(null, connection, poxMessage)));
	}

	@Test
	public void illegalCharactersBecomeUnderscores() throws Exception {
		String payload = "<ns:get xmlns:ns=\"urn:shop|orders\"/>";
		// The pipe separates the parts of a metric name, so the one inside the namespace must
		// become an underscore, like the colon.
		assertEquals("WebServices|urn_shop_orders|get",
				nameOf(SpringWsClientNameFormatter.class, TEMPLATE, call(null, connection, saajMessage(payload))));
	}

	@Test
	public void valuesAlreadyInTheInvocationDataAreReused() throws Exception {
		InvocationData data = call(null, connection, saajMessage(ORDER_PAYLOAD));
		// A namespace already stored under this key in the call's data is used instead of the one
		// parsed from the body, and its colon is still replaced.
		data.put("com.wily.powerpack.webservices.trace.NamespaceKey", "urn:known");
		assertEquals("WebServices|urn_known|getOrder", nameOf(SpringWsClientNameFormatter.class, TEMPLATE, data));
	}

	@Test
	public void serverCallIsNamedFromTheRequestOfItsMessageContext() throws Exception {
		assertEquals("WebServices|urn_shop|getOrder",
				nameOf(SpringWsServerNameFormatter.class, TEMPLATE, call(null, messageContext())));
	}

	@Test
	public void faultedClientCallIsNamedFromTheRequestOfItsMessageContext() throws Exception {
		assertEquals("WebServices|urn_shop|getOrder",
				nameOf(SpringWsFaultNameFormatter.class, TEMPLATE, call(null, connection, messageContext())));
	}

	@Test
	public void failedClientCallIsNamedFromItsMessage() throws Exception {
		assertEquals("WebServices|urn_shop|getOrder",
				nameOf(SpringWSErrorNameFormatter.class, TEMPLATE, call(null, connection, saajMessage(ORDER_PAYLOAD))));
	}

	@Test
	public void remotingCallIsNamedFromServiceUrlAndMethod() throws Exception {
		HttpInvokerProxyFactoryBean configuration = new HttpInvokerProxyFactoryBean();
		configuration.setServiceUrl("http://localhost:8080/remoting/OrderService");
		RemoteInvocation invocation = new RemoteInvocation("findOrder", new Class<?>[0], new Object[0]);
		// For Spring remoting, the namespace is the proxy's service URL with its colons replaced,
		// and the operation is the invoked method's name.
		assertEquals("WebServices|http_//localhost_8080/remoting/OrderService|findOrder",
				nameOf(SpringClientFormatter.class, TEMPLATE, call(null, configuration, invocation)));
	}

	@Test
	public void remotingCallWithAnotherArgumentCountIsNamedDefault() throws Exception {
		RemoteInvocation invocation = new RemoteInvocation("findOrder", new Class<?>[0], new Object[0]);
		// With the invocation as the only argument, instead of configuration plus invocation, both
		// parts fall back to default.
		assertEquals("WebServices|default|default", nameOf(SpringClientFormatter.class, TEMPLATE, call(null, invocation)));
	}
}
