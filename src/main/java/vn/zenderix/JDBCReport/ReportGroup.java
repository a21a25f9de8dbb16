/*
 * Reads a report group from a DOM element, with its name, an optional description and its role
 * names, and writes it back out as a group value set through an XML writer.
 */
package vn.zenderix.JDBCReport;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriterXML;

public class ReportGroup {
	private final String 	name;
	private final String	description;
	private final String[]	roles;
	
	/**
	 * The name attribute is required. Roles are collected only when the element has children and a
	 * description attribute, and getElementsByTagName finds role elements at any depth. With
	 * children but no description attribute, the whole text content becomes the description,
	 * including any role text, and roles stay null.
	 */
	ReportGroup(Element elm) throws ReportException{
		  if( elm.hasAttribute("name") ) {
			  this.name = elm.getAttribute("name");
			  if( elm.hasChildNodes()) {
				  if( elm.hasAttribute("description") ) {
					  this.description = elm.getAttribute("description");
					  List<String> roleList = new LinkedList<>();
					  NodeList nl = elm.getElementsByTagName("role");
					  for( int i=0; i<nl.getLength(); i++)
						  roleList.add( nl.item(i).getTextContent());
					  this.roles = new String[roleList.size()];
					  roleList.toArray(this.roles);
				  }
				  else {
					  this.description = elm.getTextContent();
					  this.roles = null;
				  }
			  }
			  else {
				  if( elm.hasAttribute("description") )
					  this.description = elm.getAttribute("description");
				  else
					  this.description = null;
				  this.roles = null;
			  }
		  }
		  else
			  throw new ReportException("Must define attr 'name' of group element!");
	  }

	/**
	 * Emits name and description as attributes of the group set and each role as a nested value. A
	 * null description or role array is simply omitted.
	 */
	public void write( ESIWriterXML writer ) throws ESIException {
			  writer.beginValueSet("group");
			  writer.writeValueSetAsAttribute("name", name);
			  if( this.description!=null)
				  writer.writeValueSetAsAttribute("description", this.description);
			  if( this.roles != null )
				  for( String r : this.roles )
						 writer.writeValueSet("role", r);
			  writer.endValueSet();
	}

	public String getName() {
		return this.name;
	}

	public String[] getRoles() {
		return this.roles;
	}

	public String getDescription() {
		return this.description;
	}
}
