package org.fendeza.com;

import java.io.IOException;
import java.util.Calendar;

import org.zalverio.HttpTransfer;
import org.zalverio.Registry;
import org.fendeza.MessageHandler;
import org.fendeza.gl.WaterGauge;

/**
 * Different Web Services will be accessed in different ways.
 * WebServiceAccess can be implemented to take care of each.
 * For each Web Service one class should implement this interface.
 * Because all classes will be used in more or less the same sequence 
 * and will solve the same basic tasks, the implemented methods have 
 * the same parameters as the abstract methods of this interface.
 *
 * @see WaterGauge
 * @see WSAInstantiation
 */
public abstract class WebServiceAccess
{
	/**
	 * Reads the current Wasserstand into a MeasuringData instance
	 */
	public abstract MeasuringData getCurrentWaterLevel(HttpTransfer transfer, WaterGauge gauge) throws IOException;
	
	/**
	 * Reads data for a period between two GregorianCalendar into
	 * a new MeasuringInterval instance
	 */
	public abstract MeasuringInterval getWaterLevelSeries(HttpTransfer transfer, WaterGauge gauge, Calendar d1, Calendar d2) throws IOException;
	
	/**
	 * Reads n data items into a new MeasuringInterval instance
	 */
	public abstract MeasuringInterval getWaterLevelSeries(HttpTransfer transfer, WaterGauge gauge, int n) throws IOException;

	/**
	 * Optional. While it is null, status messages are dropped.
	 */
	private MessageHandler msgHandler = null;

	/**
	 * Sets a call-back WebservicesAccess can use to give status information
	 * about the current control flow
	 */
	public void setMessageHandler(MessageHandler m)
	{
		// Replaces any earlier handler. Passing null turns messages off.
		this.msgHandler = m;
	}

	/**
	 * Subclasses report progress through this method. The handler runs synchronously on the
	 * calling thread, in between the network steps.
	 */
	protected void setMessage(String m)
	{
		if(this.msgHandler!=null)
			msgHandler.handleMessage(m);
	}

	/**
	 * Tell JSF, which data structures will be used with this class
	 */
	public abstract void registerTypes(Registry r);
}
