package org.fendeza.com;

import java.util.Vector;

/**
 * Possess a time interval which is made up by measuring data (i.e. instances of the
 * MeasuringData class) and the maximum of the Wasserstand within the time interval.
 * All the measuring data is stored in a simple Vector.
 * 
 * @see MeasuringData
 */
public class MeasuringInterval
{
	/**
	 * Holds MeasuringData in insertion order. The maximum and minimum are computed on the first
	 * query and then cached.
	 */
	private Vector data = new Vector();
	private float maximumLevel = Float.MIN_VALUE;
	private boolean maximumSet = false;
	private float minimumLevel = Float.MAX_VALUE;
	private boolean minimumSet = false;

	public void addMeasuringData(MeasuringData d)
	{
		data.addElement(d);
	}
	
	/**
	 * 0-based
	 */ 
	public MeasuringData getAt(int i)
	{
		// Vector throws ArrayIndexOutOfBoundsException for any i outside 0 to size()-1.
		return (MeasuringData)data.elementAt(i);
	}
	
	/**
	 * first and last throw NoSuchElementException when the interval is empty.
	 */
	public MeasuringData first()
	{
		return (MeasuringData)data.firstElement();
	}
	
	public MeasuringData last()
	{
		return (MeasuringData)data.lastElement();
	}
	
	public int size()
	{
		return data.size();
	}
	
	/**
	 * Returns the maximum Wasserstand during the interval
	 */
	public float getLevelMaximum()
	{
		// One pass computes both extremes and sets both flags. An empty interval throws from
		// elementAt(0).
		if(maximumSet==false || minimumSet==false)
		{
			this.maximumLevel = ((MeasuringData)data.elementAt(0)).level;
			this.minimumLevel = ((MeasuringData)data.elementAt(0)).level;
			int size = data.size();
			for(int i=1;i<size;i++)
			{
				if(((MeasuringData)data.elementAt(i)).level > maximumLevel)
					maximumLevel = ((MeasuringData)data.elementAt(i)).level;
				
					if(((MeasuringData)data.elementAt(i)).level < minimumLevel)
					minimumLevel = ((MeasuringData)data.elementAt(i)).level;
			}
			maximumSet = true;
			minimumSet = true;
		}
		return maximumLevel;
	}

	/**
	 * Returns the minimum Wasserstand during the interval
	 */
	public float getLevelMinimum()
	{
		// Called only so that minimumLevel gets filled.
		this.getLevelMaximum();
		return minimumLevel;
	}
}
