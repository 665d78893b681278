/*
 * Name formatter for Spring client web service calls that expects exactly two invocation
 * parameters. The namespace comes from calling getServiceUrl on the first parameter and the
 * operation from calling getMethodName on the second, both reflectively. Each lookup reports an
 * error through the agent feedback channel and returns the literal "default" whenever the value
 * cannot be read or is blank.
 */
package com.ca.apm.extensions.springws.nameformatter;

import com.ca.apm.extensions.spring.SpringUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.Module;

public class SpringClientFormatter extends AbstractNameFormatter {
  /**
   * Both lookups require exactly this many invocation parameters; any other count is reported and
   * yields DEFAULT.
   */
  private static final int EXPECTED_INVOCATION = 2;
  private static final String DEFAULT = "default";
  /**
   * One static Module tags the errors of every instance.
   */
  private static Module sModule = new Module("Spring Client WS NameFormatter");

  public SpringClientFormatter(IAgent theAgent) {
    super(theAgent);
  }

  @Override
  public String getNamespace(@SuppressWarnings("rawtypes") InvocationData data) {
    try {
      if (data.hasInvocationParametersAvailable()) {
        if (data.getInvocationParameterCount() == EXPECTED_INVOCATION) {
          Object invocationParameterObject =
              data.getInvocationParameterAsObject(0);
          // Called with empty parameter types and arguments, so only a no-argument getServiceUrl
          // matches.
          Object myObject = SpringUtils.invokeMethodOnObject(invocationParameterObject,
              "getServiceUrl",
              new Class[] {},
              new Object[] {});
              
          // A null result is not a String and reaches the else branch, where getClass throws; the
          // Throwable catch then logs it and DEFAULT is returned.
          if (myObject instanceof String) {
            // Trimming means a whitespace-only URL counts as blank.
            String surl = ((String)myObject).trim();
            if (surl != null && surl.length() > 0) {
              return surl;
            } else {
              getAgent().IAgent_getModuleFeedback().error(sModule,
                  "ServiceUrl is null or has nor value :: " + surl);
            }
          } else {
            getAgent().IAgent_getModuleFeedback().error(
                sModule,
                "Expected type String! Type is " + myObject.getClass().getName()
                    + " with value " + myObject);
          }
        } else {
          getAgent().IAgent_getModuleFeedback().error(
              sModule,
              "Wrong number of arguments for invocation "
                  + data);
        }
      } else {
        getAgent().IAgent_getModuleFeedback().error(sModule,
            "No invocation parameter available!");
      }
    } catch (Throwable e) {
      getAgent().IAgent_getModuleFeedback().error(sModule,
          "getNamespace().Unable to get Servicename:" + e);
    }
    // Because DEFAULT is returned instead of null, the null fallbacks in INameFormatter_format
    // never apply to this formatter.
    return DEFAULT;
  }

  @Override
  public String getOperationName(@SuppressWarnings("rawtypes") InvocationData data) {
    try {
      if (data.hasInvocationParametersAvailable()) {
        if (data.getInvocationParameterCount() == EXPECTED_INVOCATION) {
          Object invocationParameterObject =
              data.getInvocationParameterAsObject(1);
          Object myObject = SpringUtils.invokeMethodOnObject(invocationParameterObject,
              "getMethodName",
              new Class[] {},
              new Object[] {});
              
          if (myObject instanceof String) {
            String methodName = ((String)myObject).trim();
            if (methodName != null && methodName.length() > 0) {
              return methodName;
            } else {
              getAgent().IAgent_getModuleFeedback().error(sModule,
                  "Method name is null or has nor value :: " + methodName);
            }
          } else {
            getAgent().IAgent_getModuleFeedback().error(
                sModule,
                "Expected type String! Type is " + myObject.getClass().getName()
                    + " with value " + myObject);
          }
        } else {
          getAgent().IAgent_getModuleFeedback().error(
              sModule,
              "Wrong number of arguments for invocation "
                  + data);
        }
      } else {
        getAgent().IAgent_getModuleFeedback().error(sModule,
            "No invocation parameter available!");
      }
    } catch (Throwable e) {
      getAgent().IAgent_getModuleFeedback().error(sModule,
          "getServiceName().Unable to get Servicename:" + e);
    }
    return DEFAULT;
  }
}
