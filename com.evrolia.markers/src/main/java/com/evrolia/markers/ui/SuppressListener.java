/*
 * Keeps suppressed markers in step with @suppress and @suppressError annotations written in
 * workspace files. After each post-change resource event, every changed file that exists and is
 * accessible is read into a map from 1-based line number to parsed annotation data. Problem
 * markers on annotated lines that their annotation matches are collected for replacement, and
 * suppressed markers that no annotation still matches are collected for deletion. Both sets go to
 * one background UI job. That job swaps each problem marker for a suppressed marker carrying its
 * attributes, keeping the original severity under an _original_ key, and deletes the stale ones.
 */
package com.evrolia.markers.ui;

import com.google.common.base.Objects;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.eclipse.xtend.lib.annotations.Data;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * Listens to changes in the workspace and replaces problem markers on lines
 * with a suppress annotation by suppressed markers; suppressed markers that
 * no longer match an annotation are removed.
 * 
 */
public class SuppressListener implements IResourceChangeListener {

	@Data()
	public static class SuppressAnnotationData {
		private final String whatToSuppress;
		private final String comment;
		private final boolean suppressError;

		/**
		 * Matches when whatToSuppress is "all", or when the message starts with whatToSuppress; an
		 * empty prefix therefore matches every message. Example: prefix "Unused" matches "Unused
		 * import x" but not "The import Unused".
		 */
		public boolean shouldSuppress(String reason) {
			boolean result = false;
			if (Objects.equal(whatToSuppress, "all")) {
				result = true;
			} else {
				// A null message is read as "", so it can only be matched by "all" or an empty
				// prefix.
				String message = reason != null ? reason : "";
				if (message.startsWith(this.whatToSuppress)) {
					result = true;
				} else if (Objects.equal(whatToSuppress, "")) {
					result = true;
				} else {
					result = false;
				}
			}
			return result;
		}

		public SuppressAnnotationData(final String whatToSuppress,
				final String comment, final boolean suppressError) {
			this.whatToSuppress = whatToSuppress;
			this.comment = comment;
			this.suppressError = suppressError;
		}

		@Override
		@Pure
		public int hashCode() {
			// Combines the fields with prime 31, and the boolean adds 1231 or 1237 as
			// Boolean.hashCode does, so equal instances always hash equally.
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((this.whatToSuppress == null) ? 0 : this.whatToSuppress.hashCode());
			result = prime * result
					+ ((this.comment == null) ? 0 : this.comment.hashCode());
			result = prime * result + (this.suppressError ? 1231 : 1237);
			return result;
		}

		@Override
		@Pure
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Exact class comparison, so an instance of a subclass never equals an instance of
			// this class.
			if (getClass() != obj.getClass()) {
				return false;
			}
			SuppressListener.SuppressAnnotationData other = (SuppressListener.SuppressAnnotationData) obj;
			if (this.whatToSuppress == null) {
				if (other.whatToSuppress != null) {
					return false;
				}
			} else if (!this.whatToSuppress.equals(other.whatToSuppress)) {
				return false;
			}
			if (this.comment == null) {
				if (other.comment != null) {
					return false;
				}
			} else if (!this.comment.equals(other.comment)) {
				return false;
			}
			if (other.suppressError != this.suppressError) {
				return false;
			}
			return true;
		}

		@Override
		@Pure
		public String toString() {
			ToStringBuilder _builder = new ToStringBuilder(this);
			_builder.add("whatToSuppress", this.whatToSuppress);
			_builder.add("comment", this.comment);
			_builder.add("suppressError", this.suppressError);
			return _builder.toString();
		}

		@Pure
		public String getWhatToSuppress() {
			return this.whatToSuppress;
		}

		@Pure
		public String getComment() {
			return this.comment;
		}

		@Pure
		public boolean isSuppressError() {
			return this.suppressError;
		}
	}

	private static final Logger LOGGER = Logger
			.getLogger(SuppressListener.class);
	/**
	 * Literal tags used by processSuppressAnnotation to find where the annotation text begins;
	 * detection itself uses the regex patterns further down.
	 */
	private static final String SUPPRESS = "@suppress";
	private static final String SUPPRESS_ERROR = "@suppressError";
	/**
	 * Package-visible switch that turns on standard-output traces in processFile and in the update
	 * job.
	 */
	static boolean DEBUG = false;

	/**
	 * Type given to every replacement marker and queried by findSuppressMarkers; checkIsSuppressed
	 * judges markers of this type by their stashed original severity.
	 */
	public static final String SUPPRESSED_MARKER_TYPE = "com.evrolia.markers.suppressed";

	/* Listen to file changes */
	private final IResourceDeltaVisitor resourceVisitor = new IResourceDeltaVisitor() {
		// Returning true walks the whole delta tree; folders and projects also reach
		// processResource but are dropped by isValidIFile.
		@Override
		public boolean visit(IResourceDelta delta) throws CoreException {
			IResource resource = delta.getResource();
			processResource(resource);
			// return "visit children" == true
			return true;
		}
	};

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// Only POST_CHANGE events are handled, after the workspace tree already reflects the
		// change; every other event type returns at once.
		if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
			return;
		}
		try {
			IResourceDelta delta = event.getDelta();
			delta.accept(resourceVisitor);
		} catch (final CoreException e) {
			// A CoreException from the visitor ends the walk for the rest of this event; it is
			// logged rather than rethrown, so later events are still handled.
			LOGGER.error("Error visiting changes", e);
		}
	}

	private void processResource(final IResource resource) {
		if (!this.isValidIFile(resource)) {
			return;
		}
		this.processFile(((IFile) resource));
	}

	/**
	 * The annotation map is built first because all three marker filters read it. The filters are
	 * lazy views, so they are evaluated again later inside the UI job, against the marker state at
	 * that time.
	 */
	private void processFile(final IFile file) {
		if (DEBUG) {
			StringConcatenation _builder = new StringConcatenation();
			_builder.append("process ");
			String _name = file.getName();
			_builder.append(_name, "");
			InputOutput.<String> println(_builder.toString());
		}
		// Keys are 1-based line numbers of the file content as read now; an unreadable file gives
		// an empty map, which sends every suppressed marker in the file to toBeRemoved.
		final Map<Integer, SuppressListener.SuppressAnnotationData> suppressAnnotationMap = this
				.createSuppressAnnotationMap(file);
		IMarker[] suppressMarkers = SuppressListener
				.findSuppressMarkers(file);
		final Functions.Function1<IMarker, Boolean> isNotSuppressed = new Functions.Function1<IMarker, Boolean>() {
			@Override
			public Boolean apply(final IMarker it) {
				return !SuppressListener.checkIsSuppressed(it, suppressAnnotationMap);
			}
		};
		// Suppressed markers whose line lost its annotation, or whose annotation no longer matches
		// their message or original severity.
		final Iterable<IMarker> toBeRemoved = IterableExtensions.filter(
				Arrays.asList(suppressMarkers), isNotSuppressed);
		IMarker[] problemMarkers = SuppressListener
				.findProblemMarkers(file);
		final Functions.Function1<IMarker, Boolean> isOnSuppressedLine = new Functions.Function1<IMarker, Boolean>() {
			@Override
			public Boolean apply(final IMarker it) {
				// Cheap pre-filter on the line number alone; the severity and message checks
				// follow in isSuppressed.
				return suppressAnnotationMap.containsKey(SuppressListener.getLineNumber(it));
			}
		};
		final Iterable<IMarker> onSuppressedLine = IterableExtensions.filter(
				Arrays.asList(problemMarkers), isOnSuppressedLine);
		final Functions.Function1<IMarker, Boolean> isSuppressed = new Functions.Function1<IMarker, Boolean>() {
			@Override
			public Boolean apply(final IMarker it) {
				return SuppressListener.checkIsSuppressed(it,
						suppressAnnotationMap);
			}
		};
		final Iterable<IMarker> toBeReplaced = IterableExtensions.<IMarker> filter(
				onSuppressedLine, isSuppressed);
		// This evaluates both lazy filters once; returning here avoids scheduling a job that would
		// find nothing to do.
		if (IterableExtensions.isEmpty(toBeReplaced) && IterableExtensions.isEmpty(toBeRemoved)) {
			return;
		}
		SuppressListener.scheduleMarkerUpdates(toBeReplaced, toBeRemoved);
	}

	/**
	 * @return true if resource is a non-null, existing IFile that is accessible
	 */
	private boolean isValidIFile(final IResource resource) {
		return resource instanceof IFile && resource.exists() && resource.isAccessible();
	}

	/**
	 * Returns -1 for a marker that no longer exists or whose type cannot be read, and
	 * MarkerUtilities gives -1 when the line attribute is absent. Example: a marker with line
	 * attribute 4 whose type starts with the pydev prefix yields 5, any other type yields 4.
	 * Throwables other than CoreException are rethrown unchecked.
	 */
	static int getLineNumber(final IMarker marker) {
		if (marker.exists()) {
			int lineNumber = MarkerUtilities.getLineNumber(marker);
			try {
				String markerType = MarkerUtilities.getMarkerType(marker);
				if ((markerType == null)
						|| !markerType.startsWith("com.python.pydev")) {
					return lineNumber;
				}
			} catch (final Throwable _t) {
				if (_t instanceof CoreException) {
					return -1;
				} else {
					throw Exceptions.sneakyThrow(_t);
				}
			}
			// PyDev markers are shifted by one line
			return lineNumber + 1;
		}
		return -1;
	}

	/**
	 * Reads the file through an InputStreamReader built without an explicit charset, so the
	 * platform default charset applies, and records at most one annotation per line.
	 */
	private Map<Integer, SuppressListener.SuppressAnnotationData> createSuppressAnnotationMap(
			final IFile file) {
		InputStreamReader inputstreamReader = null;
		try {
			InputStream _contents = file.getContents();
			InputStreamReader _inputStreamReader = new InputStreamReader(
					_contents);
			inputstreamReader = _inputStreamReader;
		} catch (final Throwable _t) {
			if (_t instanceof CoreException) {
				final CoreException e = (CoreException) _t;
				Throwable _cause = e.getCause();
				// Failures caused by FileNotFoundException give the empty map without logging; any
				// other CoreException is logged first.
				boolean _not = (!(_cause instanceof FileNotFoundException));
				if (_not) {
					StringConcatenation _builder = new StringConcatenation();
					_builder.append("Exception processing markers in ");
					_builder.append(file, "");
					SuppressListener.LOGGER.warn(_builder.toString(), e);
				}
				return CollectionLiterals
						.<Integer, SuppressListener.SuppressAnnotationData> emptyMap();
			} else {
				throw Exceptions.sneakyThrow(_t);
			}
		}
		final BufferedReader reader = new BufferedReader(inputstreamReader);
		final HashMap<Integer, SuppressListener.SuppressAnnotationData> suppressAnnotationMap = CollectionLiterals
				.<Integer, SuppressListener.SuppressAnnotationData> newHashMap();
		String line = null;
		int linecount = 0;
		try {
			try {
				do {
					{
						String _readLine = reader.readLine();
						line = _readLine;
						if ((line == null)) {
							// End of stream is the only normal exit; the finally block closes the
							// reader on this path as well.
							return suppressAnnotationMap;
						}
						// Incremented before the line is examined, so the first line is 1,
						// matching the 1-based marker line attribute.
						linecount = (linecount + 1);
						// @suppress is tested first, but its pattern needs whitespace or end of
						// line after the tag, so "// @suppressError x" fails it (the next char is
						// 'E') and falls through to the error check.
						boolean _containsSuppress = this.containsSuppress(line);
						if (_containsSuppress) {
							SuppressListener.SuppressAnnotationData suppressData = SuppressListener
									.processSuppressAnnotation(line, false);
							suppressAnnotationMap.put(Integer.valueOf(linecount),
									suppressData);
						} else {
							boolean _containsSuppressError = this
									.containsSuppressError(line);
							if (_containsSuppressError) {
								SuppressListener.SuppressAnnotationData suppressErrorData = SuppressListener
										.processSuppressAnnotation(line, true);
								suppressAnnotationMap.put(Integer.valueOf(linecount),
										suppressErrorData);
							}
						}
					}
				} while (true);
			} catch (final Throwable _t) {
				if (_t instanceof IOException) {
					final IOException e_1 = (IOException) _t;
					StringConcatenation _builder = new StringConcatenation();
					_builder.append("Exception processing markers in ");
					_builder.append(file, "");
					SuppressListener.LOGGER.warn(_builder.toString(), e_1);
					// After a read error, the lines read so far are kept and the rest of the file
					// counts as unannotated.
					return suppressAnnotationMap;
				} else {
					throw Exceptions.sneakyThrow(_t);
				}
			}
		} finally {
			try {
				// Closing the BufferedReader also closes the stream obtained from getContents.
				reader.close();
			} catch (final Throwable _t_1) {
				if (_t_1 instanceof IOException) {
					final IOException e_2 = (IOException) _t_1;
					StringConcatenation _builder_1 = new StringConcatenation();
					_builder_1.append("Exception processing markers in ");
					_builder_1.append(file, "");
					SuppressListener.LOGGER.warn(_builder_1.toString(), e_2);
				} else {
					throw Exceptions.sneakyThrow(_t_1);
				}
			}
		}
	}

	/**
	 * Includes subtypes of the suppressed type; a CoreException is rethrown unchecked through
	 * sneakyThrow.
	 */
	static IMarker[] findSuppressMarkers(final IResource resource) {
		try {
			return resource.findMarkers(SuppressListener.SUPPRESSED_MARKER_TYPE,
					true, IResource.DEPTH_INFINITE);
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	/**
	 * Includes every subtype of the generic problem marker type, whichever builder created it.
	 */
	static IMarker[] findProblemMarkers(final IResource resource) {
		try {
			return resource.findMarkers(IMarker.PROBLEM, true,
					IResource.DEPTH_INFINITE);
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	private static int getSeverity(final IMarker marker) {
		// A missing severity gives -1, which checkIsSuppressed sends to its default branch, so
		// such a marker is never suppressed.
		return marker.getAttribute(IMarker.SEVERITY, -1);
	}

	private static int getOriginalSeverity(final IMarker marker) {
		// Reads the value stashKey saved during replacement; -1 when absent, which counts as not
		// an error.
		return marker.getAttribute("_original_severity", -1);
	}

	static String getMessage(final IMarker marker) {
		// An empty default means a marker without a message matches only an "all" or empty-prefix
		// annotation.
		return SuppressListener.getMessage(marker, "");
	}

	private static String getMessage(final IMarker marker,
			final String defaultValue) {
		return marker.getAttribute(IMarker.MESSAGE, defaultValue);
	}

	/**
	 * Looks up the annotation at the marker's adjusted line; an unannotated line gives null, which
	 * the overload turns into false. Markers that are not on a file never count as suppressed.
	 */
	private static boolean checkIsSuppressed(final IMarker marker,
			final Map<Integer, SuppressListener.SuppressAnnotationData> suppressAnnotationMap) {
		if (!marker.exists()) {
			return false;
		}
		if (marker.getResource() instanceof IFile) {
			final SuppressListener.SuppressAnnotationData suppressAnnotation = suppressAnnotationMap
					.get(SuppressListener.getLineNumber(marker));
			if (SuppressListener.checkIsSuppressed(suppressAnnotation, marker)) {
				return true;
			}
		}
		return false;
	}

	private static boolean checkIsSuppressed(
			final SuppressListener.SuppressAnnotationData suppressInfo,
			final IMarker problem) {
		try {
			boolean result = false;
			if (suppressInfo == null) {
				return false;
			}
			String _type = problem.getType();
			boolean _tripleNotEquals = !Objects.equal(_type, SuppressListener.SUPPRESSED_MARKER_TYPE);
			if (_tripleNotEquals) {
				int _severity = SuppressListener.getSeverity(problem);
				// @suppress applies to infos and warnings, @suppressError to errors
				switch (_severity) {
				case IMarker.SEVERITY_INFO:
				case IMarker.SEVERITY_WARNING:
					boolean _isSuppressError = suppressInfo
							.isSuppressError();
					if (_isSuppressError) {
						return false;
					}
					break;
				case IMarker.SEVERITY_ERROR:
					boolean _isSuppressError_1 = suppressInfo
							.isSuppressError();
					boolean _not = (!_isSuppressError_1);
					if (_not) {
						return false;
					}
					break;
				default:
					return false;
				}
			} else {
				int _originalSeverity = SuppressListener
						.getOriginalSeverity(problem);
				boolean _tripleEquals = (_originalSeverity == IMarker.SEVERITY_ERROR);
				if (_tripleEquals) {
					boolean _isSuppressError_2 = suppressInfo
							.isSuppressError();
					if (!_isSuppressError_2) {
						return false;
					}
				}
			}
			// Reached only when the severity gate passed; the message prefix then decides.
			String message = SuppressListener.getMessage(problem);
			result = suppressInfo.shouldSuppress(message);
			return result;
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	private static final Pattern suppressPattern = Pattern
			.compile("@suppress(\\s|$)");

	private boolean containsSuppress(final String string) {
		return SuppressListener.suppressPattern.matcher(string).find();
	}

	private static final Pattern suppressErrorPattern = Pattern
			.compile("@suppressError(\\s|$)");

	private boolean containsSuppressError(final String string) {
		return SuppressListener.suppressErrorPattern.matcher(string).find();
	}

	public static SuppressListener.SuppressAnnotationData processSuppressAnnotation(
			final String startLine, final boolean isSuppressError) {
		String _xblockexpression = null;
		{
			String rest = null;
			if (isSuppressError) {
				int _indexOf = startLine.indexOf(SuppressListener.SUPPRESS_ERROR);
				int _length = SuppressListener.SUPPRESS_ERROR.length();
				int _plus = (_indexOf + _length);
				String _substring = startLine.substring(_plus);
				String _trim = _substring.trim();
				rest = _trim;
			} else {
				int _indexOf_1 = startLine.indexOf(SuppressListener.SUPPRESS);
				int _length_1 = SuppressListener.SUPPRESS.length();
				int _plus_1 = (_indexOf_1 + _length_1);
				String _substring_1 = startLine.substring(_plus_1);
				String _trim_1 = _substring_1.trim();
				rest = _trim_1;
			}
			_xblockexpression = rest;
		}
		final String string = _xblockexpression;
		boolean _and = false;
		boolean _startsWith = string.startsWith("\"");
		if (!_startsWith) {
			_and = false;
		} else {
			// Searching from index 1 skips the opening quote; text like `"abc` without a closing
			// quote goes to the fallback, with the whole text, quote included, as the comment.
			int _indexOf_2 = string.indexOf("\"", 1);
			boolean _notEquals = (_indexOf_2 != (-1));
			_and = (_startsWith && _notEquals);
		}
		if (_and) {
			int _indexOf_3 = string.indexOf("\"", 1);
			int _plus_2 = (_indexOf_3 + 1);
			final String messagePrefix = string.substring(0, _plus_2);
			int _length_2 = messagePrefix.length();
			String _substring_2 = string.substring(_length_2);
			final String comment = _substring_2.trim();
			// The quoted part holds only its two enclosing quotes, so removing quotes leaves the
			// inner text; `""` yields an empty prefix that matches every message.
			String _replace = messagePrefix.replace("\"", "");
			return new SuppressListener.SuppressAnnotationData(_replace,
					comment, isSuppressError);
		}
		return new SuppressListener.SuppressAnnotationData("", string,
				isSuppressError);
	}

	/**
	 * Suppressed markers already on the same line with the same message are deleted first, so
	 * repeated replacement leaves one copy. Then the problem is recreated as a suppressed marker.
	 * Severity, FIXABLE_KEY and CODE_KEY are moved to _original_ keys, and the line is pinned to
	 * the adjusted value.
	 */
	static void replaceMarker(final IMarker problem) throws CoreException {
		IResource _resource = problem.getResource();
		final IMarker[] suppressMarkers = SuppressListener
				.findSuppressMarkers(_resource);
		final Functions.Function1<IMarker, Boolean> _function = new Functions.Function1<IMarker, Boolean>() {
			@Override
			public Boolean apply(final IMarker it) {
				return SuppressListener.suppressionRelatesToProblem(problem, it);
			}
		};
		final Iterable<IMarker> relatedMarkers = IterableExtensions
				.<IMarker> filter(
						((Iterable<IMarker>) Conversions.doWrapArray(suppressMarkers)),
						_function);
		final Consumer<IMarker> _function_1 = new Consumer<IMarker>() {
			@Override
			public void accept(final IMarker it) {
				try {
					it.delete();
				} catch (Throwable _e) {
					throw Exceptions.sneakyThrow(_e);
				}
			}
		};
		relatedMarkers.forEach(_function_1);
		boolean _exists = problem.exists();
		boolean _not = (!_exists);
		if (_not) {
			return;
		}
		final IResource resource = problem.getResource();
		// Read before the delete below, because getLineNumber returns -1 once the marker no longer
		// exists.
		final int lineNum = SuppressListener.getLineNumber(problem);
		final Map<String, Object> attributes = problem.getAttributes();
		problem.delete();
		final IMarker newMarker = resource
				.createMarker(SuppressListener.SUPPRESSED_MARKER_TYPE);
		// After this the new marker has no severity attribute of its own; checkIsSuppressed reads
		// _original_severity for markers of this type instead.
		SuppressListener.stashKey(attributes, IMarker.SEVERITY);
		SuppressListener.stashKey(attributes, "FIXABLE_KEY");
		SuppressListener.stashKey(attributes, "CODE_KEY");
		attributes.put(IMarker.LINE_NUMBER, Integer.valueOf(lineNum));
		newMarker.setAttributes(attributes);
	}

	private static boolean suppressionRelatesToProblem(final IMarker problem,
			final IMarker suppress) {
		boolean _and = false;
		// Both markers go through the same line adjustment, so a suppressed marker written with an
		// adjusted line compares equal to its problem.
		int _lineNumber = SuppressListener.getLineNumber(suppress);
		int _lineNumber_1 = SuppressListener.getLineNumber(problem);
		boolean _equals = (_lineNumber == _lineNumber_1);
		if (!_equals) {
			_and = false;
		} else {
			// different defaults so that markers without a message never match
			String _message = SuppressListener.getMessage(suppress, "Y");
			String _message_1 = SuppressListener.getMessage(problem, "X");
			boolean _equals_1 = Objects.equal(_message, _message_1);
			_and = (_equals && _equals_1);
		}
		return _and;
	}

	/* Moves the value of key to "_original_" + key */
	private static void stashKey(final Map<String, Object> attributes,
			final String key) {
		StringConcatenation _builder = new StringConcatenation();
		_builder.append("_original_");
		_builder.append(key, "");
		// An absent key stores null under the _original_ name.
		final Object originalValue = attributes.get(key);
		attributes.put(_builder.toString(), originalValue);
		attributes.remove(key);
	}

	/**
	 * UIJob subclass, so marker updates run on the UI thread; adds a hook for printing the pending
	 * work.
	 */
	private static abstract class MarkerUpdateJob extends UIJob {
		MarkerUpdateJob(final String name) {
			super(name);
		}

		public abstract void printDebugInfo(
				final Iterable<IMarker> toBeReplaced,
				final Iterable<IMarker> toBeRemoved);
	}

	/**
	 * Shared identity object that lets callers find, join or cancel these jobs through the job
	 * manager by family.
	 */
	public static final Object SCHEDULE_MARKER_UPDATES_JOB_FAMILY = new Object();

	/**
	 * One job is scheduled per processFile call that has work. The lazy filters are re-run when
	 * the job iterates them, and the exists checks skip markers deleted in the meantime.
	 */
	private static void scheduleMarkerUpdates(
			final Iterable<IMarker> toBeReplaced,
			final Iterable<IMarker> toBeRemoved) {
		SuppressListener.MarkerUpdateJob _markerUpdateJob = new SuppressListener.MarkerUpdateJob(
				"Updated (suppressed) markers") {
			@Override
			public IStatus runInUIThread(final IProgressMonitor monitor) {
				IStatus _xtrycatchfinallyexpression = null;
				try {
					IStatus _xblockexpression = null;
					{
						this.printDebugInfo(toBeReplaced, toBeRemoved);
						final Consumer<IMarker> _function = new Consumer<IMarker>() {
							@Override
							public void accept(final IMarker it) {
								try {
									boolean _exists = it.exists();
									if (_exists) {
										SuppressListener.replaceMarker(it);
									}
								} catch (Throwable _e) {
									throw Exceptions.sneakyThrow(_e);
								}
							}
						};
						// Replacements run before removals; replaceMarker already deletes matching
						// suppressed markers on the same line, and the removal pass skips those
						// because they no longer exist.
						toBeReplaced.forEach(_function);
						final Consumer<IMarker> _function_1 = new Consumer<IMarker>() {
							@Override
							public void accept(final IMarker it) {
								try {
									boolean _exists = it.exists();
									if (_exists) {
										it.delete();
									}
								} catch (Throwable _e) {
									throw Exceptions.sneakyThrow(_e);
								}
							}
						};
						toBeRemoved.forEach(_function_1);
						_xblockexpression = Status.OK_STATUS;
					}
					_xtrycatchfinallyexpression = _xblockexpression;
				} catch (final Throwable _t) {
					// A CoreException ends the job with an ERROR status; markers not yet handled
					// keep their state until the next change event for the file. Other throwables
					// propagate.
					if (_t instanceof CoreException) {
						final CoreException e = (CoreException) _t;
						_xtrycatchfinallyexpression = new Status(
								IStatus.ERROR,
								"com.evrolia.markers",
								"Error updating markers", e);
					} else {
						throw Exceptions.sneakyThrow(_t);
					}
				}
				return _xtrycatchfinallyexpression;
			}

			@Override
			public void printDebugInfo(final Iterable<IMarker> toBeReplaced,
					final Iterable<IMarker> toBeRemoved) {
				if (SuppressListener.DEBUG) {
					final Consumer<IMarker> _function = new Consumer<IMarker>() {
						@Override
						public void accept(final IMarker it) {
							try {
								boolean _exists = it.exists();
								if (_exists) {
									StringConcatenation _builder = new StringConcatenation();
									_builder.append("replace [");
									String _type = it.getType();
									_builder.append(_type, "");
									_builder.append("] ");
									String _message = SuppressListener
											.getMessage(it);
									_builder.append(_message, "");
									_builder.append(" on line ");
									int _lineNumber = SuppressListener
											.getLineNumber(it);
									_builder.append(Integer.valueOf(_lineNumber),
											"");
									InputOutput.<String> println(_builder
											.toString());
								}
							} catch (Throwable _e) {
								throw Exceptions.sneakyThrow(_e);
							}
						}
					};
					toBeReplaced.forEach(_function);
					final Consumer<IMarker> _function_1 = new Consumer<IMarker>() {
						@Override
						public void accept(final IMarker it) {
							try {
								boolean _exists = it.exists();
								if (_exists) {
									StringConcatenation _builder = new StringConcatenation();
									_builder.append("remove [");
									String _type = it.getType();
									_builder.append(_type, "");
									_builder.append("] ");
									String _message = SuppressListener
											.getMessage(it);
									_builder.append(_message, "");
									_builder.append(" on line ");
									int _lineNumber = SuppressListener
											.getLineNumber(it);
									_builder.append(Integer.valueOf(_lineNumber),
											"");
									InputOutput.<String> println(_builder
											.toString());
								}
							} catch (Throwable _e) {
								throw Exceptions.sneakyThrow(_e);
							}
						}
					};
					toBeRemoved.forEach(_function_1);
				}
			}

			@Override
			public boolean belongsTo(final Object family) {
				// Identity comparison against the shared family object.
				if ((family == SuppressListener.SCHEDULE_MARKER_UPDATES_JOB_FAMILY)) {
					return true;
				}
				return false;
			}
		};
		SuppressListener.MarkerUpdateJob job = _markerUpdateJob;
		// DECORATE is the lowest job priority, and a non-user job runs without a progress dialog.
		job.setPriority(Job.DECORATE);
		job.setUser(false);
		job.schedule();
	}
}
