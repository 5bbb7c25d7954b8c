/*
 * Export wizard that writes the problem markers and suppressed markers of chosen projects to an
 * HTML or CSV file. addPages collects projects from the active window's selection and hands them
 * to a single page, which pre-checks them. On finish, the checked projects, the format and the
 * file name are read back from that page's widgets. HtmlUtils renders the markers, and the text is
 * written as UTF-8. The page is created only in addPages, so that must run before performFinish.
 */
package com.evrolia.markers.ui;

import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

public class ExportMarkerWizard extends Wizard implements IExportWizard {

	/**
	 * Created in addPages and read by performOperation and the public getters; it is null until
	 * addPages runs.
	 */
	ExportMarkerWizardPage page;
	private static final String mainPageTitle = "Export Markers";
	private static final String mainPageDescription = "Export Error and Warning Markers in the selected Projects";

	public ExportMarkerWizard() {
		super();
		setWindowTitle(mainPageTitle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		// Stays empty when there is no active window or the selection is not structured, and the
		// page then starts with nothing checked.
		List<IProject> selectedProjects = new ArrayList<IProject>();
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();

		if (window != null) {
			ISelectionService selectionService = window.getSelectionService();

			ISelection structSelection = selectionService.getSelection();

			if (structSelection instanceof IStructuredSelection) {
				for (Object o : (((IStructuredSelection) structSelection).toArray())) {
					if (o instanceof IAdaptable) {
						// Only elements that adapt to IProject are kept; every other element is
						// skipped.
						IProject project = ((IAdaptable) o).getAdapter(IProject.class);
						if (project != null) {
							selectedProjects.add(project);
						}
					}
				}
			}

		}

		page = new ExportMarkerWizardPage("Marker Page", selectedProjects);
		addPage(page);
		page.setTitle(mainPageTitle);
		page.setDescription(mainPageDescription);
		super.addPages();
	}

	@Override
	public boolean performFinish() {
		// Returns true whatever happens, so the wizard closes; a failed file write is reported
		// later through an asynchronous error dialog.
		performOperation();
		return true;
	}

	private void performOperation() {
		String strFileToWrite = page.fileNameField.getText();
		try {

			HtmlUtils util = new HtmlUtils();

			// Both iterables are lazy: the table is read and findMarkers runs only when the report
			// builder iterates them, so a lookup failure surfaces inside this try.
			Iterable<IProject> selectedProjects = getSelectedProjects();
			Iterable<IMarker> markers = getMarkers(selectedProjects);

			String report = null;
			// The read-only combo offers HTML and CSV; for any other text, report stays null.
			if (getOutputFormat().equals("HTML"))
				report = util.getHTMLText(markers);
			else if (getOutputFormat().equals("CSV"))
				report = util.getCSVText(markers);

			writeToFile(strFileToWrite, report);
		} catch (final Throwable _t) {
			// A CoreException, including one rethrown from marker lookup, is only printed, so no
			// file is written and the wizard still closes.
			if (_t instanceof CoreException) {
				final CoreException e = (CoreException) _t;
				e.printStackTrace();
			} else {
				// Any other throwable is rethrown unchecked and unwrapped.
				throw Exceptions.sneakyThrow(_t);
			}
		}
	}

	/**
	 * Each project contributes its problem markers followed by its suppressed markers, and the
	 * per-project lists are joined in table order. For example, project A with 2 problems and 1
	 * suppressed marker, then B with 3 problems, gives 6 markers: A's 2, A's 1, then B's 3.
	 */
	private Iterable<IMarker> getMarkers(Iterable<IProject> selectedProjects) {
		Functions.Function1<IProject, List<IMarker>> markersOfProject = new Functions.Function1<IProject, List<IMarker>>() {
			@Override
			public List<IMarker> apply(IProject project) {
				IMarker[] problemMarkers = getProblemMarkers(project);
				IMarker[] suppressedMarkers = getSuppressedMarkers(project);
				Iterable<IMarker> allMarkers = Iterables.concat(Arrays.asList(problemMarkers), Arrays.asList(suppressedMarkers));
				return IterableExtensions.toList(allMarkers);
			}

		};
		Iterable<List<IMarker>> projectMarkers = IterableExtensions.map(selectedProjects, markersOfProject);
		return Iterables.concat(projectMarkers);
	}

	private IMarker[] getProblemMarkers(IProject project) {
		try {
			// Includes subtypes of the problem marker type and searches every resource under the
			// project.
			return project.findMarkers(IMarker.PROBLEM, true, IProject.DEPTH_INFINITE);
		} catch (CoreException ce) {
			// Rethrows the checked exception unchecked so it can escape the Function1 apply
			// method.
			throw Exceptions.sneakyThrow(ce);
		}
	}

	private IMarker[] getSuppressedMarkers(IProject project) {
		try {
			// Markers of the type SuppressListener defines are exported as well, so suppressed
			// problems still appear in the report.
			return project.findMarkers(SuppressListener.SUPPRESSED_MARKER_TYPE, true, IProject.DEPTH_INFINITE);
		} catch (CoreException ce) {
			throw Exceptions.sneakyThrow(ce);
		}
	}

	private void writeToFile(String strFileToWrite, final String strFinalOutput) {
		try {
			File file = new File(strFileToWrite);
			// Replaces any existing file content with the report encoded as UTF-8.
			Files.write(strFinalOutput, file, Charsets.UTF_8);

		} catch (final IOException e) {
			// The dialog is queued on the display rather than opened directly, so it appears after
			// the current event, here the finish, has returned.
			Display display = Display.getDefault();
			Runnable showError = new Runnable() {
				public void run() {
					MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
							"Can't Access the File ", "Cannot access the File, please try again , close all instance of the file");
				}
			};
			display.asyncExec(showError);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
	 * org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {

	}

	public String getOutputFormat() {
		// Returns the combo's visible text, HTML or CSV, which performOperation compares exactly.
		return page.comboViewer.getCombo().getText();
	}

	public Iterable<IProject> getSelectedProjects() {
		// Keeps only checked rows and maps each row's data to the IProject the content provider
		// supplied; the result is lazy and rereads the table each time it is iterated.
		Table table = page.tableViewer.getTable();
		TableItem[] allItems = table.getItems();
		Functions.Function1<TableItem, Boolean> isChecked = new Functions.Function1<TableItem, Boolean>() {
			public Boolean apply(TableItem input) {
				return input.getChecked();
			}
		};

		Iterable<TableItem> checkedItems = IterableExtensions.filter(Arrays.asList(allItems), isChecked);

		Functions.Function1<TableItem, IProject> toProject = new Functions.Function1<TableItem, IProject>() {
			public IProject apply(TableItem item) {
				return (IProject) item.getData();
			}
		};

		return IterableExtensions.map(checkedItems, toProject);
	}
}
