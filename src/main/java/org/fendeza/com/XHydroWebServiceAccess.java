package org.fendeza.com;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.zalverio.Envelope;
import org.zalverio.HttpTransfer;
import org.zalverio.Registry;
import org.zalverio.xse.SOAPFault;
import org.zalverio.xse.Sequence;
import org.zalverio.xse.SimpleElement;
import org.zalverio.xst.DateTimeType;
import org.zalverio.xst.FloatType;
import org.zalverio.xst.SequenceType;
import org.fendeza.gl.WaterGauge;

/**
 * XHydroWebServiceAccess implements the WebServiceAccess interface for an xHydro server.
 * There are some assumptions made about the communication with the server:<br>
 * <ul>
 *   <li> The server and the client use a document-style SOAP body.
 *   <li> The URL and the SOAPAction-Header of the WebService
 *        are provided as parameters of the WaterGauge-instances.
 * </ul>
 */
public class XHydroWebServiceAccess extends WebServiceAccess
{
	private boolean isRegistered = false;
	
	/**
	 * Returns the current water level from an xHydro-Server. The data is encapsulated
	 * in a MeasuringData-instance.
	 * @return the current water level associated with the given WaterGauge-instance
	 * @see org.fendeza.com.MeasuringData
	 */
	public MeasuringData getCurrentWaterLevel(HttpTransfer transfer, WaterGauge gauge) throws IOException
	{
		// Asks for a window of one 15-minute step and returns its newest entry. A null result,
		// such as for a SOAP fault, throws IOException. An empty result makes last() throw
		// NoSuchElementException.
		MeasuringInterval data = getWaterLevelSeries(transfer, gauge,1);
		if (data == null)
			throw new IOException("no water level!");
		return data.last();
	}
	
	/**
	 * Returns a water level series from an xHydro-Server. The data is encapsulated in a
	 * MeasuringInterval-instance.
	 * @return the water level series associated with the given WaterGauge-instance
	 * @see org.fendeza.com.MeasuringInterval
	 * @see org.fendeza.com.MeasuringData
	 */
	public MeasuringInterval getWaterLevelSeries(HttpTransfer transfer, WaterGauge gauge, Calendar d1, Calendar d2) throws IOException
	{
		// The swap puts "from" no later than "to". getWaterLevelSeries(n) relies on this, because
		// it passes now first.
		if(d2.before(d1))
		{	Calendar tmp = d1;
			d1 = d2; d2 = tmp;
		}
		
		try
		{
			// At first build a SOAP-Envelope which can be given to the xHydro-Server
			setMessage("Verbinde...");

			// some validations - if the required parameters are missing we should leave the method
			String locationName = gauge.getParameterValue("locationName");
			// Missing parameters raise an IOException that the catch below passes on to the
			// caller, like a failed transfer.
			String parameterCode = gauge.getParameterValue("parameterCode");
			String soapAction = gauge.getParameterValue("SOAPActionInterval");
			
			if(locationName==null || parameterCode==null || soapAction==null)
				throw new IOException("parameter missing!");

			// build a valid xHydro-request
			Sequence getTimeSeriesRequest = new Sequence("getTimeSeriesRequest");
			// Both bounds are sent as Calendar values. "from" is the earlier one after the swap.
			getTimeSeriesRequest.addChild(new SimpleElement("from",d1));
			getTimeSeriesRequest.addChild(new SimpleElement("to",d2));
			getTimeSeriesRequest.addChild(new SimpleElement("locationName",gauge.getParameterValue("locationName")));
			getTimeSeriesRequest.addChild(new SimpleElement("parameterCode", gauge.getParameterValue("parameterCode")));

			// now build a SOAP envelope to send to the server
			Envelope E = new Envelope();
			E.addBodyPartElement("http://xhydro.org/ws/request", getTimeSeriesRequest);
			// send the data
			setMessage("Sende...");
			E.send(transfer, gauge.getUrl(), gauge.getParameterValue("SOAPActionInterval"));
			setMessage("Empfange...");

			Envelope tsel_E = new Envelope();
			// The response shape is looked up as tsel_T in the registry singleton, so
			// registerTypes must have been called with that same registry.
			tsel_E.addBodyPartElement("http://foo.com",
				Registry.getInstance().getSequenceType("tsel_T").getElement("tsel"));

			// receive the answer
			tsel_E.receive(transfer);
			setMessage("Verarbeite...");

			if(tsel_E.containsSOAPFault())
			{
				System.out.println("received SOAP-Fault!");
				SOAPFault sf = (SOAPFault)tsel_E.getBodyPartElement("Fault");
				System.out.println(" Fault-Code: " + sf.getFaultCode());
				System.out.println(" Fault-String: " + sf.getFaultString());
				return null;
			}
			// retrieve all the data from the XML-answer
			Sequence tsel = (Sequence)tsel_E.getBodyPartElement("tsel");
			Sequence tse = tsel.getSequenceChild("tse");
			Sequence d = tse.getSequenceChild("d");
			// The path runs tsel, tse, d, tde. Each tde holds the time under ts/tsv and the value
			// under vls/v/vf.
			Sequence tde = d.getSequenceChild("tde");

			MeasuringInterval M = new MeasuringInterval();
			// The loop ends when d.getNext() returns null. If no tde is present, the result is an
			// empty interval.
			while(tde != null)
			{
				// Extract the data from the API
				Calendar c = (Calendar)tde.getSequenceChild("ts").getSimpleElementChild("tsv").getValue();
				Float f = (Float)tde.getSequenceChild("vls").getSequenceChild("v").getSimpleElementChild("vf").getValue();

				// now store the data in a MeasureData-instance for convenient access
				MeasuringData MD = new MeasuringData(c,f.floatValue());

				// and append the measure data to the MeasureInterval-instance
				M.addMeasuringData(MD);

				// iterate over the XML-elements
				tde = (Sequence)d.getNext();
			}
			return M;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		catch(Throwable e)
		{
			// Any other Throwable, including errors, is printed and also yields null.
			System.out.println("Unbekannter Fehler aufgetreten !");
			System.out.println("Wahrscheinlich zu wenig Arbeitsspeicher");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the n last values of a water level series from an xHydro-Server.
	 * The data is encapsulated in a MeasuringInterval-instance.
	 * @return the water level series associated with the given WaterGauge-instance
	 * @see org.fendeza.com.MeasuringInterval
	 * @see org.fendeza.com.MeasuringData
	 */
	public MeasuringInterval getWaterLevelSeries(HttpTransfer transfer, WaterGauge gauge, int n) throws IOException
	{
		Calendar d2 = Calendar.getInstance();
		// The window reaches n times 15 minutes back from now. For n = 4 that is 3,600,000 ms, one
		// hour. The product is computed in long arithmetic.
		d2.setTime(new Date(Calendar.getInstance().getTime().getTime() - (n*1000L*60*15))); //assumption: 15 minutes
		
		// Now is passed as d1 and the earlier time as d2. The range method swaps them.
		return getWaterLevelSeries(transfer, gauge, Calendar.getInstance(), d2);
	}
	
	/**
	 * Registers the necessary data types.
	 */
	public void registerTypes(Registry r)
	{
		if(!isRegistered)
		{
			// types for the response to getTimeSeriesRequest
			SequenceType tsel_T = new SequenceType();
			SequenceType tse_T = new SequenceType();
			SequenceType d_T = new SequenceType();
			SequenceType tde_T = new SequenceType();
			SequenceType vls_T = new SequenceType();
			SequenceType v_T = new SequenceType();
			SequenceType ts_T = new SequenceType();
			
			// tde has two children, vls and ts. FloatType and DateTimeType match the Float and
			// Calendar casts in the read loop.
			tsel_T.addChildElementType("tse", tse_T);
			tse_T.addChildElementType("d", d_T);
			d_T.addChildElementType("tde", tde_T);
			tde_T.addChildElementType("vls", vls_T);
			vls_T.addChildElementType("v", v_T);
			v_T.addChildElementType("vf", new FloatType());
			tde_T.addChildElementType("ts", ts_T);
			ts_T.addChildElementType("tsv", new DateTimeType());	
			
			r.register("tsel_T",tsel_T);
		}
	}
	
	/**
	 * Converts a GregorianCalendar to an xHydro conforming date-string.
	 * @param d the GregorianCalendar to be converted
	 * @return an xHydro conforming date-string
	 */
	public static String convertDate(Calendar d)
	{
		// Output is yyyy-MM-ddTHH:mm:00.000, with no zone and seconds always written as 00. Month
		// index 2 becomes "03", and hour 9 becomes "09".
		String month;
		String day;
		String hour;
		String minute;
		
		if(d.get(Calendar.MONTH)+1<10)
			month = "0"+(d.get(Calendar.MONTH)+1);
		else
			month = ""+(d.get(Calendar.MONTH)+1);
		
		if(d.get(Calendar.DAY_OF_MONTH)<10)
			day = "0"+(d.get(Calendar.DAY_OF_MONTH));
		else
			day = ""+(d.get(Calendar.DAY_OF_MONTH));	

		if(d.get(Calendar.HOUR_OF_DAY)<10)
			hour = "0"+(d.get(Calendar.HOUR_OF_DAY));
		else
			hour = ""+(d.get(Calendar.HOUR_OF_DAY));	

		if(d.get(Calendar.MINUTE)<10)
			minute = "0"+(d.get(Calendar.MINUTE));
		else
			minute = ""+(d.get(Calendar.MINUTE));	
			
		return d.get(Calendar.YEAR)+"-"+month+"-"+day+"T"+hour+":"+minute+":00.000";
	}
}
