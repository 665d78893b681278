// Plays the monitoring agent for one Spring-WS client call: starts the extension's service with
// the agent properties taken from the system properties, builds a SAAJ request from a file and a
// connection to a URL (nothing is sent), runs the client blame point and the correlation tracer
// around the call, and prints what they left behind.
package example;

import com.ca.apm.extensions.spring.SpringRegistrationService;
import com.ca.apm.extensions.springws.SpringWebServiceBlamePointTracer;
import com.ca.apm.extensions.springws.correlation.SpringWsCorrelationTracer;
import com.ca.apm.extensions.springws.nameformatter.SpringWsClientNameFormatter;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.ws.transport.http.HttpUrlConnection;
import org.springframework.ws.transport.http.HttpUrlConnectionMessageSender;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

import javax.xml.soap.MessageFactory;

public class SpringWsClientCall {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: SpringWsClientCall <SOAP request file> <endpoint URL>");
			System.exit(2);
		}
		Agent agent = new Agent(System.getProperties());
		new SpringRegistrationService().IAgentService_startService(agent, new HashMap<String, String>());

		WebServiceMessage request;
		try (InputStream in = new FileInputStream(args[0])) {
			request = new SaajSoapMessageFactory(MessageFactory.newInstance()).createWebServiceMessage(in);
		}
		HttpUrlConnection connection = (HttpUrlConnection) new HttpUrlConnectionMessageSender().createConnection(new URI(args[1]));

		ProbeIdentification probe = new ProbeIdentification("org.springframework.ws.client.core.WebServiceTemplate", "sendRequest");
		AttributeListing blamePoint = new AttributeListing();
		blamePoint.setProperty(ASingleInstanceTracerFactoryHC.NAME_PARAMETER, "WebServices|Client|{namespace}|{operationname}");
		blamePoint.setProperty(ASingleInstanceTracerFactoryHC.NAME_FORMATTER_PARAMETER, SpringWsClientNameFormatter.class.getName());
		ASingleInstanceTracerFactoryHC[] tracers = {
				new SpringWebServiceBlamePointTracer(agent, blamePoint, probe, null),
				new SpringWsCorrelationTracer(agent, new AttributeListing(), probe, null) };

		InvocationData call = new InvocationData(probe, null, new Object[] { connection, request });
		for (int i = 0; i < tracers.length; i++) {
			tracers[i].ITracer_startTrace(i, call);
		}
		for (int i = tracers.length - 1; i >= 0; i--) {
			tracers[i].ITracer_finishTrace(i, call);
		}

		System.out.println("metric name: " + call.getComponentNameAt(0));
		System.out.println("blame stack: " + VirtualStack.getExtraParameters());
		System.out.println("CorID: " + connection.getConnection().getRequestProperty("CorID"));
	}
}
