/*
 * Checks the external-markers nature and its builder through the running workspace: adding or
 * removing the nature edits the project's build spec, and a build reads the tab-separated
 * markers.rpt at the project root into markers on the files it names. Auto-building is off around
 * each test, so only the explicit build calls run the builder and their results can be checked
 * right after. projectWithNature puts an unrelated builder into the build spec before adding the
 * nature, so the tests can see the builder appended after it and that removing the nature leaves
 * it in place.
 */
package com.evrolia.markers.ui;

import static com.evrolia.markers.ui.TestWorkspace.markers;
import static com.evrolia.markers.ui.TestWorkspace.newProject;
import static com.evrolia.markers.ui.TestWorkspace.writeFile;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The nature, its builder and the markers it makes from markers.rpt, through the real workspace. */
public class ExternalMarkersTest {

	private static final String NATURE_ID = "com.evrolia.markers.ui.externalMarkersNature";
	private static final String BUILDER_ID = "com.evrolia.markers.ui.markerBuilder";
	private static final String MARKER_TYPE = "com.evrolia.markers.ui.externalProblem";

	private static void setNatures(IProject project, String... natureIds) throws Exception {
		IProjectDescription description = project.getDescription();
		description.setNatureIds(natureIds);
		project.setDescription(description, null);
	}

	private static String builders(IProject project) throws Exception {
		// Returns the builder names in build-spec order as a list's toString, for example
		// "[other.builder]", which the tests compare as a string.
		return Arrays.stream(project.getDescription().getBuildSpec()).map(ICommand::getBuilderName).toList().toString();
	}

	/** Counts the descriptors this process holds open on the file, through Linux's /proc/self/fd. */
	private static long openDescriptors(IFile file) throws Exception {
		// toRealPath resolves links so the path matches the resolved targets that the
		// /proc/self/fd entries point to.
		Path target = file.getLocation().toFile().toPath().toRealPath();
		try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
			return descriptors.filter(descriptor -> {
				try {
					// An entry that cannot be read, such as one closed while the directory is
					// listed, counts as not pointing at the file.
					return Files.readSymbolicLink(descriptor).equals(target);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	private static IProject projectWithNature(String name) throws Exception {
		IProject project = newProject(name);
		IProjectDescription description = project.getDescription();
		ICommand other = description.newCommand();
		other.setBuilderName("other.builder");
		description.setBuildSpec(new ICommand[] { other });
		project.setDescription(description, null);
		// Setting the nature runs its configure step, which is expected to add the marker builder
		// after other.builder.
		setNatures(project, NATURE_ID);
		return project;
	}

	/** As with Build Automatically off, only the test's own builds run, and a clean is not followed by a build. */
	@Before
	public void stopAutoBuild() throws Exception {
		setAutoBuilding(false);
	}

	@After
	public void restoreAutoBuild() throws Exception {
		setAutoBuilding(true);
	}

	private static void setAutoBuilding(boolean on) throws Exception {
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		description.setAutoBuilding(on);
		ResourcesPlugin.getWorkspace().setDescription(description);
	}

	@Test
	public void addingTheNatureAppendsTheBuilderOnce() throws Exception {
		IProject project = projectWithNature("natureAdd");
		assertEquals("[other.builder, " + BUILDER_ID + "]", builders(project));
		// A second configure must not append the builder again.
		project.getNature(NATURE_ID).configure();
		assertEquals("[other.builder, " + BUILDER_ID + "]", builders(project));
	}

	@Test
	public void removingTheNatureRemovesTheBuilder() throws Exception {
		IProject project = projectWithNature("natureRemove");
		// An empty nature list removes the nature, which should take out only its own builder.
		setNatures(project);
		assertEquals("[other.builder]", builders(project));
	}

	@Test
	public void buildTurnsReportIntoMarkersAndCleanRemovesThem() throws Exception {
		IProject project = projectWithNature("builder");
		writeFile(project, "a.vhd", "a\nb\nc\n");
		writeFile(project, "b.vhd", "a\nb\nc\n");
		writeFile(project, "markers.rpt", "a.vhd\t2\tfirst message\nb.vhd\t3\t4\t5\tsecond message\n");
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);

		IMarker[] onA = markers(project.getFile("a.vhd"), MARKER_TYPE);
		assertEquals(1, onA.length);
		assertEquals("first message", onA[0].getAttribute(IMarker.MESSAGE));
		assertEquals(2, onA[0].getAttribute(IMarker.LINE_NUMBER));
		// The report carries no severity, so reported markers are expected to be warnings.
		assertEquals(IMarker.SEVERITY_WARNING, onA[0].getAttribute(IMarker.SEVERITY));
		IMarker[] onB = markers(project.getFile("b.vhd"), MARKER_TYPE);
		assertEquals(1, onB.length);
		assertEquals("second message", onB[0].getAttribute(IMarker.MESSAGE));
		assertEquals(3, onB[0].getAttribute(IMarker.LINE_NUMBER));
		assertEquals(4, onB[0].getAttribute(IMarker.CHAR_START));
		assertEquals(5, onB[0].getAttribute(IMarker.CHAR_END));
		// The builder must have closed markers.rpt after reading it; this check works only where
		// /proc/self/fd exists, as on Linux.
		assertEquals(0, openDescriptors(project.getFile("markers.rpt")));

		// A changed report replaces the markers; a report in a subfolder is ignored.
		writeFile(project, "markers.rpt", "b.vhd\t1\tthird message\n");
		// The report in this subfolder must be ignored; only the markers.rpt at the project root
		// counts.
		project.getFolder("sub").create(true, true, null);
		writeFile(project, "sub/markers.rpt", "a.vhd\t1\tnot a report\n");
		// The build sees the changed report and replaces the old markers rather than adding to
		// them.
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		IMarker[] all = markers(project, MARKER_TYPE);
		assertEquals(1, all.length);
		assertEquals("third message", all[0].getAttribute(IMarker.MESSAGE));
		assertEquals(project.getFile("b.vhd"), all[0].getResource());

		// With auto-build off, the clean is not followed by a rebuild, so no markers should come
		// back.
		project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
		assertEquals(0, markers(project, MARKER_TYPE).length);
	}
}
