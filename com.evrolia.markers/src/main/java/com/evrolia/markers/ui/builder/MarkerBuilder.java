/*
 * Turns a tab-separated report file named markers.rpt at the project root into warning markers of
 * one custom type. Full builds visit every resource in the project, and incremental builds visit
 * the changed part of the tree; both paths end in checkFile, which acts only on that report file.
 * When the report is seen, all markers of this type are removed from the project and a new marker
 * is created for each well-formed report line. Clean only removes the markers.
 */
package com.evrolia.markers.ui.builder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class MarkerBuilder extends IncrementalProjectBuilder {

	private static final Logger logger = Logger.getLogger( MarkerBuilder.class);

	/** Identifier for eclipse builder */
	public static final String BUILDER_ID = "com.evrolia.markers.ui.markerBuilder";

	/** Marker Type */
	private static final String MARKER_TYPE = "com.evrolia.markers.ui.externalProblem";

	/** Visitor to check the resource delta of an added or changed file */
	private final class DeltaVisitor implements IResourceDeltaVisitor {
		public boolean visit( IResourceDelta delta) throws CoreException {

			IResource resource = delta.getResource();
			// Added and changed resources are handled the same way; removals and other kinds do
			// nothing.
			switch( delta.getKind()) {
			case IResourceDelta.ADDED:
				checkFile( resource);
				break;
			case IResourceDelta.CHANGED:
				checkFile( resource);
				break;
			default:
				break;
			}

			// return true to continue visiting children.
			return true;
		}
	}

	/** Visitor to check every resource of the project */
	class ResourceVisitor implements IResourceVisitor {
		/**
		 * Returning true makes the walk go into every folder, so the report is found wherever the
		 * walk reaches it.
		 */
		public boolean visit( IResource resource) {
			checkFile( resource);
			// return true to continue visiting children.
			return true;
		}
	}

	/**
	 * On a CoreException the error is logged and null is returned, so callers must check the
	 * result before using it.
	 */
	private IMarker addMarker( IFile file, String message, int lineNumber, int severity) {
		IMarker marker;
		try {
			marker = file.createMarker( MARKER_TYPE);
			marker.setAttribute( IMarker.MESSAGE, message);
			marker.setAttribute( IMarker.SEVERITY, severity);
			marker.setAttribute( IMarker.LINE_NUMBER, lineNumber);
		} catch ( CoreException e) {
			logger.error( e.getMessage(), e);
			marker = null;
		}
		return marker;
	}

	private void addMarker( IFile file, String message, int lineNumber, int severity, int charStart, int charEnd) {
		// The character range is set only when the base marker exists. If setting the range fails,
		// the marker stays without a range.
		IMarker marker = addMarker( file, message, lineNumber, severity);
		if ( marker != null) {
			try {
				marker.setAttribute( IMarker.CHAR_START, charStart);
				marker.setAttribute( IMarker.CHAR_END, charEnd);
			} catch ( CoreException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	@SuppressWarnings( "rawtypes")
	@Override
	protected IProject[] build( int kind, Map args, IProgressMonitor monitor) throws CoreException {
		// A null delta means no earlier build state is available, so the whole project is scanned
		// instead.
		if ( kind == FULL_BUILD) {
			fullBuild( monitor);
		} else {
			IResourceDelta delta = getDelta( getProject());
			if ( delta == null) {
				fullBuild( monitor);
			} else {
				incrementalBuild( delta, monitor);
			}
		}
		// Returning null asks for no deltas of other projects on the next build.
		return null;
	}

	@Override
	protected void clean( IProgressMonitor monitor) {
		try {
			// Deletes markers of this type and its subtypes on the project and every resource
			// below it.
			getProject().deleteMarkers( MARKER_TYPE, true, IResource.DEPTH_INFINITE);
		} catch ( CoreException e) {
			logger.error(e.getMessage(), e);
		}
	}

	void checkFile( IResource resource) {
		// The project-relative path must equal "markers.rpt" exactly, so a report in a subfolder
		// or with different letter case is ignored.
		if ( resource.getProjectRelativePath().toString().equals( "markers.rpt")) {
			if ( resource instanceof IFile) {
				// Clearing first stops markers from a previous report from piling up. Because the
				// clear covers the whole project, the report is the only source of these markers.
				clean( new NullProgressMonitor());
				processMarkersFile( (IFile) resource);
			}
		}
	}

	void processMarkersFile( IFile markersFile) {
		List<String> lines = readLines( markersFile);
		for ( String line : lines) {
			// see what fields are there (three tabbed fields, or five tabbed fields, etc)
			String[] items = line.split( "\t");
			if ( items.length == 3) {
				String filename = items[ 0];
				int lineNumber = Integer.parseInt( items[ 1]);
				String message = items[ 2];
				// The file name is resolved relative to the project root.
				IFile file = getProject().getFile( filename);
				addMarker( file, message, lineNumber, IMarker.SEVERITY_WARNING);
			} else if ( items.length == 5) {
				String filename = items[ 0];
				int lineNumber = Integer.parseInt( items[ 1]);
				int charStart = Integer.parseInt( items[ 2]);
				int charEnd   = Integer.parseInt( items[ 3]);
				String message = items[ 4];
				IFile file = getProject().getFile( filename);
				addMarker( file, message, lineNumber, IMarker.SEVERITY_WARNING, charStart, charEnd);
			}
		}
	}

	private ArrayList<String> readLines( IFile file) {
		ArrayList<String> lines = new ArrayList<String>();
		// Read in the file's own charset; on a read error the lines gathered so far are
		// returned. The reader is closed either way.
		try ( InputStreamReader sr = new InputStreamReader( file.getContents(), file.getCharset());
				BufferedReader reader = new BufferedReader( sr)) {
			String s;
			while ( (s = reader.readLine()) != null) {
				lines.add( s);
			}
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
		} catch (CoreException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		return lines;
	}

	protected void fullBuild( final IProgressMonitor monitor) throws CoreException {
		getProject().accept( new ResourceVisitor());
	}

	protected void incrementalBuild( IResourceDelta delta, IProgressMonitor monitor) throws CoreException {
		delta.accept( new DeltaVisitor());
	}
}
