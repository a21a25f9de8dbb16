/*
 * Describes one input field of a report form and writes it out as XML. A FormFieldBuilder collects
 * the field type, name, flags, extra attributes and static items. build() checks that a name is
 * set, creates a parser from the type if none was given, and passes itself to the FormField
 * constructor, which copies the values into final fields. writeToXML then emits one "field"
 * element with its attributes, an optional description and one "item" child per static item.
 */
package vn.zenderix.JDBCReport;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIBaseType;
import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;
import vn.zenderix.DBTools.ESIValueParse;
import vn.zenderix.DBTools.Writers.ESIWriterXML;

final class FormField extends ESIBaseType {
	private final String name;
	private final String description;
	private final ESIValueParse parser;
	private final ESIValueOutput output;

	private final boolean optionRequire;
	private final boolean optionHidden;
	private final boolean optionMultiple;
	private final String defaultvar;
	private final String listname;
	private final Map<String, String> mOptAttr;
	private final List<ItemTuple> staticItems;

	public FormField(FormFieldBuilder b) {
		super(b.type);
		name = b.name;
		description = b.description;
		parser = b.parser;
		// The output is derived from the parser once, at construction, so the constructor needs a
		// non-null parser. build() ensures one by falling back to a parser made from the type.
		output = parser.newOutput();
		optionRequire = b.require;
		optionHidden = b.hidden;
		optionMultiple = b.multiple;
		defaultvar = b.defaultVar;
		listname = b.list;
		// These are read-only views over the builder's own collections, not copies, so later
		// addOpt or addItem calls on the same builder show through here.
		mOptAttr = Collections.unmodifiableMap(b.mOptAttr);
		staticItems = Collections.unmodifiableList(b.staticItems);
	}
	/**
	 * Every value except the type starts as null or false, and name is the only one build()
	 * insists on. Each setter returns the builder so calls can be chained, and a repeated call
	 * overwrites the earlier value.
	 */
	static class FormFieldBuilder {
		final String type;
		String name = null;
		String description = null;
		ESIValueParse parser;

		boolean require = false;
		boolean hidden = false;
		boolean multiple = false;
		String defaultVar = null;
		String list = null;
		/**
		 * A LinkedHashMap keeps the extra attributes in insertion order, which is the order
		 * writeToXML emits them. Adding an existing key replaces its value but keeps its first
		 * position.
		 */
		Map<String, String> mOptAttr = new LinkedHashMap<>();
		List<ItemTuple> staticItems = new LinkedList<>();

		FormField build() throws ReportException {
			// A missing name stops the build with a ReportException before any FormField is
			// created.
			if (name == null)
				throw new ReportException("FormField require name attribute.");
			if (parser == null)
				parser = new ESIValueParse(type);
			return new FormField(this);
		}

		FormFieldBuilder(String type) {
			this.type = type;
		}
		FormFieldBuilder name(String name) { this.name = name; return this; }
		FormFieldBuilder description(String description) { this.description = description; return this; }
		FormFieldBuilder require(boolean require) { this.require = require;return this; }
		FormFieldBuilder hidden(boolean hidden) { this.hidden = hidden;return this; }
		FormFieldBuilder multiple(boolean multiple) { this.multiple = multiple;return this; }
		FormFieldBuilder list(String list) { this.list = list; return this; }
		FormFieldBuilder defaultVar(String defaultVar) { this.defaultVar = defaultVar; return this; }
		FormFieldBuilder addOpt(String attr, String val) {mOptAttr.put(attr, val); return this; }
		FormFieldBuilder addItem(String label, ESIValue val) {staticItems.add(new ItemTuple(label, val)); return this; }

		/**
		 * Builds the parser from a DOM element. Whichever parser(...) call comes last wins, and
		 * build() only creates a default when neither was called.
		 */
		FormFieldBuilder parser(Element elm) throws ESIException {
			parser = new ESIValueParse(elm);
			return this;
		}
		FormFieldBuilder parser(ESIValueParse p) throws ESIException {
			parser = p;
			return this;
		}
	}

	public boolean isOptionRequire() {
		return optionRequire;
	}

	public boolean isOptionHidden() {
		return optionHidden;
	}

	public boolean isOptionMultiple() {
		return optionMultiple;
	}

	public String getName() {
		return name;
	}

	public String getListName() {
		return listname;
	}

	public ESIValueParse getParser() {
		return parser;
	}

	public ESIValueOutput getOutput() {
		return output;
	}

	public void itemWrite(ESIWriterXML xmlWriter, ESIValue value, String label)
			throws ESIException {
		xmlWriter.beginValueSet("item");
		xmlWriter.writeValueSetAsAttribute("value", value);
		// A null or empty label produces an item element carrying only its value attribute and no
		// text.
		if ((label != null) && !label.isEmpty())
			xmlWriter.writeText( label );
		xmlWriter.endValueSet();
	}

	public void writeToXML(ESIWriterXML xmlWriter) throws ReportException, ESIException {
		xmlWriter.beginValueSet("field");
		xmlWriter.writeValueSetAsAttribute("name", name);
		xmlWriter.writeValueSetAsAttribute("type", type);
		// The parser's own format takes precedence over the type's default format. If both are
		// null, no format attribute is written.
		String parseFormat = getDefaultFormat();
		if (parser.getParseFormat() != null)
			parseFormat = parser.getParseFormat();
		if (parseFormat != null)
			xmlWriter.writeValueSetAsAttribute("format", parseFormat);

		if (optionRequire)
			xmlWriter.writeValueSetAsAttribute("required", "yes");
		if (optionHidden)
			xmlWriter.writeValueSetAsAttribute("hidden", "yes");
		if (optionMultiple)
			xmlWriter.writeValueSetAsAttribute("multiple", "yes");
		if (listname != null)
			xmlWriter.writeValueSetAsAttribute("list", listname);
		if( isArray() )
			xmlWriter.writeValueSetAsAttribute("array", "yes");
		if (defaultvar != null)
			xmlWriter.writeValueSetAsAttribute("default", defaultvar);

		// Extra attributes are written after all the fixed ones, before any child elements.
		for (String k : mOptAttr.keySet())
			xmlWriter.writeValueSetAsAttribute(k, mOptAttr.get(k));
		if (description != null)
			xmlWriter.writeValueSet("description", description);
		if (staticItems != null)
			for (ItemTuple item : staticItems)
				itemWrite(xmlWriter, item.value, item.label);
		xmlWriter.endValueSet();
	}
}
