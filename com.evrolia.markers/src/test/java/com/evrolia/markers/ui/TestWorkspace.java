/*
 * Static helpers shared by the tests for making projects, files and markers in the running
 * workspace and for waiting until a job family is done. The tests rely on newProject for a fresh,
 * open project and on waitFor before checking anything that jobs produce.
 */
package com.evrolia.markers.ui;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/** Projects, files and markers in the running IDE's workspace, and waiting for its jobs. */
final class TestWorkspace {

	private TestWorkspace() {
	}

	/** Waits first for the early startup, which registers the suppress listener. */
	static IProject newProject(String name) throws CoreException {
		waitFor("earlyStartup");
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Deleting a leftover project of the same name gives each test an empty project, even
		// after an earlier run.
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		return project;
	}

	static IFile writeFile(IProject project, String path, String contents) throws CoreException {
		IFile file = project.getFile(path);
		ByteArrayInputStream stream = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			// Force true writes even when the workspace is out of sync with the disk; no local
			// history is kept.
			file.setContents(stream, true, false, null);
		} else {
			file.create(stream, true, null);
		}
		return file;
	}

	static IMarker addProblem(IFile file, int line, int severity, String message) throws CoreException {
		// Only line, severity and message are set; a test needing more attributes calls
		// createMarker itself.
		return file.createMarker(IMarker.PROBLEM, Map.of(IMarker.LINE_NUMBER, line, IMarker.SEVERITY, severity, IMarker.MESSAGE, message));
	}

	static IMarker[] markers(IResource resource, String type) throws CoreException {
		// Searches the resource and everything below it, and also finds subtypes of the given
		// type.
		return resource.findMarkers(type, true, IResource.DEPTH_INFINITE);
	}

	/** Runs the UI event loop until no job of the family is left, so UI jobs of the family can run. */
	static void waitFor(Object family) {
		// Display.getCurrent is null off the UI thread, so this has to be called on the UI thread.
		Display display = Display.getCurrent();
		// After 60 seconds the loop gives up without error and returns with jobs still pending,
		// leaving later assertions to fail.
		long deadline = System.currentTimeMillis() + 60_000;
		while (Job.getJobManager().find(family).length > 0 && System.currentTimeMillis() < deadline) {
			// When no event is waiting, a short sleep keeps the loop from spinning.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops waiting early.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
