/*
 * Registers a SuppressListener with the workspace once the workbench starts, so the listener is
 * notified of resource changes from then on.
 */
package com.evrolia.markers;

import com.evrolia.markers.ui.SuppressListener;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IStartup;

public class MarkersStartup implements IStartup {

	@Override
	public void earlyStartup() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		workspace.addResourceChangeListener(new SuppressListener());
	}

}
