/*
 * Builds HTML fragments as strings for one configured element, optionally inside a wrapper
 * element. With show null, empty or "include", the methods emit real tags; any other show value is
 * used as a JavaScript function name, and the same calls then produce a script block calling that
 * function. output() concatenates BeginWrapper, beginTag, outputData, endTag and EndWrapper in
 * that order, and outputTag leaves out the wrapper. For example, with show "f" the result is
 * <script>f(["a","b"],"text");</script>.
 */
package vn.zenderix.JDBCReport;

import vn.zenderix.JDBCReport.HtmlWriter.HtmlWriter;

public class HtmlElementOld {
	final String show;
	final String tag;
	final String tagClass;
	final String wrap;
	/**
	 * Besides classing the wrapper, wrapClass supplies the src of a script tag and the type of a
	 * link tag.
	 */
	final String wrapClass;
	/**
	 * Fallback text for outputData when no data is passed; for a link tag it becomes the href.
	 */
	final String content;

	public HtmlElementOld(String show, String tag, String tagClass,
			String wrap, String wrapClass, String content) {
		if ((show == null) || show.isEmpty())
			this.show = "include";
		else
			this.show = show;
		// Only null falls back to "pre"; an empty tag string is kept as given.
		if (tag == null)
			this.tag = "pre";
		else
			this.tag = tag;
		this.tagClass = tagClass;
		this.wrap = wrap;
		this.wrapClass = wrapClass;
		this.content = content;
	}

	public String BeginWrapper(String... optattr) {
		StringBuilder sb = new StringBuilder();
		if (show.equals("include")) {
			if (wrap != null) {
				sb.append('<').append(wrap);
				if (wrapClass != null)
					sb.append(" class=\"").append(wrapClass).append('"');
				// For an "a" wrapper the first option becomes the HTML-escaped href. The rest
				// become data-optN attributes, where N is the argument index, so after an href the
				// numbering starts at 1.
				int i = 0;
				switch (wrap) {
				case "a":
					if (optattr.length > i) {
						sb.append(" href=\"").append(HtmlWriter.escapeHTML(optattr[i])).append('"');
						i++;
					}
					break;
				}
				for (; i < optattr.length; i++)
					sb.append(" data-opt").append(i).append("=\"")
							.append( HtmlWriter.escapeHTML(optattr[i])).append('"');
				sb.append('>');
			}
		} else {
			sb.append("<script>");
		}
		return sb.toString();
	}

	/**
	 * The argument c is an extra class appended after tagClass, for example tagClass "x" and c "y"
	 * give class="x y". For script and link tags c instead replaces tagClass as the type or rel
	 * value.
	 */
	public String beginTag(String c, String... optattr) {
		StringBuilder sb = new StringBuilder();
		if (show.equals("include")) {
			sb.append('<').append(tag);
			String cl = (tagClass != null) ? tagClass : "";
			if (!cl.isEmpty() || (c != null)) {
				if (tag.equals("script")) {
					if (c != null)
						sb.append(" type=\"").append(c);
					else
						sb.append(" type=\"").append(cl);
				} else if (tag.equals("link")) {
					if (c != null)
						sb.append(" rel=\"").append(c);
					else
						sb.append(" rel=\"").append(cl);
				} else {
					sb.append(" class=\"").append(cl);
					if (c != null)
						sb.append(' ').append(c);
				}
				sb.append('"');
			}
			int i = 0;
			switch (tag) {
			case "a":
				if (optattr.length > i) {
					sb.append(" href=\"").append(HtmlWriter.escapeHTML(optattr[i])).append('"');
					i++;
				}
				break;
			case "img":
				if (optattr.length > i) {
					sb.append(" src=\"").append(HtmlWriter.escapeHTML(optattr[i]))
							.append('"');
					i++;
				} else
					sb.append(" alt=\"Invalid src\"");
				break;
			// A table uses only the first option, as its title, and drops the rest, so it never
			// gets data-opt attributes.
			case "table":
				if ((optattr.length > i) && (optattr[i] != null)) {
					sb.append(" title=\"")
							.append(HtmlWriter.escapeHTML(optattr[i]))
							.append('"');
				}
				i = optattr.length;
				break;
			case "textarea":
				if (optattr.length > i) {
					sb.append(" name=\"")
							.append(HtmlWriter.escapeHTML(optattr[i]))
							.append('"');
					i++;
				}
				break;
			// With wrapClass set the script gets a src and its closing bracket. Otherwise, options
			// "v","a","b" produce the body v= ["a","b"]; and a single option writes nothing.
			// Either way every option is consumed.
			case "script":
				if (wrapClass != null) {
					sb.append(" src=\"").append(wrapClass).append("\">");
				} else {
					sb.append('>');
					// first option is the JS variable name, the rest become its array items
					if (optattr.length > i + 1) {
						sb.append(optattr[i]).append("= [");
						for (i++; i < optattr.length; i++) {
							sb.append('"')
									.append( HtmlWriter.escapeJSString(optattr[i])).append('"');
							if (i < optattr.length - 1)
								sb.append(',');
						}
						sb.append("];\n");
					}
				}
				i = optattr.length;
				break;
			// The link start tag is left open here; outputData appends the href and the closing
			// bracket.
			case "link":
				if (wrapClass != null) {
					sb.append(" type=\"")
							.append(HtmlWriter.escapeHTML(wrapClass))
							.append("\"");
				} else
					sb.append(" data-error=\"no href\"");
				i = optattr.length;
				break;
			}
			// Leftover options become data-optN attributes, where N is the option's index in the
			// argument list.
			for (; i < optattr.length; i++)
				sb.append(" data-opt").append(i).append("=\"")
						.append( HtmlWriter.escapeHTML(optattr[i])).append('"');
			// Script tags have already closed their start tag above, and link tags are closed by
			// outputData.
			if (!tag.equals("script") && !tag.equals("link"))
				sb.append('>');
		} else {
			// Opens a call such as f(["a","b"], so that outputData supplies the second argument
			// and endTag closes the call. The tag and c are not used in this mode.
			sb.append(show).append("([");
			boolean first = true;
			for (String s : optattr) {
				if (!first)
					sb.append(',');
				first = false;
				sb.append('"').append( HtmlWriter.escapeJSString(s))
						.append('"');
			}
			sb.append("],");
		}
		return sb.toString();
	}

	public String endTag() {
		if (show.equals("include"))
			return "</" + tag + ">";
		else
			return ");";
	}

	public String outputData(String data) {
		if (show.equals("include")) {
			// Passed data wins over content for every tag except link, which ignores data and
			// always uses content as its href.
			if ((data != null) && !tag.equals("link"))
				return data;
			else if (content != null) {
				if (tag.equals("link"))
					return " href=\"" + content + "\">";
				else
					return content;
			}
			// A link without content still gets the bracket that ends its start tag.
			return tag.equals("link") ? ">" : "";
		} else {
			// The JavaScript argument is the quoted data, else the quoted content, else the
			// literal null.
			StringBuilder sb = new StringBuilder();
			if (data != null) {
				sb.append('"')
						.append(HtmlWriter.escapeJSString(data))
						.append('"');
			} else if (content != null) {
				sb.append('"')
						.append(HtmlWriter.escapeJSString(content))
						.append('"');
			} else
				sb.append("null");
			return sb.toString();
		}		
	}
	
	/**
	 * The wrapper is opened without options, so an "a" wrapper built here gets no href.
	 */
	public String output(String data, String c, String... optattr) {
		return BeginWrapper()
			+ beginTag(c, optattr)
			+ outputData(data)
			+ endTag()
			+ EndWrapper();
	}
	public String outputTag(String data, String c, String... optattr) {
		return beginTag(c, optattr) + outputData(data) + endTag();
	}

	public String EndWrapper() {
		StringBuilder sb = new StringBuilder();
		if (show.equals("include")) {
			if (wrap != null)
				sb.append("</").append(wrap).append('>');
		} else {
			sb.append("</script>");
		}
		return sb.toString();
	}
}
