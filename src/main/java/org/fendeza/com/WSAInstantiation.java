package org.fendeza.com;

/**
 * A <code>static</code> method for instantiating different classes that implement
 * the WebServiceAccess interface.
 *
 * @see WebServiceAccess
 */
public class WSAInstantiation
{
	/**
	 * Returns a WebServiceAccess instance of the given String name.
	 * <p>
	 * If there is no matching class returns <code>null</code>.
	 * 
	 * @see WebServiceAccess
	 */
	public static WebServiceAccess getWebServiceAccess(String className)
	{
		try
		{
			// className must be fully qualified and must name a subclass with a public no-argument
			// constructor. Any failure, including a class of the wrong type, is printed and
			// returns null.
			Class waclass = Class.forName(className);
			return (WebServiceAccess)waclass.newInstance();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
