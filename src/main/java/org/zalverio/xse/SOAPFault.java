package org.zalverio.xse;

import org.zalverio.xst.FaultType;

/**
 * The Fault of a SOAP 1.1 answer, read by FaultType.
 */
public class SOAPFault extends Sequence {
	public SOAPFault () {
		super ("Fault", new FaultType ());
	}

	public String getFaultCode () {
		return (String) getSimpleElementChild ("faultcode").getValue ();
	}

	public String getFaultString () {
		return (String) getSimpleElementChild ("faultstring").getValue ();
	}
}
