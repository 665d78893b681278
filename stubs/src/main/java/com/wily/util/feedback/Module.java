// Stand-in for the monitoring agent's API: names the part of the program a log line comes from.
package com.wily.util.feedback;

public class Module {

	private final String name;

	public Module(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
