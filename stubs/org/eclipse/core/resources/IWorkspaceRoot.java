// Stand-in for the Eclipse workspace's root (org.eclipse.core.resources), which needs a running IDE.
package org.eclipse.core.resources;

public interface IWorkspaceRoot {

	IProject getProject(String name);
}
