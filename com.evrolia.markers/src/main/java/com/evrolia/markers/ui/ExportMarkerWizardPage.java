/*
 * Wizard page where the user checks workspace projects, picks an output file and chooses HTML or
 * CSV. The wizard reads fileNameField, tableViewer and comboViewer directly, so createControl must
 * have run first. Edits to the file name, table selection changes and the two bulk buttons call
 * validate, which sets page completion and the error message. When the file name is empty, it is
 * filled from the first checked project, and its extension follows the format combo.
 */
package com.evrolia.markers.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ExportMarkerWizardPage extends WizardPage {
	/**
	 * Projects to pre-check; an empty list checks nothing, and a null list skips pre-checking.
	 */
	List<IProject> selectedProjects;
	protected Text fileNameField;
	protected CheckboxTableViewer tableViewer;
	protected ComboViewer comboViewer;

	protected ExportMarkerWizardPage(String pageName, List<IProject> selectedProjects) {
		super(pageName);
		this.selectedProjects = selectedProjects;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		// Cells fill left to right across three columns. Row 1 is the two-column table and a
		// spacer; row 2 is Select All, Deselect All and a spacer; row 3 is the file label, the
		// field and Browse; row 4 is the format label, the combo and a spacer. The empty Labels
		// exist only to fill cells.
		container.setLayout(new GridLayout(3, false));

		createProjectSelectionControl(container);

		new Label(container, SWT.NONE);

		Label lblToFile = new Label(container, SWT.NONE);
		lblToFile.setText("To File :");

		fileNameField = new Text(container, SWT.BORDER);
		fileNameField.setText("");

		fileNameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		fileNameField.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Runs on each keystroke and also when code sets the text, as Browse and the
				// format combo do.
				validate();
			}
		});

		final Button btnBrowse = new Button(container, SWT.NONE);
		btnBrowse.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// A save dialog, so a file that does not exist yet can be named; open returns null
				// on cancel, and the field is then left unchanged.
				FileDialog dlg = new FileDialog(btnBrowse.getShell(), SWT.SAVE);
				dlg.setText("Open");
				String path = dlg.open();
				if (path == null)
					return;
				fileNameField.setText(path);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		btnBrowse.setText("Browse");

		Label lblFormat = new Label(container, SWT.NONE);
		lblFormat.setText("Format :");

		comboViewer = new ComboViewer(container, SWT.READ_ONLY);
		Combo combo = comboViewer.getCombo();
		comboViewer.setContentProvider(ArrayContentProvider.getInstance());
		comboViewer.setLabelProvider(new LabelProvider());

		GridData gd_combo = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);

		String comboViewerInput[] = { "HTML", "CSV" };
		comboViewer.setInput(comboViewerInput);
		// HTML is selected before the listener below is attached, so this initial selection does
		// not rewrite the file name.
		comboViewer.setSelection(new StructuredSelection(comboViewerInput[0]), true);
		gd_combo.widthHint = 195;
		combo.setLayoutData(gd_combo);

		comboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				String fileName = fileNameField.getText();
				if (!fileName.isEmpty()) {
					IPath path = new Path(fileName);
					IPath modifiedPath = path.removeFileExtension().addFileExtension(getCurrentFileExtension());
					fileNameField.setText(modifiedPath.toString());
				}
			}
		});
		new Label(container, SWT.NONE);
		// Sets the initial state; with the file name still empty, the page starts incomplete.
		validate();
	}

	private String getCurrentFileExtension() {
		// Lower-cases the selected item, giving html or csv; it relies on the read-only combo
		// having a selection, which the initial setSelection provides.
		return ((String) ((IStructuredSelection) comboViewer.getSelection()).getFirstElement()).toLowerCase();
	}

	private void createProjectSelectionControl(Composite container) {
		tableViewer = CheckboxTableViewer.newCheckList(container, SWT.BORDER);
		Table table = tableViewer.getTable();
		tableViewer.setContentProvider(new WorkSpaceProjectContentProvider());
		tableViewer.setLabelProvider(new WorkSpaceProjectLabelProvider());
		// The input object is a placeholder that the content provider ignores. Rows exist only
		// after this call, so pre-checking must come after it.
		tableViewer.setInput(new Object());

		if (selectedProjects != null) {
			updateSelectedNode(tableViewer);
		}
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Suggests a file only when none is set. For example, a first checked project at
				// /ws/app with HTML selected gives /ws/app/markers.html; an existing name is not
				// overwritten here.
				if (fileNameField.getText().isEmpty()) {
					Object[] checkedElements = tableViewer.getCheckedElements();
					if (checkedElements.length > 0) {
						if (checkedElements[0] instanceof IProject) {
							IProject project = (IProject) checkedElements[0];
							fileNameField.setText(project.getLocation().toString() + "/markers." + getCurrentFileExtension());
						}
					}
				}
				validate();
			}

		});

		GridData gd_list = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_list.heightHint = 139;
		gd_list.widthHint = 267;
		table.setLayoutData(gd_list);

		new Label(container, SWT.NONE);

		Button btnSelectAll = new Button(container, SWT.NONE);
		btnSelectAll.setText("Select All");

		btnSelectAll.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				TableItem[] allItems = tableViewer.getTable().getItems();
				for (TableItem item : allItems) {
					if (!item.getChecked()) {
						// A programmatic setChecked raises no check event, so validate is called
						// explicitly below.
						item.setChecked(true);
					}
				}
				validate();
			}
		});

		Button btnDeselectAllButton = new Button(container, SWT.NONE);
		btnDeselectAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableItem[] allItems = tableViewer.getTable().getItems();
				for (TableItem item : allItems) {
					if (item.getChecked()) {
						item.setChecked(false);
					}
				}
				validate();

			}
		});
		btnDeselectAllButton.setText("Deselect All");
	}

	private void updateSelectedNode(CheckboxTableViewer tableViewer) {
		TableItem[] allItems = tableViewer.getTable().getItems();
		for (TableItem item : allItems) {
			// Matches rows by their data object, the IProject, using equals.
			if (selectedProjects.contains(item.getData())) {
				item.setChecked(true);
			}
		}
	}

	/**
	 * Ignores the input and, each time it is asked, returns the workspace projects that are open
	 * and not hidden.
	 */
	static final class WorkSpaceProjectContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			List<IProject> projectList = new ArrayList<IProject>();
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if ((project.isOpen()) && (!project.isHidden()))
					projectList.add(project);
			}

			return projectList.toArray(new IProject[0]);
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Shows the project name, falls back to toString for any other element, and supplies no
	 * images.
	 */
	class WorkSpaceProjectLabelProvider implements ILabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof IProject) {
				return ((IProject) element).getName();
			} else {
				return element.toString();
			}
		}

		@Override
		public Image getImage(Object element) {
			return null;
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}
	}

	boolean validate() {

		String errorMessage = validateSelectionTable();

		String fileErrorMessage = validateExportFile();

		// Both checks always run; when both fail, the project message wins, so no checks and an
		// empty name shows the no-projects message.
		boolean valid = errorMessage == null && fileErrorMessage == null;

		setPageComplete(valid);

		if (valid) {
			setErrorMessage(null);
		} else {
			if (errorMessage != null) {
				setErrorMessage(errorMessage);
			} else {
				setErrorMessage(fileErrorMessage);
			}
		}

		return valid;
	}

	String validateExportFile() {
		String fileName = fileNameField.getText();

		// An empty name fails before any File is built.
		if (fileName == null || fileName.equals("")) {
			return "Filename is not set.";
		}

		File file = new File(fileName);
		if (file.isDirectory()) {
			return "Filename should not be a directory.";
		}

		// Only an existing file is tested for writability, so a name for a file not yet created
		// passes.
		if (file.exists() && !file.canWrite()) {
			return "Filename cannot be written.";
		}
		return null;

	}

	String validateSelectionTable() {
		ArrayList<String> listcheckedElem = new ArrayList<String>();
		TableItem[] items = tableViewer.getTable().getItems();
		for (TableItem item : items) {
			if (item.getChecked()) {
				listcheckedElem.add(item.getText());
			}
		}
		// The page is valid as soon as one row is checked; for example, one checked row of five
		// passes.
		if (listcheckedElem.size() > 0) {
			return null;
		} else {
			return "There are no projects selected for export.";
		}
	}
}
