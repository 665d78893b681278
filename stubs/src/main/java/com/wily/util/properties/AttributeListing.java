// Stand-in for the monitoring agent's API: the parameters of a tracer directive.
package com.wily.util.properties;

import java.util.Properties;

public class AttributeListing extends Properties {

	private static final long serialVersionUID = 1L;
}
