package com.ca.apm.extensions.springws;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reflection helpers that read the operation and namespace from a Spring-WS message or connection
 * without linking against Spring-WS, SAAJ or Axiom. Every lookup is by class or method name, so a
 * renamed type shows up as NoSuchMethodException or an "Unsupported class" exception.
 */
public final class SpringWsUtils {

    private static final String ORG_SPRINGFRAMEWORK_WS_TRANSPORT_HTTP_COMMONS_HTTP_CONNECTION = "org.springframework.ws.transport.http.CommonsHttpConnection";

    private static final String ORG_SPRINGFRAMEWORK_WS_TRANSPORT_HTTP_HTTP_URL_CONNECTION = "org.springframework.ws.transport.http.HttpUrlConnection";

    /**
     * Derive the operation
     * 
     * @param webServiceMessageRequest
     *            - request
     * @return - operation
     * @throws Exception
     *             - throws Exception
     */
    public static String getOperationFromWebServiceMessage(Object webServiceMessageRequest) throws Exception {

        // Only the exact SAAJ and Axiom message class names are matched, so a subclass of either
        // falls through to the exception. A null request throws NullPointerException.
        if (webServiceMessageRequest.getClass().getName().equals("org.springframework.ws.soap.saaj.SaajSoapMessage"))
        {
            return getOperationNameForSaaj(webServiceMessageRequest);
        } else if (webServiceMessageRequest.getClass().getName().equals("org.springframework.ws.soap.axiom.AxiomSoapMessage"))
        {
            return getOperationNameForAxiom(webServiceMessageRequest);
        } else
        {
            throw new Exception("Unsupported class: " + webServiceMessageRequest.getClass().getName());
        }
    }

    /**
     * Derive Namespace
     * 
     * @param webServiceMessageRequest
     *            - request
     * @return - namespace
     * @throws Exception
     *             - for errors
     */
    public static String getNamespaceFromWebServiceMessage(Object webServiceMessageRequest) throws Exception {
        // The same exact-name dispatch as getOperationFromWebServiceMessage; keep the two lists in
        // step.
        if (webServiceMessageRequest.getClass().getName().equals("org.springframework.ws.soap.saaj.SaajSoapMessage"))
        {
            return getNamespaceForSaaj(webServiceMessageRequest);
        } else if (webServiceMessageRequest.getClass().getName().equals("org.springframework.ws.soap.axiom.AxiomSoapMessage"))
        {
            return getNamespaceForAxiom(webServiceMessageRequest);
        } else
        {
            throw new Exception("Unsupported class: " + webServiceMessageRequest.getClass().getName());
        }
    }

    /**
     * Axiom specific implementation
     * 
     * @param webServiceMessageRequest
     *            - request
     * @return - operation name
     * @throws SecurityException
     *             -
     * @throws IllegalArgumentException
     *             -
     * @throws NoSuchMethodException
     *             -
     * @throws IllegalAccessException
     *             -
     * @throws InvocationTargetException
     *             -
     */
    private static String getOperationNameForAxiom(Object webServiceMessageRequest) throws SecurityException,
            IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {

        Object axiomMessage = invokeMethodOnObject(webServiceMessageRequest, "getAxiomMessage", null, null);
        Object soapEnvelope = invokeMethodOnObject(axiomMessage, "getSOAPEnvelope", null, null);

        // The envelope is first asked for the body's first element name directly. If it has no
        // such method, the fallback walks body, then first element, then local name.
        Object operationName = null;
        try
        {
            operationName = invokeMethodOnObject(soapEnvelope, "getSOAPBodyFirstElementLocalName", null, null);
        } catch (NoSuchMethodException e)
        {
            Object soapBody = invokeMethodOnObject(soapEnvelope, "getBody", null, null);
            Object firstElement = invokeMethodOnObject(soapBody, "getFirstElement", null, null);
            operationName = invokeMethodOnObject(firstElement, "getLocalName", null, null);
        }

        // A null result from either path throws NullPointerException here.
        return operationName.toString();
    }

    /**
     * SAAJ specific implementation
     * 
     * @param webServiceMessageRequest
     *            - req
     * @return - operation name
     * @throws SecurityException
     *             -
     * @throws IllegalArgumentException
     *             -
     * @throws NoSuchMethodException
     *             -
     * @throws IllegalAccessException
     *             -
     * @throws InvocationTargetException
     *             -
     */
    private static String getOperationNameForSaaj(Object webServiceMessageRequest) throws SecurityException,
            IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        Object saajMessage = invokeMethodOnObject(webServiceMessageRequest, "getSaajMessage", null, null);
        Object soapBody = invokeMethodOnObject(saajMessage, "getSOAPBody", null, null);
        Object iterator = invokeMethodOnObject(soapBody, "getChildElements", null, null);
        // The first child is tried first. If it has no getElementQName, such as a text node, the
        // second child is used instead. Only one extra child is tried. An empty body makes next
        // throw inside the iterator, which arrives wrapped in InvocationTargetException.
        Object soapBodyElement = invokeMethodOnObject(iterator, "next", null, null);
        Object qname;
        try
        {
            qname = invokeMethodOnObject(soapBodyElement, "getElementQName", null, null);
        } catch (NoSuchMethodException e)
        {
            soapBodyElement = invokeMethodOnObject(iterator, "next", null, null);
            qname = invokeMethodOnObject(soapBodyElement, "getElementQName", null, null);
        }
        Object operationName = invokeMethodOnObject(qname, "getLocalPart", null, null);
        return operationName.toString();
    }

    /**
     * Derive operation from Connection
     * 
     * @param webServiceConnectionRequest
     *            - request
     * @return - operation
     * @throws SecurityException
     *             -
     * @throws IllegalArgumentException
     *             -
     * @throws NoSuchMethodException
     *             -
     * @throws IllegalAccessException
     *             -
     * @throws InvocationTargetException
     *             -
     */
    public static String getOperationFromConnectionUrl(Object webServiceConnectionRequest) throws SecurityException,
            IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {

        Object connectionUrl = invokeMethodOnObject(webServiceConnectionRequest, "getUri", null, null);
        Object path = invokeMethodOnObject(connectionUrl, "getPath", null, null);

        return path.toString();

    }

    /**
     * Get Namespace from Axiom
     * 
     * @param webServiceMessageRequest
     *            - request
     * @return - namespace
     * @throws SecurityException
     *             -
     * @throws IllegalArgumentException
     *             -
     * @throws NoSuchMethodException
     *             -
     * @throws IllegalAccessException
     *             -
     * @throws InvocationTargetException
     *             -
     */
    private static String getNamespaceForAxiom(Object webServiceMessageRequest) throws SecurityException,
            IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {

        Object axiomMessage = invokeMethodOnObject(webServiceMessageRequest, "getAxiomMessage", null, null);
        Object soapEnvelope = invokeMethodOnObject(axiomMessage, "getSOAPEnvelope", null, null);

        // Both paths end in an object that has getNamespaceURI: either the envelope shortcut or
        // the first element's namespace.
        Object firstElementNamespace = null;
        try
        {
            firstElementNamespace = invokeMethodOnObject(soapEnvelope, "getSOAPBodyFirstElementNS", null, null);
        } catch (NoSuchMethodException e)
        {
            Object soapBody = invokeMethodOnObject(soapEnvelope, "getBody", null, null);
            Object firstElement = invokeMethodOnObject(soapBody, "getFirstElement", null, null);
            firstElementNamespace = invokeMethodOnObject(firstElement, "getNamespace", null, null);
        }

        Object namespace = invokeMethodOnObject(firstElementNamespace, "getNamespaceURI", null, null);
        return namespace.toString();

    }

    /**
     * Get Namespace from SAAJ
     * 
     * @param webServiceMessageRequest
     *            - request
     * @return - namespace
     * @throws SecurityException
     *             -
     * @throws IllegalArgumentException
     *             -
     * @throws NoSuchMethodException
     *             -
     * @throws IllegalAccessException
     *             -
     * @throws InvocationTargetException
     *             -
     */
    private static String getNamespaceForSaaj(Object webServiceMessageRequest) throws SecurityException,
            IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {

        Object saajMessage = invokeMethodOnObject(webServiceMessageRequest, "getSaajMessage", null, null);
        Object soapBody = invokeMethodOnObject(saajMessage, "getSOAPBody", null, null);
        Object iterator = invokeMethodOnObject(soapBody, "getChildElements", null, null);
        // The same first-or-second child rule as getOperationNameForSaaj, with the same limits.
        Object soapBodyElement = invokeMethodOnObject(iterator, "next", null, null);
        Object qname;
        try
        {
            qname = invokeMethodOnObject(soapBodyElement, "getElementQName", null, null);
        } catch (NoSuchMethodException e)
        {
            soapBodyElement = invokeMethodOnObject(iterator, "next", null, null);
            qname = invokeMethodOnObject(soapBodyElement, "getElementQName", null, null);
        }
        Object namespace = invokeMethodOnObject(qname, "getNamespaceURI", null, null);
        return namespace.toString();

    }

    /**
     * Get Namespace from connection URL
     * 
     * @param webServiceConnectionRequest
     *            - request
     * @return - namespace
     * @throws SecurityException
     *             -
     * @throws IllegalArgumentException
     *             -
     * @throws NoSuchMethodException
     *             -
     * @throws IllegalAccessException
     *             -
     * @throws InvocationTargetException
     *             -
     */
    public static String getNamespaceFromConnectionUrl(Object webServiceConnectionRequest) throws SecurityException,
            IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {

        Object connectionUrl = invokeMethodOnObject(webServiceConnectionRequest, "getUri", null, null);
        return connectionUrl.toString();

    }

    /**
     * Invoke the method on object
     * 
     * @param object
     *            - object
     * @param methodName
     *            - method name
     * @param parameterTypes
     *            - param type
     * @param args
     *            - args
     * @return - returned object
     * @throws NoSuchMethodException
     *             -
     * @throws SecurityException
     *             -
     * @throws IllegalArgumentException
     *             -
     * @throws IllegalAccessException
     *             -
     * @throws InvocationTargetException
     *             -
     */
    public static Object invokeMethodOnObject(Object object, String methodName, Class<?>[] parameterTypes, Object[] args)
            throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException
    {

        // getMethod finds only public methods, including inherited ones. A null parameterTypes
        // means a no-argument lookup, and a null args means an empty argument list. setAccessible
        // allows a public method declared on a non-public class to be called. An exception thrown
        // by the target arrives wrapped in InvocationTargetException. A null object throws
        // NullPointerException.
        Class<? extends Object> clazz = object.getClass();
        Method method = clazz.getMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(object, args);
    }

    /**
     * Invoke Declared method on object
     * 
     * @param object
     *            - object
     * @param methodName
     *            - name
     * @param parameterTypes
     *            - param types
     * @param args
     *            - args
     * @return - return object
     * @throws NoSuchMethodException
     *             -
     * @throws SecurityException
     *             -
     * @throws IllegalArgumentException
     *             -
     * @throws IllegalAccessException
     *             -
     * @throws InvocationTargetException
     *             -
     */

    public static Object invokeDeclaredMethodOnObject(Object object, String methodName, Class<?>[] parameterTypes, Object[] args)
            throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException
    {

        // getDeclaredMethod sees private methods, but only those declared on the runtime class
        // itself, not those on its superclasses. setAccessible is what lets a private one be
        // invoked.
        Class<? extends Object> clazz = object.getClass();
        Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(object, args);
    }

    /**
     * Is this Client HTTP Sender
     * 
     * @param clazz
     *            - client
     * @return - true if can assume is a client http sender. False else.
     */
    public static boolean isClientHttpSender(Class<?> clazz)
    {
        // Exact-name check against the two Spring-WS HTTP connection classes. Subclasses return
        // false.
        String connClassName = clazz.getName();
        if (connClassName.equals(ORG_SPRINGFRAMEWORK_WS_TRANSPORT_HTTP_HTTP_URL_CONNECTION))
        {
            return true;
        } else if (connClassName.equals(ORG_SPRINGFRAMEWORK_WS_TRANSPORT_HTTP_COMMONS_HTTP_CONNECTION))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Maps the regex text to its compiled Pattern. The map is created on first use.
     */
    private static ConcurrentHashMap<String, Pattern> matcherMap = null;

    /**
     * Get value based on what the regular expression parses
     * @param originalValue - the string being checked
     * @param regex - the regular expression
     * @param replacingFormat - the format to apply
     * @return - the string that is extracted
     */
    public static String getReplacedString(String originalValue, String regex, String replacingFormat)
    {
        String replacedValue = originalValue;
        // Replacement runs only when both regex and format are non-empty. Otherwise originalValue
        // is returned as given.
        if ((regex != null) && (!regex.isEmpty()) && (replacingFormat != null) && (!replacingFormat.isEmpty()))
        {
            Pattern pattern = null;
            // The first call creates the map and skips the lookup. Later calls reuse a stored
            // Pattern instead of compiling again; each call gets its own Matcher, since a
            // Matcher must not be shared between threads.
            if (matcherMap == null)
            {
                matcherMap = new ConcurrentHashMap<String, Pattern>();
            } else
            {
                pattern = matcherMap.get(regex);
            }
            if (pattern == null)
            {
                pattern = Pattern.compile(regex);
                matcherMap.put(regex, pattern);
            }
            Matcher matcher = pattern.matcher(originalValue);
            // Every match is replaced, and $n in the format refers to a group. For example, regex
            // "(\\w+)@.*" with format "$1" turns "order@svc" into "order". Input with no match
            // comes back unchanged.
            replacedValue = matcher.replaceAll(replacingFormat);
        }
        return replacedValue;
    }
}
