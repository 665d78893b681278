/*
 * Expands the placeholders {namespace}, {servicename} and {operationname} in a metric name
 * template with values resolved per invocation. INameFormatter_format handles them in that fixed
 * order. For each placeholder it first looks for a value cached in the InvocationData under a
 * fixed key and calls the subclass hook only when none, or the unknown marker, is cached. It then
 * makes the value resource-safe and writes it back. Subclasses supply getNamespace and
 * getOperationName, while getServiceName has a default.
 */
package com.ca.apm.extensions.springws.nameformatter;

import com.ca.apm.extensions.spring.SpringUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

@SuppressWarnings("rawtypes")
public abstract class AbstractNameFormatter implements INameFormatter {
  /**
   * Operation name key
   */
  private static final String COM_WILY_POWERPACK_WEBSERVICES_TRACE_OPERATION_NAME_KEY = "com.wily.powerpack.webservices.trace.OperationNameKey";

  /**
   * Service name key
   */
  private static final String COM_WILY_POWERPACK_WEBSERVICES_TRACE_SERVICE_NAME_KEY = "com.wily.powerpack.webservices.trace.ServiceNameKey";

  /**
   * Namespace key
   */
  private static final String COM_WILY_POWERPACK_WEBSERVICES_TRACE_NAMESPACE_KEY = "com.wily.powerpack.webservices.trace.NamespaceKey";

  /**
   * Name format for service name
   */
  private static final String SERVICENAME = "{servicename}";

  /**
   * Name format for operation name
   */
  public static final String OPERATIONNAME = "{operationname}";

  public static final String UNKNOWN_SERVICE = "UnknownService";

  /**
   * Name format for namespace
   */
  private static final String NAMESPACE = "{namespace}";

  public static final String UNKNOWN_OPERATION_NAME = "UnknownOperationName";

  /**
   * Reference to the agent
   */
  private final IAgent agent;

  public AbstractNameFormatter(IAgent theAgent) {
    agent = theAgent;
  
  }

  /**
   * Returns UNKNOWN_SERVICE by default; since that marker counts as uncached, a subclass without
   * an override is asked again on every format call.
   */
  public String getServiceName(InvocationData data) {
    return UNKNOWN_SERVICE;
  }

  /**
   * Get a reference to the agent
   * 
   * @return reference to the agent
   */
  protected IAgent getAgent() {
    return agent;
  }

  @SuppressWarnings("unchecked")
  public String INameFormatter_format(String originalName, InvocationData data) {
    String result = null;

    // A null template is returned as null without touching data.
    if (originalName != null) {
      //NAMESPACE
      if (originalName.indexOf(NAMESPACE, 0) >= 0) {
        // A value stored by an earlier format call on the same InvocationData is reused, so the
        // hook runs again only when nothing or the unknown marker was stored.
        result = (String) data.get(COM_WILY_POWERPACK_WEBSERVICES_TRACE_NAMESPACE_KEY);
        if (result == null || result.equals(UNKNOWN_SERVICE)) {
          // A null from the hook falls back to UNKNOWN_SERVICE, the same marker used for a missing
          // service name.
          result = getNamespace(data);
          if (result == null) {
            result = UNKNOWN_SERVICE;
          }
        }
        result = SpringUtils.formatToBeResourceSafe(result);
        // The sanitized value is cached; on later reuse it passes through formatToBeResourceSafe
        // again.
        data.put(COM_WILY_POWERPACK_WEBSERVICES_TRACE_NAMESPACE_KEY, result);
        originalName = StringUtils.replace(originalName, NAMESPACE, result);
      }
      //SERVICENAME
      if (originalName.indexOf(SERVICENAME, 0) >= 0) {
        result = (String) data.get(COM_WILY_POWERPACK_WEBSERVICES_TRACE_SERVICE_NAME_KEY);
        if (result == null || result.equals(UNKNOWN_SERVICE)) {
          result = getServiceName(data);
          if (result == null) {
            result = UNKNOWN_SERVICE;
          }
        }
        result = SpringUtils.formatToBeResourceSafe(result);
        data.put(COM_WILY_POWERPACK_WEBSERVICES_TRACE_SERVICE_NAME_KEY, result);
        originalName = StringUtils.replace(originalName, SERVICENAME, result);
      }
      //OPERATIONNAME
      if (originalName.indexOf(OPERATIONNAME, 0) >= 0) {
        result = (String) data.get(COM_WILY_POWERPACK_WEBSERVICES_TRACE_OPERATION_NAME_KEY);
        // Operation names use their own marker, UNKNOWN_OPERATION_NAME, both for the uncached test
        // and for the null fallback.
        if (result == null || result.equals(UNKNOWN_OPERATION_NAME)) {
          result = getOperationName(data);
          if (result == null) {
            result = UNKNOWN_OPERATION_NAME;
          }
        }
        result = SpringUtils.formatToBeResourceSafe(result);
        data.put(COM_WILY_POWERPACK_WEBSERVICES_TRACE_OPERATION_NAME_KEY, result);
        // For example, the template WS|{namespace}|{operationname} with nothing cached calls
        // getNamespace and getOperationName, stores both results under their keys, and returns the
        // template with each placeholder replaced by its sanitized value.
        originalName = StringUtils.replace(originalName,
            OPERATIONNAME,
            result);
      }
    }
    return originalName;
  }

  /**
   * Get the operation name.
   * 
   * @param data
   * @return operation name
   */
  public abstract String getOperationName(InvocationData data);

  /**
   * Get the name space.
   * 
   * @param data
   * @return name space
   */
  public abstract String getNamespace(InvocationData data);
}
