// Stand-in for the Eclipse workspace (org.eclipse.core.resources), which needs a running IDE.
package org.eclipse.core.resources;

public interface IWorkspace {

	IWorkspaceRoot getRoot();
}
