package org.zalverio.xst;

import org.zalverio.xse.Element;

/**this class represents an XML Schema element 
 */
public abstract class ElementType {
	/**
	 * Each type gives a copy of itself and builds elements by accessor.
	 */
	public abstract ElementType copy ();
	public abstract Element     getElement(String accessor);
}
