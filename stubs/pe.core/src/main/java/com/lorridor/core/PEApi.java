// Stand-in for the Processor Expert core API: the entry point to its project manager.
package com.lorridor.core;

public class PEApi {
	private static final PEApi DEFAULT = new PEApi();

	private final ProjectManager projectManager = new ProjectManager();

	private PEApi() {
	}

	public static PEApi getDefault() {
		return DEFAULT;
	}

	public ProjectManager getProjectManager() {
		return projectManager;
	}
}
