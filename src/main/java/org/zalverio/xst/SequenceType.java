/*
 * Schema type for a sequence of named child types, stored in a Hashtable keyed by accessor.
 * getElement hands each new Sequence element its own copy of this type tree, so the element never
 * shares this sequence's table.
 */
package org.zalverio.xst;

import java.util.Enumeration;
import java.util.Hashtable;

import org.zalverio.xse.Element;
import org.zalverio.xse.Sequence;

public class SequenceType extends ElementType {

	/**
	 * Adding an accessor again replaces its type; Hashtable rejects null keys and values, and
	 * getAccessors gives no fixed order.
	 */
	private Hashtable childElementTypes = new Hashtable ();

	public void         addChildElementType(String accessor, ElementType child) {
		childElementTypes.put(accessor, child);
	}

	public  ElementType copy () {
		SequenceType copy = new SequenceType ();
		Enumeration  keys = childElementTypes.keys ();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement ();
			// Children are copied recursively; simple types return themselves, so their instances
			// are shared between the copies.
			copy.addChildElementType (key, ((ElementType) childElementTypes.get(key)).copy());
		}

		return copy;
	}

	public Enumeration  getAccessors() {
		return childElementTypes.keys ();
	}

	public ElementType getChild(String accessor) {
		return (ElementType) childElementTypes.get(accessor);
	}

	public Element      getElement(String accessor) {
		return new Sequence (accessor, (SequenceType) this.copy ());
	}
	
	public boolean hasChildElement (String accessor) {
		return childElementTypes.containsKey (accessor);
	}	
}
