package com.ca.apm.extensions;

import com.ca.apm.extensions.spring.SpringRegistrationService;
import com.ca.apm.extensions.springws.SpringWebServiceBlamePointTracer;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.context.DefaultMessageContext;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.xml.transform.StringSource;

import java.util.HashMap;
import java.util.Properties;

import javax.xml.soap.MessageFactory;
import javax.xml.transform.TransformerFactory;

/**
 * Plays the agent for the tests: starts the extension's service on the stand-in agent, creates
 * tracers with their parameters and calls them as the agent does.
 */
public abstract class AgentTestSupport {

	/**
	 * Names in the tests come from this payload: the namespace urn:shop becomes urn_shop once the
	 * colon turns to an underscore, and the root element gives the operation getOrder.
	 */
	protected static final String ORDER_PAYLOAD = "<ns:getOrder xmlns:ns=\"urn:shop\"><ns:id>42</ns:id></ns:getOrder>";

	protected static final ProbeIdentification PROBE = new ProbeIdentification("com.example.Probed", "probedMethod");

	protected Agent agent;

	/**
	 * A new agent with the given property keys and values, and the extension's service started on it.
	 */
	protected void startAgent(String... keysAndValues) throws Exception {
		// Each call builds a new agent and makes it the one AgentShim hands out. A later
		// startAgent in a test therefore replaces the agent started in setUp, together with its
		// counters.
		agent = new Agent(putAll(new Properties(), keysAndValues));
		// The service reads its flags from the agent properties when it starts, so the properties
		// must be in place before this call. The service gets an empty parameter map.
		new SpringRegistrationService().IAgentService_startService(agent, new HashMap<String, String>());
	}

	protected static AttributeListing parameters(String template, Class<?> nameFormatter, String... keysAndValues) {
		AttributeListing parameters = new AttributeListing();
		parameters.setProperty(ASingleInstanceTracerFactoryHC.NAME_PARAMETER, template);
		parameters.setProperty(ASingleInstanceTracerFactoryHC.NAME_FORMATTER_PARAMETER, nameFormatter.getName());
		return putAll(parameters, keysAndValues);
	}

	private static <T extends Properties> T putAll(T properties, String... keysAndValues) {
		// Keys and values must come in pairs. An odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return properties;
	}

	/**
	 * The varargs become the call's arguments. call(null, null, m) makes m the second argument,
	 * with null before it, while call(x) gives an empty argument list.
	 */
	protected static InvocationData call(Object self, Object... arguments) {
		return new InvocationData(PROBE, self, arguments);
	}

	/**
	 * Runs the tracer's start and finish around the call, as the agent does.
	 */
	protected static InvocationData trace(ASingleInstanceTracerFactoryHC tracer, InvocationData call) {
		// Both steps use tracer index 0, the slot that nameOf reads the component name back from.
		tracer.ITracer_startTrace(0, call);
		tracer.ITracer_finishTrace(0, call);
		return call;
	}

	/**
	 * The name a client blame point gives the call when the formatter fills the template.
	 */
	protected String nameOf(Class<?> nameFormatter, String template, InvocationData call) {
		trace(new SpringWebServiceBlamePointTracer(agent, parameters(template, nameFormatter), PROBE, null), call);
		return call.getComponentNameAt(0);
	}

	protected static SoapMessage message(WebServiceMessageFactory factory, String payload) throws Exception {
		SoapMessage message = (SoapMessage) factory.createWebServiceMessage();
		// An identity transform writes the XML into the message body.
		TransformerFactory.newInstance().newTransformer().transform(new StringSource(payload), message.getPayloadResult());
		return message;
	}

	private static SaajSoapMessageFactory saajFactory() throws Exception {
		return new SaajSoapMessageFactory(MessageFactory.newInstance());
	}

	protected static SoapMessage saajMessage(String payload) throws Exception {
		return message(saajFactory(), payload);
	}

	/**
	 * A server's message context for the order request, answered with SAAJ messages.
	 */
	protected static DefaultMessageContext messageContext() throws Exception {
		// The order payload is the request. getResponse later creates the response from the SAAJ
		// factory passed here.
		return new DefaultMessageContext(saajMessage(ORDER_PAYLOAD), saajFactory());
	}
}
