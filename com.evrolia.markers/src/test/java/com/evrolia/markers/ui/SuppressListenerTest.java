/*
 * Checks how the suppress listener handles problem markers on lines that carry a suppress tag:
 * once its job family has settled, a matching problem is replaced by a suppressed marker on the
 * same line, and other problems stay as they are. Each test adds markers, waits through settle,
 * then compares the messages found under each marker type.
 */
package com.evrolia.markers.ui;

import static com.evrolia.markers.ui.TestWorkspace.addProblem;
import static com.evrolia.markers.ui.TestWorkspace.markers;
import static com.evrolia.markers.ui.TestWorkspace.newProject;
import static com.evrolia.markers.ui.TestWorkspace.waitFor;
import static com.evrolia.markers.ui.TestWorkspace.writeFile;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.junit.Test;

/** The listener that the startup registers, through real resource changes in the running IDE. */
public class SuppressListenerTest {

	/**
	 * The listener does its work in jobs of this family, so assertions are only valid after they
	 * finish.
	 */
	private static void settle() {
		waitFor(SuppressListener.SCHEDULE_MARKER_UPDATES_JOB_FAMILY);
	}

	@Test
	public void warningOnTaggedLineBecomesSuppressedMarker() throws Exception {
		IProject project = newProject("suppressJob");
		IFile file = writeFile(project, "a.vhd", "signal a;\nsignal b; -- @suppress kept for debug\nsignal c;\n");
		addProblem(file, 2, IMarker.SEVERITY_WARNING, "Unused signal b");
		addProblem(file, 3, IMarker.SEVERITY_WARNING, "Unused signal c");
		settle();

		IMarker[] problems = markers(file, IMarker.PROBLEM);
		assertEquals(1, problems.length);
		assertEquals("Unused signal c", problems[0].getAttribute(IMarker.MESSAGE));
		IMarker[] suppressed = markers(file, SuppressListener.SUPPRESSED_MARKER_TYPE);
		assertEquals(1, suppressed.length);
		assertEquals("Unused signal b", suppressed[0].getAttribute(IMarker.MESSAGE));
		assertEquals(2, suppressed[0].getAttribute(IMarker.LINE_NUMBER));
		// The suppressed marker keeps the old severity under "_original_severity" and has no
		// SEVERITY of its own.
		assertEquals(IMarker.SEVERITY_WARNING, suppressed[0].getAttribute("_original_severity"));
		assertEquals(null, suppressed[0].getAttribute(IMarker.SEVERITY));
	}

	@Test
	public void suppressRules() throws Exception {
		IProject project = newProject("suppressRules");
		IFile file = writeFile(project, "b.vhd", "x; -- @suppress\ny; -- @suppressError\nz; -- @suppress \"Unused\" comment\n");
		addProblem(file, 1, IMarker.SEVERITY_ERROR, "error under @suppress");
		addProblem(file, 2, IMarker.SEVERITY_ERROR, "error under @suppressError");
		addProblem(file, 3, IMarker.SEVERITY_WARNING, "Unused signal z");
		addProblem(file, 3, IMarker.SEVERITY_WARNING, "Undriven signal z");
		settle();

		assertEquals("[Undriven signal z, error under @suppress]", messages(markers(file, IMarker.PROBLEM)));
		assertEquals("[Unused signal z, error under @suppressError]", messages(markers(file, SuppressListener.SUPPRESSED_MARKER_TYPE)));

		// Removing the tags removes the suppressed markers.
		writeFile(project, "b.vhd", "x;\ny;\nz;\n");
		settle();
		assertEquals(0, markers(file, SuppressListener.SUPPRESSED_MARKER_TYPE).length);
	}

	private static String messages(IMarker[] markers) {
		// Sorted so the result does not depend on the order findMarkers returns; a marker with no
		// message counts as "".
		return Arrays.stream(markers).map(m -> m.getAttribute(IMarker.MESSAGE, "")).sorted().toList().toString();
	}
}
