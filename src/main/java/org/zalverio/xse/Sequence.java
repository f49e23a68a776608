package org.zalverio.xse;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.zalverio.xst.SequenceType;

/**
 * An element made of child elements, kept in the order added or read. A child is found by its
 * accessor; getNext gives the next child with the accessor last asked for.
 */
public class Sequence extends Element {
	/**
	 * null for a sequence built for a request; an answer's sequence reads only the children its
	 * type names.
	 */
	private SequenceType type;
	private Vector       children = new Vector ();
	private String       nextAccessor = null;
	private int          nextIndex = -1;

	public Sequence (String accessor) {
		this (accessor, null);
	}

	public Sequence (String accessor, SequenceType type) {
		super (accessor);
		this.type = type;
	}

	public void addChild (Element child) {
		children.addElement (child);
	}

	/**
	 * The first child with this accessor, or null.
	 */
	public Element getChild (String accessor) {
		nextAccessor = accessor;
		nextIndex    = -1;
		return getNext ();
	}

	/**
	 * The next child with the accessor last asked for, then null.
	 */
	public Element getNext () {
		for (int i = nextIndex + 1; i < children.size (); i++) {
			Element child = (Element) children.elementAt (i);
			if (child.getAccessor ().equals (nextAccessor)) {
				nextIndex = i;
				return child;
			}
		}
		nextIndex = children.size ();
		return null;
	}

	public Sequence getSequenceChild (String accessor) {
		return (Sequence) getChild (accessor);
	}

	public SimpleElement getSimpleElementChild (String accessor) {
		return (SimpleElement) getChild (accessor);
	}

	public void write (Writer w, String namespace) throws IOException {
		writeStartTag (w, namespace);
		for (int i = 0; i < children.size (); i++) {
			((Element) children.elementAt (i)).write (w, null);
		}
		writeEndTag (w);
	}

	/**
	 * A child that the type names is made from its type and read; any other child is skipped
	 * whole.
	 */
	public void read (XmlPullParser parser) throws XmlPullParserException, IOException {
		while (parser.nextTag () == XmlPullParser.START_TAG) {
			String name = parser.getName ();
			if (type != null && type.hasChildElement (name)) {
				Element child = type.getChild (name).getElement (name);
				child.read (parser);
				addChild (child);
			} else {
				skip (parser);
			}
		}
	}
}
