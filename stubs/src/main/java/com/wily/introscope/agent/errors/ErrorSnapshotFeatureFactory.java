// Stand-in for the monitoring agent's API: error snapshots, kept here as their messages.
package com.wily.introscope.agent.errors;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ErrorSnapshotFeatureFactory {

	private static final List<String> flaggedErrors = new CopyOnWriteArrayList<String>();

	/**
	 * Keeps the message as an error snapshot and accepts it.
	 */
	public static boolean flagErrorInManagedApplication(String message) {
		flaggedErrors.add(message);
		return true;
	}

	public static List<String> getFlaggedErrors() {
		return flaggedErrors;
	}
}
