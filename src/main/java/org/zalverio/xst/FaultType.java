/*
 * Schema type of a SOAP fault: a sequence of faultcode and faultstring strings whose elements are
 * SOAPFault objects, whatever accessor is asked for.
 */
package org.zalverio.xst;

import org.zalverio.xse.Element;
import org.zalverio.xse.SOAPFault;

public class FaultType extends SequenceType {
	public FaultType () {
		this.addChildElementType ("faultcode",   new StringType());
		this.addChildElementType ("faultstring", new StringType());
		//missing: faultactor, detail
	}

	public ElementType copy() {
		return new FaultType ();
	}

	public Element getElement(String accessor) {
		return new SOAPFault();
	}
}
