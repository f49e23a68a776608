package org.fendeza.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.zalverio.JSFException;
import org.zalverio.Registry;
import org.zalverio.xst.DateTimeType;
import org.zalverio.xst.FloatType;
import org.zalverio.xst.SequenceType;
import org.zalverio.xst.StringType;
import org.kxml2.io.KXmlParser;
import org.fendeza.com.MeasuringData;
import org.fendeza.com.MeasuringInterval;
import org.fendeza.com.WSAInstantiation;
import org.fendeza.com.WebServiceAccess;
import org.fendeza.gl.GaugesListParser;
import org.fendeza.gl.WaterGauge;
import org.fendeza.mobile.ui.FendeZaScreen;
import org.fendeza.mobile.ui.widgets.DateWidget;
import org.fendeza.mobile.ui.widgets.LevelIntervalWidget;
import org.fendeza.mobile.ui.widgets.ListWidget;
import org.fendeza.mobile.ui.widgets.ProgressWidget;
import org.fendeza.mobile.ui.widgets.TextAreaWidget;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is the central control MIDlet for the FendeZaMobile application.
 * It takes care of displaying the different screens at different stages, and
 * handling the interaction with the user.
 */
public class FendeZaMIDlet extends MIDlet {

	/**
	 * This is the image for the logo. It is read from the /bfglogo.png
	 * resource.
	 */
	private static Image logo=null;

	/**
	 * Provides access to the logo
	 */
	public static Image getLogo() {
		// The logo is loaded on first use. If loading fails it stays null, the load is tried again
		// on the next call, and callers must handle null.
		if (logo==null) {
			try {
			logo = Image.createImage("/bfglogo.png");
			} catch (IOException e) {
				
				System.err.println("Unable to read /bfglogo.png!");
				logo=null;
			}
		}
		return logo;
	}

	/**
	 * Returns the record that contains the current gauge record, or returns -1,
	 * in case no record was found.
	 */
	public static int getRecentWaterGaugeRecordId() {
		try {
			RecordStore rs = RecordStore.openRecordStore("FendeZaData",true);
			int recordId=-1;
			RecordEnumeration records = rs.enumerateRecords(new RecordFilter() {
					public boolean matches(byte[] candidate) {
							String candidateString=new String(candidate);
							// The match depends on the "<Gauge" prefix. saveRecentGauge must
							// therefore keep writing "<Gauge>" as the very first bytes of the
							// record.
							return candidateString.startsWith("<Gauge");
					}
				},null,false);
			// This keeps the id of the last matching record. Without a comparator, RMS leaves the
			// enumeration order undefined, so if several records start with "<Gauge", which one is
			// returned is not fixed.
			while (records.hasNextElement()) {
				recordId = records.nextRecordId();
			}
			rs.closeRecordStore();
			return recordId;
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		return -1;
	}
	/**
	 * Attemps to load the most recent gauge used as favorite for the application.
	  * Will return null in case no data was found.
	 */
	public static WaterGauge loadRecentWaterGauge() {
		int id=getRecentWaterGaugeRecordId();
		// -1 means no favourite record was found.
		if (id==-1)
			return null;

		try {
			RecordStore recordStore = RecordStore.openRecordStore("FendeZaData",true);
			byte[] data = recordStore.getRecord(id);
			recordStore.closeRecordStore();
			ByteArrayInputStream stream=new ByteArrayInputStream(data);
			KXmlParser parser=new KXmlParser();
			parser.setInput(stream,"UTF-8");
			// This moves the parser onto the root <Gauge> start tag before WaterGauge.parse reads
			// it.
			parser.nextTag();
			return WaterGauge.parse(parser);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method saves the information about the supplied gauge to
	 * the device, so that a favorite can be implemented.
	 */
	public static void saveRecentGauge(WaterGauge gauge) {
		try {
			ByteArrayOutputStream data=new ByteArrayOutputStream();
			// The record layout is
			// <Gauge><Name/><URL/><CommunicationClass/><CommunicationParameter> with one element
			// per key carrying a value attribute, then one <Limit name short max min /> per limit,
			// closed by </Gauge>. WaterGauge.parse reads this layout back.
			data.write("<Gauge>".getBytes());
			data.write("<Name>".getBytes());
			data.write(gauge.getName().getBytes("UTF-8"));
			data.write("</Name><URL>".getBytes());
			data.write(gauge.getUrl().getBytes("UTF-8"));
			data.write("</URL>".getBytes());
			data.write("<CommunicationClass>".getBytes());
			data.write(gauge.getCommunicationClass().getBytes("UTF-8"));
			data.write("</CommunicationClass>".getBytes());
			data.write("<CommunicationParameter>".getBytes());
			Enumeration parameterKeys=gauge.getParameterNames();
			while (parameterKeys.hasMoreElements()) {
				String key=(String)parameterKeys.nextElement();
				String value=gauge.getParameterValue(key);
				data.write("<".getBytes());
				data.write(key.getBytes("UTF-8"));
				data.write(" value=\"".getBytes());
				data.write(value.getBytes("UTF-8"));
				data.write("\" />".getBytes());
			}
			data.write("</CommunicationParameter>".getBytes());
			Enumeration limits=gauge.getLimits().elements();
			while (limits.hasMoreElements()) {
				try {
					// An element that is not a WaterGauge.Limit, such as a "keinen" string entry,
					// fails the cast and is left out of the record.
					WaterGauge.Limit limit=(WaterGauge.Limit)limits.nextElement();
					
					data.write("<Limit name=\"".getBytes());
					data.write(limit.name.getBytes("UTF-8"));
					data.write("\" short=\"".getBytes());
					data.write(limit.shortName.getBytes("UTF-8"));
					data.write("\" max=\"".getBytes());
					data.write(Float.toString(limit.max).getBytes());
					data.write("\" min=\"".getBytes());
					data.write(Float.toString(limit.min).getBytes());
					data.write("\" />".getBytes());
				} catch (ClassCastException e) {
					/* ignored */
				}
			}
			
			data.write("</Gauge>".getBytes());
			int id = getRecentWaterGaugeRecordId();
			RecordStore recordStore = RecordStore.openRecordStore("FendeZaData",true);
		
			// Overwriting the record that was found, rather than adding another, keeps the
			// favourite in one record once it exists.
			if (id == -1)
				recordStore.addRecord(data.toByteArray(),0,data.size());
			else {
				recordStore.setRecord(id, data.toByteArray(),0,data.size());
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is the direct pointer to the recently selected gauge (to be stored
	 * as a direct link)
	 */
	private WaterGauge recentGauge=null;

	/**
	 * a list of water gauges, has to be retrieved from the service
	 */
	private Vector gauges=null;
	
	/**
	 * This method is called to destroy the MIDlet. We want the user to be
	 * able to stop the application via a menu, therefore we need to handle
	 * the application termination.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		System.out.println("MainMIDlet: Beende Programm");
		// destroyApp calls notifyDestroyed itself, so the Ende menu command ends the application.
		notifyDestroyed();
	}
	
	/**
	 * This method provides the height of the logo
	 */
	public int getLogoHeight() {
		// Returns 0 when the logo cannot be loaded.
		if (logo==null) 
			if (getLogo()==null)
				return 0;
		return logo.getHeight();
	}

	/**
	 * Compatibility callback
	 */
	protected void pauseApp() {
	}

	/**
	 * This is the callback to start the application
	 */
	protected void startApp() throws MIDletStateChangeException {
		showSplashScreen();
	}

	/**
	 * This method loads general necessary application data. If no recent
	 * gauge is stored, the list of water gauges is loaded.
	 */
	final void loadApplicationData() {
		
		final FendeZaScreen s=new FendeZaScreen(this,"Starte...");
		final ProgressWidget pw=new ProgressWidget(s);
		s.setWidget(pw);
		s.setCurrent();
		
		// Schema registration, RMS access and network loading run on their own thread, so the
		// progress screen shown above can update meanwhile.
		Thread t=new Thread(new Runnable() {
				public void run() {
					pw.handleMessage("Lade Daten...");
					Registry r=Registry.getInstance();
					{
						// These schemas are registered under fixed names before any service
						// response is parsed. DataServer_ReadResponse_T nests iLONDataServer >
						// DPType > DP > {UCPTpointName, UCPTpointUpdateTime, UCPTvalue}.
						SequenceType DP_T = new SequenceType();
						DP_T.addChildElementType("UCPTpointName",new StringType());
						DP_T.addChildElementType("UCPTpointUpdateTime",new DateTimeType());
						DP_T.addChildElementType("UCPTvalue",new FloatType());
						SequenceType DPType_T = new SequenceType();
						DPType_T.addChildElementType("DP", DP_T);
						SequenceType iLONDataServer_T = new SequenceType();
						iLONDataServer_T.addChildElementType("DPType", DPType_T);
						SequenceType DataServer_ReadResponse_T = new SequenceType();
						DataServer_ReadResponse_T.addChildElementType("iLONDataServer", iLONDataServer_T);
						r.register("DataServer_ReadResponse_T",DataServer_ReadResponse_T);

						SequenceType Element_T = new SequenceType();
						Element_T.addChildElementType("UCPTlogTime", new DateTimeType());
						Element_T.addChildElementType("UCPTvalue", new FloatType());

						SequenceType Log_T = new SequenceType();
						Log_T.addChildElementType("Element", Element_T);

						SequenceType iLONDataLogger_T = new SequenceType();
						iLONDataLogger_T.addChildElementType("Log", Log_T);

						// DataLogger_ReadResponse_T nests iLONDataLogger > Log > Element >
						// {UCPTlogTime, UCPTvalue}.
						SequenceType DataLogger_ReadResponse_T = new SequenceType();
						DataLogger_ReadResponse_T.addChildElementType("iLONDataLogger", iLONDataLogger_T);

						r.register("DataLogger_ReadResponse_T",DataLogger_ReadResponse_T);	
					}
					{
						// <tsel>
						SequenceType tsel_T = new SequenceType();
						// <tse>
						SequenceType tse_T = new SequenceType();
						// <d>
						SequenceType d_T = new SequenceType();
						// <tde>
						SequenceType tde_T = new SequenceType();
						// <vls>
						SequenceType vls_T = new SequenceType();
						// <v>
						SequenceType v_T = new SequenceType();
						// <ts>
						SequenceType ts_T = new SequenceType();

						// <tsel><tse><d><tde><vls><v>
						tsel_T.addChildElementType("tse", tse_T);
						tse_T.addChildElementType("d",d_T);
						d_T.addChildElementType("tde", tde_T);
						tde_T.addChildElementType("vls",vls_T);
						vls_T.addChildElementType("v",v_T);
						// <vf>
						v_T.addChildElementType("vf",new FloatType());
						
						tde_T.addChildElementType("ts",ts_T);
						ts_T.addChildElementType("tsv", new DateTimeType());
						r.register("tsel_T",tsel_T);

					}
					// With a stored favourite, the list download is skipped. The selection screen
					// then offers the favourite together with a "Pegelliste laden" entry.
					recentGauge=loadRecentWaterGauge();
					if (recentGauge==null) {
						pw.handleMessage("Lade Pegeldaten...");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						loadWaterGaugeList();
					} else
						showGaugeSelectionScreen();

				}
			});
		t.start();
	}
	/**
	 * This method loads the most recent current level of the selected
	 * gauge. The method displays a progress bar while loading.
	 */
	private void loadCurrentLevel(final WaterGauge gauge) {
		System.gc();
		final FendeZaScreen s=new FendeZaScreen(this,"Pegel: "+gauge.getName());
		s.setWidget(new ProgressWidget(s));

		Thread t=new Thread(new Runnable() {
				public void run() {
					// Short pause before accessing the service
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					WebServiceAccess access=WSAInstantiation.getWebServiceAccess(gauge.getCommunicationClass());
					try {
						if (access!=null) {
							// The cast relies on the widget set just above still being the
							// ProgressWidget when this thread runs.
							access.setMessageHandler((ProgressWidget)s.getWidget());
							HttpTransferImpl transfer=new HttpTransferImpl();
							showCurrentLevelScreen(gauge,access.getCurrentWaterLevel(transfer, gauge));
						} else
							throw new JSFException("Kein Zugriff für "+gauge.getCommunicationClass());
					} catch (Exception e) {
						e.printStackTrace();
						showErrorMessage(e,false);
					}
				}
			});
		s.setCurrent();
		t.start();
	}
	
	/**
	 * This method loads a time interval for the supplied water gauge.
	 * If start and end are both null, the default interval is used.
	 */
	private void loadLevelInterval(final WaterGauge gauge,final Calendar start, final Calendar end) {
		final FendeZaScreen s=new FendeZaScreen(this,"Lade Daten...");
		s.setWidget(new ProgressWidget(s));

		Thread t=new Thread(new Runnable() {
				public void run() {
					WebServiceAccess access=WSAInstantiation.getWebServiceAccess(gauge.getCommunicationClass());
					try {
						if (access==null)
							throw new JSFException("Kein Zugriff für "+gauge.getCommunicationClass());
						access.setMessageHandler((ProgressWidget)s.getWidget());
						HttpTransferImpl transfer=new HttpTransferImpl();
						// The default series is used only when both ends are null. Its third
						// argument is a quarter of the screen width, e.g. 60 for a 240-pixel-wide
						// screen.
						if ((start==null) && (end==null)) 
							showLevelIntervalScreen(gauge,access.getWaterLevelSeries(transfer,
																 gauge,s.getWidth()/4));
						else
							showLevelIntervalScreen(gauge,access.getWaterLevelSeries(transfer,
																 gauge,start,end));
					} catch (Exception e) {
						e.printStackTrace();
						showErrorMessage(e,false);
					}
				}
			});
		s.setCurrent();
		t.start();
	}
	
	/**
	 * This method loads a list of water gauges, and displays this list to the user.
	 * A background thread will be started, that is not interrupted in any way, thus
	 * it should return or fail, no matter if the user has switched to another screen.
	 */
	private void loadWaterGaugeList() {
		final FendeZaScreen s=new FendeZaScreen(this,"Lade Pegelliste...");
		s.setWidget(new ProgressWidget(s));
		s.setCurrent();
		final GaugesListParser p=new GaugesListParser(new HttpTransferImpl());
		p.setMessageHandler((ProgressWidget)s.getWidget());
		Thread t=new Thread(new Runnable() {
				public void run() {
					try {
						System.out.println("Hole Pegelliste von ");
						System.out.println("  http://www.gauges.example/FendeZa/WaterGaugeList.xml");
						// gauges is set from this background thread before
						// showGaugeSelectionScreen reads it.
						gauges=p.getWaterGauges("http://www.gauges.example/FendeZa/WaterGaugeList.xml");
						showGaugeSelectionScreen();
					} catch (Exception e) {
						e.printStackTrace();
						// A failure while loading the gauge list is always reported as critical.
						showErrorMessage(e,true);
					}
				}
			});
		t.start();
	}
	
	/**
	 * This method shows the current water level. 
	 */
	private void showCurrentLevelScreen(final WaterGauge gauge,MeasuringData data) {
		System.gc();
		
		final FendeZaScreen s
			=new FendeZaScreen(this,"Pegel: "+gauge.getName());
		
		s.setWidget(new TextAreaWidget(s));
		
		((TextAreaWidget)s.getWidget()).setString("Datum: "+data.getDateString()+"\n"
												  +"Pegelstand: "+
												  data.getLevelString()+"cm",true);
		
		s.addCommand(new Command("Zurück",Command.BACK,0));
		s.setCommandListener(new CommandListener() {
				public void commandAction(Command c, Displayable d) {
					showVisualizationModeScreen(gauge);
				}
			});

		s.setCurrent();
	}

	/**
	 * This method displays an error message to the user.
	 */
	private void showErrorMessage(Exception e, boolean critical) {
		System.gc();
		FendeZaScreen s=new FendeZaScreen(this,"Fehler!");
		s.setWidget(new TextAreaWidget(s));
		String msg="";
		// IOException and JSFException honour the caller's critical flag. Any other exception
		// always makes the error critical.
		if (e instanceof IOException) {
			msg="Ein Übertragungsfehler ist aufgetreten!";
		} else if (e instanceof JSFException) {
			msg="Ein Fehler bei der Kommunikation ist aufgetreten!";
		} else {
			msg="Ein unbekannter Fehler ist aufgetreten!";
			critical=true;
		}
		if (critical)
			msg+="\nDie Anwendung wird beendet.";
		else
			msg+="\nBitte versuchen Sie es später noch einmal.";

		((TextAreaWidget)s.getWidget()).setString(msg,false);
		if (critical)
			s.addCommand(new Command("Ende",Command.EXIT,0));
		else 
			s.addCommand(new Command("Zurück",Command.BACK,0));
			// The listener and setCurrent run in both cases. Only the choice between the Ende and
			// Zurück command depends on critical.
			s.setCommandListener(new CommandListener() {
					public void commandAction(Command c, Displayable d) {
						if (c.getCommandType()==Command.EXIT)
							notifyDestroyed();
						else
							showGaugeSelectionScreen();
					}
				});
			s.setCurrent();
	}
	
	/**
	 * This method displays a list of water gauges to the user. That way, the user latet
	 * can select a water gauge.
	 */
	private void showGaugeSelectionScreen() {
		System.gc();
		// With neither a downloaded list nor a favourite there is nothing to choose from, so the
		// list is fetched instead.
		if ((gauges==null) && (recentGauge==null)) {
			loadWaterGaugeList();
			return;
		}
		final Vector data;
		if (gauges!=null)
			data=gauges;
		else {
			data=new Vector();
			data.addElement(recentGauge);
			data.addElement("Pegelliste laden");
		}
		final FendeZaScreen s=new FendeZaScreen(this,"Bitte Pegel wählen:");
		s.setHelp("Bitte wählen Sie einen Pegel aus.");
		s.setWidget(new ListWidget(s));
		((ListWidget)s.getWidget()).setData(data);
		s.addCommand(new Command("OK",Command.OK,0));
		s.addCommand(new Command("Ende",Command.EXIT,0));
		s.setCommandListener(new CommandListener() {
				public void commandAction(Command c, Displayable d) {
					if (c.getCommandType()==Command.EXIT)
						try {
							destroyApp(true);
						} catch (MIDletStateChangeException e) {
							e.printStackTrace();
						}
					if (s.handleHelpCommand(c))
						return;
					if (c.getCommandType()==Command.OK) {
						Object selected=((ListWidget)s.getWidget()).getSelectedData();
						// In list mode every entry is a WaterGauge. In favourite mode only
						// recentGauge is, and the other entry is the "Pegelliste laden" string, so
						// the identity check decides whether the cast below is valid.
						if ((data==gauges) || (selected==recentGauge)) {
							WaterGauge gauge=(WaterGauge)((ListWidget)s.getWidget())
								.getSelectedData();
							// Each selection, including picking the favourite again, is written
							// back as the new favourite.
							saveRecentGauge(gauge);
							showVisualizationModeScreen(gauge);
						} else {
							/* button=="Pegelliste laden" */
							loadWaterGaugeList();
						}
					}
				}
			});
		s.setCurrent();
	}

	/**
	 * This method displays the data from the measurement interval on the screen
	 */
	private void showLevelIntervalScreen
		(final WaterGauge gauge,MeasuringInterval data) {
		
		System.gc();

		final FendeZaScreen s=new FendeZaScreen(this,null);

		/* Create the widgets */
		final LevelIntervalWidget intervalWidget = new LevelIntervalWidget(s,data);
		final ListWidget limitListWidget = new ListWidget(s);

		Vector limits = gauge.getLimits();
		
		// The limit list ends with a "keinen" entry that stands for "no limit", and the Back
		// handler relies on it being the last element. It is appended only when the last element
		// is not already "keinen", so showing the screen again for the same list does not stack a
		// second entry.
		if (limits.isEmpty() || !limits.lastElement().toString().equals("keinen"))
 		    limits.addElement("keinen");

		// setting the data of the list to the gauge limits, instead of
		// the local version of limits

		limitListWidget.setData(gauge.getLimits());
		
		s.setHelp("Grenzwerte:\nEs können Wasserstands - Grenzwerte ausgewählt werden.\n"
				  +"Diese werden als rote waagerechte Linie eingeblendet.\n\n"
				  +"Scrollen:\nMit 'Cursor-Left/Right' können Sie durch die Ganglinie navigieren.\n"
				  +"Mit 'Fire' können Sie die Scroll-Schrittweite verändern.\n"
				  +"Mit 'Cursor-Up/Down' können Sie durch die Bildschirmseiten blättern.");
		
		s.setWidget(intervalWidget);

		s.addCommand(new Command("Zurück",Command.BACK,0));
		s.addCommand(new Command("Grenzwerte",Command.SCREEN,0));
		s.setCommandListener(new CommandListener() {
				public void commandAction(Command c, Displayable d) {
					if (s.handleHelpCommand(c))
						return;
					// Back means different things depending on the visible widget. From the graph
					// it returns to the mode screen. From the limit list it applies the selection
					// and returns to the graph.
					if ((c.getCommandType()==Command.BACK)
						&&(s.getWidget()==intervalWidget)) 
						showVisualizationModeScreen(gauge);
					else if ((c.getCommandType()==Command.BACK)
							 &&(s.getWidget()==limitListWidget)) {
						// This clears the heading that the Grenzwerte command set.
						s.setLogoString(null);
						// The last index is the "keinen" entry, so choosing it clears the limit.
						// Every other index is cast to WaterGauge.Limit.
						if (limitListWidget.getSelectedIndex()==limitListWidget.getSize()-1)
							intervalWidget.setLimit(null);
						else
						intervalWidget.setLimit((WaterGauge.Limit)limitListWidget.getSelectedData());
						s.setWidget(intervalWidget);
						s.repaint();
						s.serviceRepaints();
					} else if (c.getCommandType()==Command.SCREEN) {
						s.setLogoString("Bitte Grenzwert wählen:");
						s.setWidget(limitListWidget);
						s.repaint();
						s.serviceRepaints();
					}
				}
			});
		s.setCurrent();
	}

	/**
	 * Will show the screens that let the user select an customized time interval to be
	 * used for analysis.
	 */
	private void showCustomIntervalScreen(final WaterGauge gauge) {
		System.gc();
		final FendeZaScreen screen=new FendeZaScreen(this,"Beginn der Abfrage:");
		final DateWidget startDateWidget = new DateWidget(screen);
		final DateWidget endDateWidget = new DateWidget(screen);

		// The start date widget is shown first
		screen.setWidget(startDateWidget);

		// ...and then we assign the command listener
		screen.addCommand(new Command("Zurück",Command.BACK,0));
		screen.addCommand(new Command("Weiter",Command.OK,0));
		screen.setCommandListener(new CommandListener() {
				public void commandAction(Command c, Displayable d) {
					if (c.getCommandType()==Command.BACK) {
						// Both dates are entered on one screen. Back from the end date returns to
						// the start date widget, which keeps its value.
						if (screen.getWidget()==startDateWidget) {
							showVisualizationModeScreen(gauge);
						} else if (screen.getWidget()==endDateWidget) {
							screen.setWidget(startDateWidget);
							screen.setLogoString("Beginn der Abfrage:");
							screen.repaint();
						}
					} else if (c.getCommandType()==Command.OK) {
						if (screen.getWidget()==startDateWidget) {
							screen.setLogoString("Ende der Abfrage:");
							screen.setWidget(endDateWidget);
							screen.repaint();
						} else {
							// Only OK on the end date starts loading, and it passes both
							// calendars.
							loadLevelInterval(gauge,startDateWidget.getCalendar(),
											  endDateWidget.getCalendar());
						}
					}
				}
			});
		screen.setCurrent();
	}
	
	/**
	 * This method shows the startup screen
	 */
	private void showSplashScreen() {
		
		final FendeZaScreen s=new FendeZaScreen(this,"");
		s.setHelp("Willkommen bei FendeZa!\n\n"
				  +"Mit FendeZa können Sie aktuelle Pegelstände abrufen, und "
				  +"Ganglinien anzeigen lassen.");
		s.setWidget(new TextAreaWidget(s));
		((TextAreaWidget)s.getWidget()).setFont(GTK.getProportionalBoldMediumFont());
		((TextAreaWidget)s.getWidget()).setString("Willkommen zu\nFendeZa v0.91",true);
		
		
		// waits for 3 seconds, then update is continued
		final Timer t=new Timer();
		// After 3000 ms the timer thread calls loadApplicationData without user input.
		t.schedule(new TimerTask() {
				public void run() {
					t.cancel();
					loadApplicationData();
				}
			}, 3000);
		
		s.setCommandListener(new CommandListener() {
				Command ok=null;
				public void commandAction(Command c, Displayable d) {
					// Any command stops the automatic start. Cancelling does not stop a timer task
					// that is already running.
					t.cancel();
					// The OK command is added only on the first command, so later presses do not
					// add it again. From then on, the start waits for OK.
					if (ok==null) {
						ok=new Command("OK",Command.OK,0);
						s.addCommand(ok);
					}
					if (s.handleHelpCommand(c))
						return;
					if (c.getCommandType()==Command.OK)
						loadApplicationData();
				}
			});
		s.setCurrent();
	}

	/**
	 * This method shows a screen that asks for the type of visualization mode
	 * that should be used.
	 */
	private void showVisualizationModeScreen(final WaterGauge gauge) {
		System.gc();
		final FendeZaScreen s=new FendeZaScreen(this,"Art der Datenabfrage:");
		s.setHelp("'Aktueller Pegelstand': Aktueller 15-Minutenwert \n"
				  +"'Pegelverlauf': Frei auswählbarer Zeitbereich");
		s.setWidget(new ListWidget(s));
		Vector modes=new Vector();
		modes.addElement("Aktueller Pegelstand");
		
		modes.addElement("Ganglinie 6 Stunden");
		modes.addElement("Ganglinie 12 Stunden");
		modes.addElement("Ganglinie 24 Stunden");
		modes.addElement("Ganglinie 2 Tage");
		modes.addElement("Ganglinie 7 Tage");
		modes.addElement("anderer Zeitbereich");

		((ListWidget)s.getWidget()).setData(modes);
		s.addCommand(new Command("OK",Command.OK,0));
		s.addCommand(new Command("Zurück",Command.BACK,0));

		s.setCommandListener(new CommandListener() {
				public void commandAction(Command c, Displayable d) {
					if (s.handleHelpCommand(c))
						return;
					if (c.getCommandType()==Command.OK) {
						// These indices follow the order of the modes added above. Inserting or
						// reordering a mode means updating both places, and any other index throws
						// IllegalStateException.
						switch (((ListWidget)s.getWidget()).getSelectedIndex()) {
						case 0:
							loadCurrentLevel(gauge);
							break;
						case 1:
							/* Levelinterval/Last 6 hours */
							{
								Calendar start=Calendar.getInstance();
								// 6*60*60*1000 = 21,600,000 ms, so the interval runs from now
								// minus six hours up to a second "now" taken when
								// loadLevelInterval is called.
								start.setTime(new Date(Calendar.getInstance().getTime().getTime()
													   -(6*60*60*1000)));
								loadLevelInterval(gauge,start,Calendar.getInstance());
							}
							break;
						case 2:
							/* Levelinterval/Last 12 hours */
							{
								Calendar start=Calendar.getInstance();
								start.setTime(new Date(Calendar.getInstance().getTime().getTime()
													   -(12*60*60*1000)));
								loadLevelInterval(gauge,start,Calendar.getInstance());
							}
							break;
						case 3:
							/* Levelinterval/Last 24 hours */
							{
								Calendar start=Calendar.getInstance();
								start.setTime(new Date(Calendar.getInstance().getTime().getTime()
													   -(24*60*60*1000)));
								loadLevelInterval(gauge,start,Calendar.getInstance());
							}
							break;
						case 4:
							/* Levelinterval/Last 2 days */
							{
								Calendar start=Calendar.getInstance();
								start.setTime(new Date(Calendar.getInstance().getTime().getTime()
													   -(24*60*60*1000*2)));
								loadLevelInterval(gauge,start,Calendar.getInstance());
							}
							break;
						case 5:
							/* Levelinterval/LastWeek */
							{
								Calendar start=Calendar.getInstance();
								start.setTime(new Date(Calendar.getInstance().getTime().getTime()
													   -(24*60*60*1000*7)));
								loadLevelInterval(gauge,start,Calendar.getInstance());
							}
							break;
						case 6:
							/* Levelinterval/CustomInterval*/
							showCustomIntervalScreen(gauge);
							break;
						default:
							throw new IllegalStateException();
						}
					} else if (c.getCommandType()==Command.BACK) {
						showGaugeSelectionScreen();
					}
				}
			});
		s.setCurrent();
	}

}
