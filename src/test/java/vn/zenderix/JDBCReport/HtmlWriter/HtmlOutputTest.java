/*
 * Checks HTML produced by three classes: attribute escaping in HtmlElementOld tags, ContentText's
 * rendering of small XML elements, and a ResourceLink frame whose srcdoc comes from a value in a
 * DocResultTree.
 */
package vn.zenderix.JDBCReport.HtmlWriter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCReport.ContentText;
import vn.zenderix.JDBCReport.HtmlElementOld;

/**
 * The HTML fragments of HtmlElementOld, ContentText and ResourceLink.
 */
class HtmlOutputTest {

	@Test
	void htmlElementOldKeepsHrefAndSrcWhole() {
		final HtmlElementOld a = new HtmlElementOld(null, "a", null, "a", null, null);
		// The quotes become &quot; while '?' and '=' stay, so the URL is neither cut nor
		// percent-encoded.
		assertEquals("<a href=\"report?title=&quot;Q1&quot;\">", a.BeginWrapper("report?title=\"Q1\""));
		assertEquals("<a href=\"report?title=&quot;Q1&quot;\">", a.beginTag(null, "report?title=\"Q1\""));
		assertEquals("<img src=\"images/logo.png\">", new HtmlElementOld(null, "img", null, null, null, null).beginTag(null, "images/logo.png"));
	}

	@Test
	void contentTextWritesWholeTags() throws Exception {
		// A script gains a type; a text element with refid becomes a script with that id; iframe
		// CDATA is escaped into srcdoc.
		assertEquals("<script type=\"text/javascript\">init();</script>", html("<script>init();</script>"));
		assertEquals("<script id=\"help\">Read me</script>", html("<text refid=\"help\">Read me</text>"));
		assertEquals("<iframe id=\"f\" srcdoc=\"&lt;p class=&quot;note&quot;&gt;Hi&lt;/p&gt;\"></iframe>",
				html("<iframe refid=\"f\"><![CDATA[<p class=\"note\">Hi</p>]]></iframe>"));
	}

	/**
	 * Parses the XML into a DOM element and builds ContentText through reflection, since its
	 * constructor is not accessible here, rendering with base "/app/".
	 */
	static String html(String xml) throws Exception {
		final Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		final Constructor<ContentText> c = ContentText.class.getDeclaredConstructor(Element.class);
		c.setAccessible(true);
		return c.newInstance(e).getHTML("/app/");
	}

	@Test
	void srcdocFrameGetsItsMarkup() throws Exception {
		final DocResultTree doc = new DocResultTree("report");
		doc.putValue("help", ESIValue.buildValue("string", "<p>Amounts are in USD.</p>"));
		final StringWriter out = new StringWriter();
		// The path names the value stored under "help" in the tree rooted "report"; its markup is
		// escaped into srcdoc.
		new ResourceLink(Base.WriteFlow.PREWRITE, "iframe", null, "/report/help", "srcdoc").preWrite(new PrintWriter(out, true), doc);
		assertEquals("<iframe class=\"html-resourcelink\" srcdoc=\"&lt;p&gt;Amounts are in USD.&lt;/p&gt;\">", out.toString().trim());
	}
}
