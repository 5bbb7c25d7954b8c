/*
 * Renders a set of workspace problem markers as either CSV text or an HTML table, one row per
 * marker with description, location, line, type, severity and code. Both renderers fetch every
 * column through the same private accessors, which read marker attributes with fallback values, so
 * the two formats show the same data. They differ only in escaping: CSV doubles quotes and swaps
 * commas in descriptions, while HTML entity-escapes the free-text columns. No state is kept
 * between calls.
 */
package com.evrolia.markers.ui;

import java.util.Date;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.xtend2.lib.StringConcatenation;

public class HtmlUtils {
  /**
   * The header row is written unquoted, and every marker row wraps each of its six fields in
   * double quotes. For example, a message `say "hi"` yields the field `"say ""hi"""`, and a
   * message `a,b` yields `"a & b"`.
   */
  public String getCSVText(final Iterable<IMarker> markers) {
    StringConcatenation _builder = new StringConcatenation();
    _builder.append("Description, Location, Line, Type, Severity, code");
    _builder.newLine();
    {
      for(final IMarker marker : markers) {
        _builder.append("\"");
        String _description = this.getDescription(true, marker);
        // Quotes are doubled after the comma swap so that a quote inside the text cannot end the
        // quoted field early.
        String _replaceAll = _description.replaceAll("\"", "\"\"");
        _builder.append(_replaceAll, "");
        _builder.append("\",\"");
        String _location = this.getLocation(marker);
        _builder.append(_location, "");
        _builder.append("\",\"");
        String _lineNumber = this.getLineNumber(marker);
        _builder.append(_lineNumber, "");
        _builder.append("\",\"");
        String _type = this.getType(marker);
        _builder.append(_type, "");
        _builder.append("\",\"");
        String _severity = this.getSeverity(marker);
        _builder.append(_severity, "");
        _builder.append("\",\"");
        String _code = this.getCode(marker);
        _builder.append(_code, "");
        _builder.append("\"");
        // Each marker row ends with its own line break, so one row matches one marker.
        _builder.newLineIfNotEmpty();
      }
    }
    return _builder.toString();
  }
  
  /**
   * Description, location and type are entity-escaped because they can hold any text. Line,
   * severity and code are not escaped because they come from integer formatting or fixed words.
   */
  public String getHTMLText(final Iterable<IMarker> markers) {
    StringConcatenation _builder = new StringConcatenation();
    _builder.append("<html>");
    _builder.newLine();
    _builder.append("\t");
    _builder.append("<head></head>");
    _builder.newLine();
    _builder.append("\t");
    _builder.append("<body>");
    _builder.newLine();
    _builder.append("\t\t");
    _builder.append("<table>");
    _builder.newLine();
    _builder.append("\t\t\t");
    _builder.append("<tr><td><strong>Description</strong></td><td><strong>Location</strong></td><td><strong>Line number</strong></td><td><strong>Type</strong></td><td><strong>Severity</strong></td><td><strong>Code</strong></td></tr>");
    _builder.newLine();
    {
      for(final IMarker marker : markers) {
        _builder.append("\t\t\t");
        _builder.append("<tr><td>");
        // The raw description is passed here, so commas are kept in the HTML output and only
        // markup characters are escaped.
        String _description = this.escapeHtml(this.getDescription(false, marker));
        // The indentation argument re-indents any later lines of a multi-line value, which keeps
        // the table layout tidy.
        _builder.append(_description, "			");
        _builder.append("</td><td>");
        String _location = this.escapeHtml(this.getLocation(marker));
        _builder.append(_location, "			");
        _builder.append("</td><td>");
        String _lineNumber = this.getLineNumber(marker);
        _builder.append(_lineNumber, "			");
        _builder.append("</td><td>");
        String _type = this.escapeHtml(this.getType(marker));
        _builder.append(_type, "			");
        _builder.append("</td><td>");
        String _severity = this.getSeverity(marker);
        _builder.append(_severity, "			");
        _builder.append("</td><td>");
        String _code = this.getCode(marker);
        _builder.append(_code, "			");
        _builder.append("</td></tr>");
        _builder.newLineIfNotEmpty();
      }
    }
    _builder.append("\t\t");
    _builder.append("</table>");
    _builder.newLine();
    _builder.append("\t\t");
    _builder.append("<p>Report generated with <a href=\'http://www.toolvendor.example\'>ToolVendor</a> on ");
    // The footer stamps the time of the call in the default time zone, so the same markers produce
    // different text on each call.
    Date _date = new Date();
    String _string = _date.toString();
    _builder.append(_string, "		");
    _builder.append(".</p>");
    _builder.newLineIfNotEmpty();
    _builder.append("\t");
    _builder.append("</body>");
    _builder.newLine();
    _builder.append("</html>");
    _builder.newLine();
    return _builder.toString();
  }
  
  /**
   * A marker without a message gives an empty string. In CSV mode every comma is replaced, for
   * example "a,b" becomes "a & b".
   */
  private String getDescription(final boolean csvNotHtml, final IMarker marker) {
    String message = marker.getAttribute(IMarker.MESSAGE, "");
    if (csvNotHtml) {
      return message.replaceAll(",", " & ");
    } else {
      return message;
    }
  }
  
  /**
   * Returns null for null input. Each character is looked at exactly once, so an existing "&lt;"
   * in the text becomes "&amp;lt;" and is shown literally.
   */
  private String escapeHtml(final String text) {
    if (text == null) {
      return null;
    }
    final StringBuilder sb = new StringBuilder(text.length());
    for (final char c : text.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  private String getLocation(final IMarker marker) {
    StringConcatenation _builder = new StringConcatenation();
    // The parent path and the resource name are joined with a slash, for example "/proj/src" and
    // "a.vhd" give "/proj/src/a.vhd".
    _builder.append(this.getPath(marker), "");
    _builder.append("/");
    _builder.append(this.getResourceName(marker), "");
    return _builder.toString();
  }
  
  private String getLineNumber(final IMarker marker) {
    // A marker with no line attribute is reported as -10.
    return Integer.toString(marker.getAttribute(IMarker.LINE_NUMBER, -10));
  }
  
  private String getType(final IMarker marker) {
    try {
      return marker.getType();
    } catch (final CoreException e) {
      e.printStackTrace();
      return "Unknown type";
    }
  }
  
  private String getResourceName(final IMarker marker) {
    return marker.getResource().getName();
  }
  
  /**
   * Strips the type letter ("L", "F" or "P") from the resource text and cuts at the last slash,
   * e.g. "L/proj/src/a.vhd" gives "/proj/src".
   */
  private String getPath(final IMarker marker) {
    final IResource resource = marker.getResource();
    final String resourceText = resource.toString();
    String path = "";
    if (resourceText != null) {
      path = resourceText.substring(1);
      path = path.substring(0, path.lastIndexOf("/"));
    }
    return path;
  }
  
  private String getSeverity(final IMarker marker) {
    // A missing severity is read as info, and any value other than the three known constants is
    // also shown as "Info".
    switch (marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO)) {
      case IMarker.SEVERITY_INFO:
        return "Info";
      case IMarker.SEVERITY_WARNING:
        return "Warning";
      case IMarker.SEVERITY_ERROR:
        return "Error";
      default:
        return "Info";
    }
  }
  
  private String getCode(final IMarker marker) {
    try {
      // The value is parsed and printed again, which normalises it, for example "007" becomes "7".
      // An empty or non-numeric value gives "0".
      return Integer.toString(Integer.parseInt(marker.getAttribute("CODE_KEY", "")));
    } catch (final NumberFormatException e) {
      return "0";
    }
  }
}
