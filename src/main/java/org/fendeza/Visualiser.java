/*
 * Turns a series of level measurements into pixel rectangles for a bar chart. calculate splits the
 * measurements into roughly equal pages and fixes the y axis range from the data and an optional
 * limit. It then builds one VisData per measurement, and the getters only return what the last
 * calculate stored. setDimensions and setLimit change no output until calculate runs again, and
 * before the first calculate with data the rectangle array is null.
 */
package org.fendeza;

import org.fendeza.com.MeasuringInterval;
import org.fendeza.gl.WaterGauge;

public class Visualiser {
	private MeasuringInterval measures;
	private int               canvasWidth;
	private int               canvasHeight;
	
	/**
	 * One bar: the index of its measurement, left x and top y in pixels with y growing downward,
	 * width w and height h; only Visualiser can create one.
	 */
	public class VisData {
		public final int index;
		public final int x;
		public final int y;
		public final int w;
		public final int h;
		
		private VisData (int i, int x, int y, int w, int h) {
			this.index = i;
			this.x     = x;
			this.y     = y;
			this.w     = w;
			this.h     = h;			
		}
	}
	
	/**
	 * One row per page; calculate fills it and replaces it whole on each call with data.
	 */
	private VisData[][]      visData    = null;
	/**
	 * Both start values are replaced on each calculate with data.
	 */
	private float            yAxisMaximum = Float.MIN_VALUE;
	private float            yAxisMinimum = Float.MAX_VALUE;
	private WaterGauge.Limit limit = null;
	/**
	 * Pixel rows of limit.min and limit.max, set only when calculate runs with a limit.
	 */
	private int              limitMinY;
	private int              limitMaxY;
	
	public Visualiser (MeasuringInterval measures, int canvasWidth, int canvasHeight) {
		this.measures     = measures;
		this.setDimensions (canvasWidth, canvasHeight);
	}
	
	public WaterGauge.Limit getLimit() {return limit;}
	public int getLimitMaxY() {return limitMaxY;}
	public int getLimitMinY() {return limitMinY;}
	public VisData[][] getVisualisationData() {return visData;}
	public float getYAxisMaximum() {return yAxisMaximum;}
	public float getYAxisMinimum() {return yAxisMinimum;}
	
	public void setDimensions (int width, int height) {
		this.canvasWidth  = width;
		this.canvasHeight = height;
	}

	public void setLimit (WaterGauge.Limit limit) {this.limit     = limit;}
	
	public void calculate () {
		// With no measurement there is nothing to draw, so the data stays null.
		if (measures.size () == 0) return;
		final int maxSize  = canvasWidth;
		// The canvas width must be positive or this divides by zero. Example: 1000 measurements on
		// a 400 px canvas give 3 pages of 333, and the last page takes the remainder, 334.
		final int pageCount = measures.size () / maxSize + 1;
		final int pageSize  = measures.size () / pageCount;
		final int lastPageSize = measures.size () - (pageCount - 1) * pageSize;
		this.visData = new VisData[pageCount][];
		for (int i = 0; i < pageCount - 1; i++) {
			visData[i] = new VisData[pageSize];
		}
		visData[pageCount - 1] = new VisData[lastPageSize];
		// The axis top is the higher of the limit maximum and the data maximum, so a limit line
		// stays on the chart.
		if (limit != null && limit.max > measures.getLevelMaximum()) {
			// 1% headroom, then rounded up to a whole unit.
			yAxisMaximum = (float) Math.ceil(limit.max * 1.01f);
		} else {
			// Example: a data maximum of 200 gives 202.
			yAxisMaximum = (float) Math.ceil(measures.getLevelMaximum () * 1.01);
		}
		// The bottom is lowered by 1% and cast to int, which truncates toward zero; a minimum of
		// 100 gives 99.
		if (limit != null && limit.min < measures.getLevelMinimum()) {
			yAxisMinimum = (int)(limit.min * 0.99f);
		} else {
			yAxisMinimum = (int) (measures.getLevelMinimum () * 0.99);
		}
		// Pixels per level unit; with an axis from 99 to 202 and a height of 206, yScale is 2.
		final float yScale        = canvasHeight / (yAxisMaximum - yAxisMinimum);
		if (limit != null) {
			// Level to pixel row: canvasHeight minus the scaled distance above the axis bottom,
			// because row 0 is the top of the canvas.
			limitMinY = (int)(canvasHeight - (limit.min - yAxisMinimum) * (canvasHeight/(yAxisMaximum - yAxisMinimum)));
			limitMaxY = (int)(canvasHeight - (limit.max - yAxisMinimum) * (canvasHeight/(yAxisMaximum - yAxisMinimum)));			
		}
		int dataIterator = 0;
		for (int page = 0; page < pageCount; page++) {
			final long start = measures.getAt (dataIterator).getTime ();
			final float xScale;
			// The page's time span ends at the first measurement of the next page when that index
			// is below size minus 1; otherwise it ends 15 minutes after the page's last
			// measurement.
			if ((dataIterator + visData[page].length) < measures.size() - 1) {
				final long end   = measures.getAt (dataIterator + visData[page].length).getTime();
				xScale = (float) canvasWidth  / (end - start);
			} else {
				// the last measurement is taken to span 15 minutes
				final long end   = (measures.getAt (dataIterator + visData[page].length - 1).getTime() + 1000 * 60 * 15);
				xScale = (float) canvasWidth  / (end - start);
			}
			for (int i = 0; i < visData[page].length; i++) {
				// x is the time since the page start, scaled so that each page fills the canvas
				// width.
				int x = (int) ((measures.getAt (dataIterator).getTime () - start) * xScale);
				int y = canvasHeight - (int) ((measures.getAt (dataIterator).level - yAxisMinimum) * yScale);
				int w;
				// Width is the difference of two truncated x positions, so neighbouring bars meet
				// without gaps or overlap; the last measurement gets a 15-minute span.
				if (dataIterator < measures.size() - 1) {
					w = ((int) ((measures.getAt (dataIterator + 1).getTime () - start) * xScale) -
							(int) ((measures.getAt (dataIterator).getTime () - start) * xScale));
				} else {
					w = ((int) ((measures.getAt (dataIterator).getTime () + 1000 * 60 * 15 - start) * xScale) -
							(int) ((measures.getAt (dataIterator).getTime () - start) * xScale));					
				}
				// y plus h is always canvasHeight, so every bar rests on the bottom edge.
				int h = (int) ((measures.getAt (dataIterator).level - yAxisMinimum) * yScale);
				visData[page][i] = new VisData (dataIterator, x, y, w, h);
				dataIterator++;
			}
		}
	}
}
