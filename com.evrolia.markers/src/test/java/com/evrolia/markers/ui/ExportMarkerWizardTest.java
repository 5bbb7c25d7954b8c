/*
 * Drives the marker export wizard in a non-blocking dialog against real workspace projects and
 * markers, then reads the written HTML and CSV files back to check their rows. openWizard keeps
 * the dialog in a field so the @After method closes it even when an assertion fails partway
 * through. The check and press helpers fire the same SWT Selection events a user's click would, so
 * the page's listeners run and update its validation and file name. The test that adds markers
 * first waits for the suppress listener's job family, because that listener rewrites tagged
 * problems.
 */
package com.evrolia.markers.ui;

import static com.evrolia.markers.ui.TestWorkspace.addProblem;
import static com.evrolia.markers.ui.TestWorkspace.newProject;
import static com.evrolia.markers.ui.TestWorkspace.waitFor;
import static com.evrolia.markers.ui.TestWorkspace.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.After;
import org.junit.Test;

/** The export wizard, opened in a dialog as File > Export opens it, on projects of the running IDE. */
public class ExportMarkerWizardTest {

	/**
	 * Set by openWizard; stays null when a test never opens the wizard, which closeDialog allows
	 * for.
	 */
	private WizardDialog dialog;

	@After
	public void closeDialog() {
		if (dialog != null) {
			dialog.close();
		}
	}

	private ExportMarkerWizard openWizard() {
		ExportMarkerWizard wizard = new ExportMarkerWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// Without this, open would block the test thread in the dialog's event loop until the
		// dialog was closed.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return wizard;
	}

	/** Checks the project's row the way a click on its check box does. */
	private static void check(ExportMarkerWizardPage page, IProject project) {
		for (TableItem item : page.tableViewer.getTable().getItems()) {
			// Rows hold the project object as their data, so a row is matched by equals on that
			// element, not by its text.
			if (project.equals(item.getData())) {
				item.setChecked(true);
				Event event = new Event();
				event.item = item;
				// The CHECK detail marks the event as a check-box toggle rather than a plain row
				// selection, which is what a check-state listener reacts to.
				event.detail = SWT.CHECK;
				page.tableViewer.getTable().notifyListeners(SWT.Selection, event);
			}
		}
	}

	/** Presses the page's button with the given text. */
	private static void press(ExportMarkerWizardPage page, String text) {
		// Only the page's direct children are searched, so a button inside a nested composite is
		// not found and the call then does nothing.
		for (Control control : ((Composite) page.getControl()).getChildren()) {
			if (control instanceof Button && text.equals(((Button) control).getText())) {
				control.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	@Test
	public void exportsProblemAndSuppressedMarkersOfTheSelectedProject() throws Exception {
		IProject project = newProject("exportJob");
		IFile file = writeFile(project, "top.vhd", "a;\nb; -- @suppress\n");
		// Made directly rather than through addProblem so it can carry CODE_KEY; its "007" is
		// expected back as 7 in the last column of both formats.
		file.createMarker(IMarker.PROBLEM, Map.of(IMarker.LINE_NUMBER, 1, IMarker.SEVERITY, IMarker.SEVERITY_WARNING,
				IMarker.MESSAGE, "Unused signal a", "CODE_KEY", "007"));
		addProblem(file, 2, IMarker.SEVERITY_WARNING, "Unused signal b");
		// Waits until the listener has replaced the line-2 problem; otherwise the export could
		// still see it as a warning.
		waitFor(SuppressListener.SCHEDULE_MARKER_UPDATES_JOB_FAMILY);

		// The project selected in the Project Explorer starts out checked.
		IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		((ISetSelectionTarget) workbenchPage.showView(IPageLayout.ID_PROJECT_EXPLORER)).selectReveal(new StructuredSelection(project));
		ExportMarkerWizard wizard = openWizard();
		assertEquals(List.of(project), Arrays.asList(wizard.page.tableViewer.getCheckedElements()));

		File html = File.createTempFile("markers", ".html");
		wizard.page.fileNameField.setText(html.getPath());
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());
		String htmlText = Files.readString(html.toPath(), StandardCharsets.UTF_8);
		assertTrue(htmlText, htmlText.contains("<tr><td>Unused signal a</td><td>/exportJob/top.vhd</td><td>1</td><td>org.eclipse.core.resources.problemmarker</td><td>Warning</td><td>7</td></tr>"));
		assertTrue(htmlText, htmlText.contains("<tr><td>Unused signal b</td><td>/exportJob/top.vhd</td><td>2</td><td>com.evrolia.markers.suppressed</td><td>Info</td><td>0</td></tr>"));

		// Choosing CSV also swaps the extension in the file field, so the path is read back from
		// the field rather than reused from the HTML file.
		wizard.page.comboViewer.setSelection(new StructuredSelection("CSV"));
		// Only the offered formats can be chosen; a typed one is not taken.
		wizard.page.comboViewer.getCombo().setText("html");
		assertEquals("CSV", wizard.getOutputFormat());
		String csvPath = wizard.page.fileNameField.getText();
		assertTrue(wizard.performFinish());
		List<String> csv = Files.readAllLines(new File(csvPath).toPath(), StandardCharsets.UTF_8);
		// The header is expected with ", " between names and no quotes, while every data value is
		// quoted and joined by a bare comma.
		assertEquals(List.of("Description, Location, Line, Type, Severity, code",
				"\"Unused signal a\",\"/exportJob/top.vhd\",\"1\",\"org.eclipse.core.resources.problemmarker\",\"Warning\",\"7\"",
				"\"Unused signal b\",\"/exportJob/top.vhd\",\"2\",\"com.evrolia.markers.suppressed\",\"Info\",\"0\""), csv);
	}

	@Test
	public void pageValidatesProjectsAndFileAndSwapsTheExtension() throws Exception {
		IProject project = newProject("exportPage");
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(IPageLayout.ID_PROBLEM_VIEW);
		ExportMarkerWizard wizard = openWizard();
		ExportMarkerWizardPage page = wizard.page;
		// With the Problems view active instead of an explorer, no project starts checked, so the
		// page begins incomplete.
		assertFalse(page.isPageComplete());
		assertEquals("There are no projects selected for export.", page.getErrorMessage());

		check(page, project);
		// Checking a project fills the empty file name with markers.html in that project's
		// location.
		assertEquals(project.getLocation() + "/markers.html", page.fileNameField.getText());
		assertTrue(page.isPageComplete());

		page.fileNameField.setText("");
		assertEquals("Filename is not set.", page.getErrorMessage());
		File dir = Files.createTempDirectory("markers").toFile();
		page.fileNameField.setText(dir.getPath());
		assertEquals("Filename should not be a directory.", page.getErrorMessage());
		assertFalse(page.isPageComplete());

		page.fileNameField.setText(dir.getPath() + "/out.html");
		// Changing the format rewrites the extension of the current name: out.html becomes out.csv
		// in the same directory.
		page.comboViewer.setSelection(new StructuredSelection("CSV"));
		assertEquals(dir.getPath() + "/out.csv", page.fileNameField.getText());
		assertTrue(page.isPageComplete());

		// press finds buttons by their visible text, so this depends on these exact labels.
		press(page, "Deselect All");
		assertEquals("There are no projects selected for export.", page.getErrorMessage());
		assertFalse(page.isPageComplete());
		press(page, "Select All");
		assertTrue(page.isPageComplete());
	}

	@Test
	public void reportsEscapeMessages() throws Exception {
		IFile file = writeFile(newProject("exportEscapes"), "c.vhd", "c;\n");
		List<IMarker> markers = List.of(addProblem(file, 1, IMarker.SEVERITY_ERROR, "say \"a,b\" <&>"));
		HtmlUtils utils = new HtmlUtils();
		// CSV is expected to double the embedded quotes, wrap the value in quotes and turn the
		// comma inside it into " & ", while HTML escapes the quote, angle bracket and ampersand
		// characters.
		assertTrue(utils.getCSVText(markers).contains("\"say \"\"a & b\"\" <&>\","));
		assertTrue(utils.getHTMLText(markers).contains("<tr><td>say &quot;a,b&quot; &lt;&amp;&gt;</td>"));
	}
}
