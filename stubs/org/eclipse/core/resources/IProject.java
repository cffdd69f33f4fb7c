// Stand-in for the Eclipse workspace's project (org.eclipse.core.resources), which needs a running IDE.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProject {

	void refreshLocal(int depth, IProgressMonitor monitor) throws CoreException;
}
