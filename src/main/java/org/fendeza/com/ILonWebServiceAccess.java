package org.fendeza.com;

import java.io.IOException;
import java.util.Calendar;

import org.zalverio.Envelope;
import org.zalverio.HttpTransfer;
import org.zalverio.Registry;
import org.zalverio.xse.SOAPFault;
import org.zalverio.xse.Sequence;
import org.zalverio.xse.SimpleElement;
import org.zalverio.xst.DateTimeType;
import org.zalverio.xst.FloatType;
import org.zalverio.xst.SequenceType;
import org.zalverio.xst.StringType;
import org.fendeza.gl.WaterGauge;

/**
 * ILonWebServiceAccess implements the WebServiceAccess interface for an iLON server.
 * There are some assumptions made about the communication with the server:<br>
 * <ul>
 *   <li> The server and the client use a document-style SOAP body.
 *   <li> The URL and the SOAPAction-Headers of the WebServices
 *        are provided as parameters of the WaterGauge-instances.
 * </ul>
 */
public class ILonWebServiceAccess extends WebServiceAccess
{
	private boolean isRegistered = false;

	/**
	 * Returns the current water level from an iLON-Server. The data is encapsulated
	 * in a MeasuringData-instance. If the connection to the server fails or the
	 * answer is corrupted an IOException is thrown.
	 * @return the current water level associated with the given WaterGauge-instance
	 * @see org.fendeza.com.MeasuringData
	 */
	public MeasuringData getCurrentWaterLevel(HttpTransfer transfer, WaterGauge gauge) throws IOException
	{
		// Status texts go to the message handler if one is set. An interrupt during the 100 ms
		// pause is only printed, and the call carries on.
		setMessage("Verbinde...");
		try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }

		// some validations - if the required parameters are missing we should leave the method
		String serviceURL = gauge.getUrl();
		// All three gauge parameters must be present, or the call fails before anything is sent.
		// The service URL is not checked here.
		String pointName = gauge.getParameterValue("UCPTpointName");
		String name = gauge.getParameterValue("UCPTname");
		String SOAPAction = gauge.getParameterValue("SOAPActionCurrent");
		if(pointName==null || name==null || SOAPAction==null)
			throw new IOException("parameter missing!");

		// build a valid iLON-request
		Sequence DP = new Sequence("DP");
		// The request is built innermost first. The body nests as DataServer_Read, iLONDataServer,
		// DPType, and then DP with UCPTpointName, followed by UCPTname.
		DP.addChild(new SimpleElement("UCPTpointName",pointName));
		Sequence DPType = new Sequence("DPType");
		DPType.addChild(DP);
		DPType.addChild(new SimpleElement("UCPTname",name));
		Sequence iLONDataServer = new Sequence("iLONDataServer");
		iLONDataServer.addChild(DPType);
		Sequence DataServer_Read = new Sequence("DataServer_Read");
		DataServer_Read.addChild(iLONDataServer);

		// now build a SOAP envelope to send to the server
		Envelope E = new Envelope();
		// The request body element is qualified with the iLON message namespace.
		E.addBodyPartElement("http://wsdl.echelon.com/web_services_ns/ilon100/v3.0/message/", DataServer_Read);
		// The outgoing envelope is echoed to standard output before it is sent.
		E.write(System.out);

		// send the data
		setMessage("Sende...");
		E.send(transfer, serviceURL, SOAPAction);
		setMessage("Empfange...");

		// receive the answer
		Envelope DS_RR_E = new Envelope();

		// The expected response shape is looked up as DataServer_ReadResponse_T in the registry
		// singleton. registerTypes must have been called with that same registry before this call.
		DS_RR_E.addBodyPartElement("http://foo",
			Registry.getInstance().getSequenceType("DataServer_ReadResponse_T").getElement("DataServer_ReadResponse"));

		DS_RR_E.receive(transfer);
		setMessage("Verarbeite...");
		if(DS_RR_E.containsSOAPFault())
			throw new IOException("received SOAP-Fault!");

		// retrieve the relevant data from the SOAP envelope
		Sequence DataServer_ReadResponse = (Sequence)DS_RR_E.getBodyPartElement("DataServer_ReadResponse");
		// The response is read along the same nesting as the request: DataServer_ReadResponse,
		// iLONDataServer, DPType, DP.
		iLONDataServer = (Sequence)(DataServer_ReadResponse.getChild("iLONDataServer"));
		DPType = (Sequence)(iLONDataServer.getChild("DPType"));
		DP = (Sequence)(DPType.getChild("DP"));
		// These casts depend on the types registered for DP: StringType, DateTimeType and
		// FloatType. If a registered type changes, the matching cast must change too.
		String UCPTpointName = (String)(DP.getSimpleElementChild("UCPTpointName").getValue());
		Calendar UCPTpointUpdateTime = (Calendar)(DP.getSimpleElementChild("UCPTpointUpdateTime").getValue());
		Float UCPTvalue = (Float)(DP.getSimpleElementChild("UCPTvalue").getValue());

		// convert the data for return
		return new MeasuringData(UCPTpointUpdateTime,UCPTvalue.floatValue());
	}

	/**
	 * Returns a water level series from an iLON-Server. The data is encapsulated in a
	 * MeasuringInterval-instance. The accuracy depends on the number of gauge values which
	 * should be retrieved, i.e. the data must be available for the automatically calculated
	 * period.
	 * @return the water level series associated with the given WaterGauge-instance
	 * @see org.fendeza.com.MeasuringInterval
	 * @see org.fendeza.com.MeasuringData
	 */
	public MeasuringInterval getWaterLevelSeries(HttpTransfer transfer, WaterGauge gauge, Calendar d1, Calendar d2) throws IOException
	{
		// if the dates are given in reverse order swap them
		if(d2.before(d1))
		{	Calendar tmp = d1;
			// After the swap d1 is never later than d2, so the difference below is never negative.
			d1 = d2; d2 = tmp;
		}

		// calculate the number of gauge values which should be retrieved using a 15 minutes interval
		long measures = (d2.getTime().getTime() - d1.getTime().getTime());
		// Integer division truncates. One hour is 3,600,000 ms, which gives 4. A full day gives
		// 96. A 29 minute span gives 1.
		measures = Math.abs((measures/1000/60/15)); // Assumption: 1 measure value every 15 minutes
		// Only the stop date and the count are sent, never d1. With the floor of 10, a short span
		// fetches values from before d1, for example 10 values covering 150 minutes.
		if(measures < 10) measures = 10; // At least let's retrieve 10 measure values to be on the safe side

		// Pass the stop date and the number of the gauge values to the real implementation
		return getMeasuringInterval(transfer, gauge,d2,(int)measures);
	}

	/**
	 * Returns the n last values of a water level series from an iLON-Server.
	 * The data is encapsulated in a MeasuringInterval-instance.
	 * @return the water level series associated with the given WaterGauge-instance
	 * @see org.fendeza.com.MeasuringInterval
	 * @see org.fendeza.com.MeasuringData
	 */
	public MeasuringInterval getWaterLevelSeries(HttpTransfer transfer, WaterGauge gauge, int n) throws IOException
	{
		// Pass the stop date and the number of the gauge values to the real implementation
		return getMeasuringInterval(transfer, gauge,Calendar.getInstance(),n);
	}

	/**
	 * Registers the necessary data types.
	 */
	public void registerTypes(Registry registry)
	{
		// Builds the response types for both request kinds. The names registered here are the
		// names the read methods look up.
		if(!isRegistered)
		{
			// 'DataServer_ReadResponse'
			SequenceType DP_T = new SequenceType();
			// The child order and value types mirror the DP element that getCurrentWaterLevel
			// reads.
			DP_T.addChildElementType("UCPTpointName",new StringType());
			DP_T.addChildElementType("UCPTpointUpdateTime",new DateTimeType());
			DP_T.addChildElementType("UCPTvalue",new FloatType());

			SequenceType DPType_T = new SequenceType();	
			DPType_T.addChildElementType("DP",DP_T);

			SequenceType iLONDataServer_T = new SequenceType();
			iLONDataServer_T.addChildElementType("DPType",DPType_T);

			SequenceType DataServer_ReadResponse_T = new SequenceType();
			DataServer_ReadResponse_T.addChildElementType("iLONDataServer",iLONDataServer_T);

			registry.register("DataServer_ReadResponse_T",DataServer_ReadResponse_T);

			// 'DataLogger_ReadResponse'
			SequenceType Element_T = new SequenceType();
			// Each logged Element carries a time and a value. getMeasuringInterval casts them to
			// Calendar and Float.
			Element_T.addChildElementType("UCPTlogTime",new DateTimeType());
			Element_T.addChildElementType("UCPTvalue",new FloatType());

			SequenceType Log_T = new SequenceType();
			Log_T.addChildElementType("Element",Element_T);

			SequenceType iLONDataLogger_T = new SequenceType();
			iLONDataLogger_T.addChildElementType("Log",Log_T);

			SequenceType DataLogger_ReadResponse_T = new SequenceType();
			DataLogger_ReadResponse_T.addChildElementType("iLONDataLogger",iLONDataLogger_T);

			registry.register("DataLogger_ReadResponse_T",DataLogger_ReadResponse_T);
		}
	}

	// -- some private tool functions
	private MeasuringInterval getMeasuringInterval(HttpTransfer transfer, WaterGauge gauge, Calendar d, int n) throws IOException
	{
		// An IOException is printed and passed on. Callers must handle null for a SOAP fault as
		// well as an empty interval, which is returned when no Element is present.
		try
		{
			// At first build a SOAP-Envelope which can be given to the iLON-Server
			setMessage("Verbinde...");
			Sequence Log = new Sequence("Log");
			// The request asks for n log entries up to the stop date d. UCPTpointName and
			// UCPTindex come straight from the gauge parameters.
			Log.addChild(new SimpleElement("UCPTcount",new Integer(n)));
			Log.addChild(new SimpleElement("UCPTstop",d));
			Log.addChild(new SimpleElement("UCPTpointName",gauge.getParameterValue("UCPTpointName")));
			Log.addChild(new SimpleElement("UCPTindex",gauge.getParameterValue("UCPTindex")));
			Sequence iLONDataLogger = new Sequence("iLONDataLogger");
			iLONDataLogger.addChild(Log);
			Sequence DataLogger_Read = new Sequence("DataLogger_Read");
			DataLogger_Read.addChild(iLONDataLogger);

			Envelope E = new Envelope();
			E.addBodyPartElement("http://wsdl.echelon.com/web_services_ns/ilon100/v3.0/message/", DataLogger_Read);

			// send the envelope to the server
			setMessage("Sende...");
			// This uses the SOAPActionInterval parameter, not SOAPActionCurrent, which the
			// current-value request uses.
			E.send(transfer, gauge.getUrl(), gauge.getParameterValue("SOAPActionInterval"));

			// receive the answer
			Envelope DL_RR_E = new Envelope();
			// The expected response shape is DataLogger_ReadResponse_T from the registry
			// singleton.
			DL_RR_E.addBodyPartElement("http://foo.com",
				Registry.getInstance().getSequenceType("DataLogger_ReadResponse_T").getElement("DataLogger_ReadResponse"));

			setMessage("Empfange...");
			DL_RR_E.receive(transfer);

			// A SOAP fault is printed and yields null.
			if(DL_RR_E.containsSOAPFault())
			{
				System.out.println("received SOAP-Fault!");
				SOAPFault sf = (SOAPFault)DL_RR_E.getBodyPartElement("Fault");
				System.out.println(" Fault-Code: " + sf.getFaultCode());
				System.out.println(" Fault-String: " + sf.getFaultString());
				return null;
			}
			// retrieve all the data from the XML-answer out
			Sequence DataLogger_ReadResponse = (Sequence)DL_RR_E.getBodyPartElement("DataLogger_ReadResponse");
			Sequence resultDataLogger = DataLogger_ReadResponse.getSequenceChild("iLONDataLogger");
			Sequence resultLog = resultDataLogger.getSequenceChild("Log");
			// Only the first Element is fetched by name. The following ones come from
			// resultLog.getNext(), and the loop ends when that returns null.
			Sequence Element = resultLog.getSequenceChild("Element");

			// Entries are appended in response order and are never sorted by time.
			MeasuringInterval M = new MeasuringInterval();
			while(Element != null)
			{
				// Extract the data from the API
				Calendar c = (Calendar)Element.getSimpleElementChild("UCPTlogTime").getValue();
				Float f = (Float)Element.getSimpleElementChild("UCPTvalue").getValue();

				// now store the data in a MeasureData-instance for convenient access
				MeasuringData MD = new MeasuringData(c,f.floatValue());

				// and append the measure data to the MeasureInterval-instance
				M.addMeasuringData(MD);

				// iterate over the XML-elements
				Element = (Sequence)resultLog.getNext();
			}
			return M;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Converts a GregorianCalendar to an iLON conforming date-string.
	 * @param d the GregorianCalendar to be converted
	 * @return an iLON conforming date-string
	 */
	public static String convertDate(Calendar d)
	{
		// Output is yyyy-MM-ddTHH:mm:00.000, with no zone and seconds always written as 00.
		// Calendar.MONTH is 0-based, so month index 2 becomes "03". Minute 7 becomes "07". The
		// year is not padded.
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
