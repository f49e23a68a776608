package org.zalverio;

import java.util.Hashtable;

import org.zalverio.xst.SequenceType;

/**
 * The one registry of the application: response types are registered under a name and looked up
 * by that name when an answer is read.
 */
public class Registry {
	private static Registry instance = null;

	private Hashtable sequenceTypes = new Hashtable ();

	private Registry () {
	}

	public static synchronized Registry getInstance () {
		if (instance == null) {
			instance = new Registry ();
		}
		return instance;
	}

	public void register (String name, SequenceType type) {
		sequenceTypes.put (name, type);
	}

	public SequenceType getSequenceType (String name) {
		return (SequenceType) sequenceTypes.get (name);
	}
}
