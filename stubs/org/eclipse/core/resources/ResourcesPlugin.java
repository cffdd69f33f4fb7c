// Stand-in for the Eclipse workspace plug-in (org.eclipse.core.resources), which needs a running IDE.
package org.eclipse.core.resources;

/**
 * Its workspace holds a project of every name; a refresh of a project prints that it was refreshed.
 */
public final class ResourcesPlugin {

	public static IWorkspace getWorkspace() {
		return () -> name -> (depth, monitor) -> System.out.println("Refreshed project " + name);
	}
}
