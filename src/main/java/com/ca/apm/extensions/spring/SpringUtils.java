/*
 * Holds agent-wide Spring extension settings and small helpers shared by the tracers.
 * initProperties reads five boolean agent properties into static fields, and the five accessor
 * methods return those cached values. Because of this, every accessor reports false until
 * initProperties has run. The other helpers clean resource names, fetch the agent through
 * AgentShim and invoke a public method reflectively by name.
 */
package com.ca.apm.extensions.spring;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SpringUtils {
	
	/**
	 * Property keys read in initProperties, each mapped to one static flag below.
	 */
	private static final String COM_WILY_INTROSCOPE_AGENT_HTTPHEADERINSERTION_ENABLED = "com.wily.introscope.agent.httpheaderinsertion.enabled";
	private static final String COM_WILY_INTROSCOPE_AGENT_HTTPHEADERREAD_ENABLED = "com.wily.introscope.agent.httpheaderread.enabled";
	private static final String COM_WILY_INTROSCOPE_AGENT_JMSHEADERINSERTION_ENABLED = "com.wily.introscope.agent.jmsheaderinsertion.enabled";
	private static final String COM_WILY_INTROSCOPE_AGENT_JMSHEADERREAD_ENABLED = "com.wily.introscope.agent.jmsheaderread.enabled";
	private static final String EXTENSION_SPRING_CONNECTIONURL_ENABLED = "extension.spring.connectionurl.enabled";
	
	/**
	 * Characters that are not allowed in resource names; they are replaced by '_'.
	 */
	public static final char[] kIllegalResourceChars = { ':','|'};

	/**
	 * Delegates to StringUtils, passing kIllegalResourceChars and '_' as the replacement
	 * character.
	 */
	public static String formatToBeResourceSafe(String toClean) {
		return StringUtils.replaceIllegalChars(toClean, kIllegalResourceChars,
				'_');
	}
	
	public static final String CORID = "CorID";
	
	public static final String VERSION = "3.3";
	
	/**
	 * Looks up a public method by name and parameter types on the runtime class of
	 * targetToInvokeOn, so inherited methods are found too. It then calls the method with args and
	 * returns its result, which is null for a void method. A null target fails with
	 * NullPointerException at getClass, and an exception thrown by the called method comes back
	 * wrapped in InvocationTargetException.
	 */
	public static Object invokeMethodOnObject(Object targetToInvokeOn,
			String methodName, Class[] parameterTypes, Object[] args)
			throws NoSuchMethodException, SecurityException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		Class clazz = targetToInvokeOn.getClass();
		Method method =  getMethod(clazz, methodName, parameterTypes);
	    // Lets the call go through when a public method is declared in a class that is not itself
	    // public, a case where invoke would otherwise throw IllegalAccessException.
	    method.setAccessible(true);
		return method.invoke(targetToInvokeOn, args);
	}

	
	private static Method getMethod(Class clz, String methodName, Class[] parameterTypes) throws NoSuchMethodException,
			SecurityException, IllegalArgumentException {			
		
		// Class.getMethod searches only public members, including inherited ones, and treats a
		// null parameterTypes as no parameters.
		return clz.getMethod(methodName, parameterTypes);
	}
	
	public static IAgent getAgent() throws AgentNotAvailableException {
		return AgentShim.getAgent();
	}
	
	/**
	 * Cached property values that stay false, the Java default, until initProperties is called.
	 */
	private static boolean httpInsertion;
	private static boolean httpHeaderRead;
	private static boolean jmsHeaderInsertion;
	private static boolean jmsHeaderRead;
	private static boolean connectionUrl;
	
	/**
	 * Reads each property through the agent's indexed properties. The second argument is true for
	 * the four header flags and false for connectionUrl. Calling this again overwrites all five
	 * flags.
	 */
	public static void initProperties(IAgent agent) {
		
		httpInsertion = agent.IAgent_getIndexedProperties()
		.safeGetBooleanProperty(
				COM_WILY_INTROSCOPE_AGENT_HTTPHEADERINSERTION_ENABLED,
				true,
				agent.IAgent_getModuleFeedback(),
				agent.IAgent_getStringLocalizer());
		
		httpHeaderRead = agent.IAgent_getIndexedProperties()
		.safeGetBooleanProperty(
				COM_WILY_INTROSCOPE_AGENT_HTTPHEADERREAD_ENABLED,
				true,
				agent.IAgent_getModuleFeedback(),
				agent.IAgent_getStringLocalizer());
		
		jmsHeaderInsertion = agent.IAgent_getIndexedProperties()
		.safeGetBooleanProperty(
				COM_WILY_INTROSCOPE_AGENT_JMSHEADERINSERTION_ENABLED,
				true,
				agent.IAgent_getModuleFeedback(),
				agent.IAgent_getStringLocalizer());
		
		jmsHeaderRead = agent.IAgent_getIndexedProperties()
		.safeGetBooleanProperty(
				COM_WILY_INTROSCOPE_AGENT_JMSHEADERREAD_ENABLED,
				true,
				agent.IAgent_getModuleFeedback(),
				agent.IAgent_getStringLocalizer());
		
		connectionUrl = agent.IAgent_getIndexedProperties()
		.safeGetBooleanProperty(
				EXTENSION_SPRING_CONNECTIONURL_ENABLED,
				false,
				agent.IAgent_getModuleFeedback(),
				agent.IAgent_getStringLocalizer());
		
	}
	
	public static boolean correlationHttpInsertionEnabled() {
		return httpInsertion;
	}
	
	public static boolean correlationHttpReadEnabled() {
		return httpHeaderRead;
	}
	
	public static boolean correlationJmsInsertionEnabled() {
		return jmsHeaderInsertion;
	}
	
	public static boolean correlationJmsReadEnabled() {
		return jmsHeaderRead;
	}
	
	public static boolean connectionUrlEnabled() {
		return connectionUrl;
	}
}
