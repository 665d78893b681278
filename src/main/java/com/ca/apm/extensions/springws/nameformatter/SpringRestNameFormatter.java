/*
 * Name formatter for Spring REST calls in which the HTTP method, taken from the second parameter,
 * becomes the operation name. A normalized form of the URI, taken from the first parameter,
 * becomes the namespace. getNamespace strips the query string, cuts at the first "/postcode" and
 * at the first segment starting with two digits, then applies an optional regex replacement
 * configured through agent properties.
 */
package com.ca.apm.extensions.springws.nameformatter;

import com.ca.apm.extensions.springws.SpringWsUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

public class SpringRestNameFormatter extends AbstractNameFormatter {
  /**
   * The regex replacement in getNamespace runs only when this property and the next one are both
   * set and non-empty.
   */
  private static final String REGEX_ID_KEY = "extension.spring.url.normalizer.id.regex";
  private static final String REGEX_ID_REPLACING_FORMAT = "extension.spring.url.normalizer.id.replacingFormat";

  @Override
  public String getOperationName(@SuppressWarnings("rawtypes") InvocationData data) {
    String operation = UNKNOWN_OPERATION_NAME;
    Object httpMethod = data.getInvocationParameterAsObject(1);

    if (httpMethod != null) {
      // Any non-null value's toString is used; a null parameter keeps UNKNOWN_OPERATION_NAME.
      operation = httpMethod.toString();
    }

    return operation;
  }

  @Override
  public String getNamespace(@SuppressWarnings("rawtypes") InvocationData data) {
    String nameSpace = UNKNOWN_SERVICE;
    Object uri = data.getInvocationParameterAsObject(0);

    try {
      // A null URI throws here, and the catch leaves nameSpace as UNKNOWN_SERVICE.
      nameSpace = uri.toString();

      if (nameSpace.contains("?")) {
        nameSpace = nameSpace.substring(0, nameSpace.indexOf("?"));
      }
      nameSpace = removeCustomerFormattingSegments(nameSpace);
      nameSpace = removeNumberSegments(nameSpace);

      String regex = getAgent().IAgent_getIndexedProperties().getProperty(REGEX_ID_KEY);
      String replacingFormat = getAgent().IAgent_getIndexedProperties().getProperty(REGEX_ID_REPLACING_FORMAT);

      if (regex != null && !regex.isEmpty() && replacingFormat != null && !replacingFormat.isEmpty()) {
        nameSpace = SpringWsUtils.getReplacedString(nameSpace, regex, replacingFormat);
      }

      // If trimming leaves nothing, the unknown marker is used instead of an empty namespace.
      if (nameSpace.trim().equals("")) {
        getAgent().IAgent_getModuleFeedback().warn(
            "Found empty Namespace after Formatting of " + uri.toString());
        nameSpace = UNKNOWN_SERVICE;
      }
    } catch (Exception e) {
      getAgent().IAgent_getModuleFeedback().error("Error extracting namespace from Rest WebService");
      getAgent().IAgent_getModuleFeedback().error(e);
    }
    return nameSpace;
  }

  private String removeCustomerFormattingSegments(String nameSpace) {
    if (nameSpace.contains("/postcode")) {
      int firstPosition = nameSpace.indexOf("/postcode");
      nameSpace = nameSpace.substring(0, firstPosition);
    }
    return nameSpace;
  }

  private String removeNumberSegments(String nameSpace) {
    int firstPosition = 0;
    int lastPosition = 8; // start searching after the URL scheme
    do {
      // Each pass finds the next slash; when none is left, indexOf gives -1, lastPosition becomes
      // 0 and the loop ends.
      firstPosition = nameSpace.indexOf("/", lastPosition);
      lastPosition = firstPosition + 1;
      // A segment is cut only if its first two characters are digits, so /v1 or /7 survive while
      // /42 is removed together with everything after it.
      if (checkDigit(nameSpace, firstPosition + 1) && checkDigit(nameSpace, firstPosition + 2))
        return nameSpace.substring(0, firstPosition);
    } while (firstPosition > -1 && lastPosition > 0);

    return nameSpace;
  }

  private boolean checkDigit(String testString, int position) {
    // Positions past the end count as non-digits, so short strings never throw here.
    if (testString.length() > position && Character.isDigit(testString.charAt(position))) return true;
    return false;
  }

  public SpringRestNameFormatter(IAgent theAgent) {
    super(theAgent);
  }
}
