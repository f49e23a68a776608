/*
 * Shows a Vector of items as a list of boxed rows with one highlighted entry, and reports that
 * entry to a ListSelectionListener on FIRE. The view is a window of availRows rows starting at
 * item listOffset, and selectedRow is the highlight's position inside that window, so the item's
 * index is their sum. setData and setDimensions both recompute availRows; keys and taps move the
 * highlight or scroll the window.
 */
package org.fendeza.mobile.ui.widgets;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.fendeza.mobile.GTK;

public class ListWidget extends Widget {
	private ListSelectionListener listSelectionListener = null;
	
	private Vector data = new Vector();
	private int selectedRow = 0;
	private int listOffset = 0;	
	private int availRows = 0;
	/**
	 * A row is one and a quarter medium text lines high.
	 */
	private final int rowHeight = GTK.SYSTEMPLAINMEDIUMHEIGHT + GTK.SYSTEMPLAINMEDIUMHEIGHT/4;
	
	public ListWidget(Canvas aC) {
		super(aC);
		
	}
	
	public void setData(Vector aData) {
		if(aData != null) {
			this.data = aData;
		} else {
			this.data = new Vector();
		}
		// A new list starts at its first item with the window at the top.
		selectedRow = 0;
		listOffset = 0;
		
		// Rows that fit between the 7-pixel top margin and the down-arrow area, capped at the item
		// count: 100 pixels less 15 with 15-pixel rows gives 5, or 3 if only 3 items exist.
		availRows = (availHeight - 15) / rowHeight > data.size() ? data.size() : (availHeight - 15) / rowHeight ;
	}
	
	public void setDimensions(int aw, int ah) {		
		super.setDimensions(aw, ah);
		
		availRows = (availHeight - 15) / rowHeight > data.size() ? data.size() : (availHeight - 15) / rowHeight ;
	}
	
	public void setItemSelectionListener(ListSelectionListener aListSelectionListener) {
		this.listSelectionListener = aListSelectionListener;
	}
	
	public Object getSelectedData() {
		if (this.data != null && this.data.size() > 0) {
			// The window position plus the highlight position gives the absolute index into data.
			return this.data.elementAt(this.selectedRow + this.listOffset);
		}
		
		return null;
	}
	
	public int getSelectedIndex() {
		if (this.data != null) {
			// data is never null after construction or setData, so an empty list also returns 0.
			return this.selectedRow + this.listOffset;
		}
		
		return -1;
	}
	
	public int getSize() {
		if (this.data != null) {
			return this.data.size();
		}
		
		return 0;		
	}
	
	public void paint(Graphics aGraphics) {
		// Nothing is drawn when the list is empty or no row fits.
		if (data.size() == 0 || availRows == 0) {
			return;
		}
		
		aGraphics.setColor(0x707F1C);
		
		// The up triangle above the rows shows whenever the selection is past the first item; the
		// down triangle below the last row shows while items follow the selected one.
		if (selectedRow > 0 || listOffset + selectedRow > 0) {
			aGraphics.fillTriangle(
					availWidth/2 - 5, 5, 
					availWidth/2, 0, 
					availWidth/2 + 5, 5);
		}

		if (listOffset + selectedRow < data.size() - 1) {
			aGraphics.fillTriangle(
					availWidth/2 - 5, rowHeight * availRows + 3 + 7, 
					availWidth/2, rowHeight * availRows + 3 + 5 + 7,
					availWidth/2 + 5, rowHeight * availRows + 3 + 7);
		}

		for (int i = 0; i < availRows; i++) {
								
			if (i == selectedRow) {
				aGraphics.setColor(GTK.BFGBLUE);
				
				aGraphics.fillRect(
						5, 
						i * rowHeight + 7, 
						availWidth-10, 
						rowHeight);
			}

			if (i == selectedRow) {
			  aGraphics.setColor(0x000000);
			} else {
			  aGraphics.setColor(GTK.BFGBLUE); // light blue
			}
			// Window row i shows item i + listOffset.
			aGraphics.drawString(
				this.data.elementAt(i + listOffset).toString(), 
				availWidth/2, 
				i * rowHeight + 7 + GTK.SYSTEMBOLDMEDIUMHEIGHT / 8,
				Graphics.TOP | Graphics.HCENTER);			
		}

		aGraphics.setColor(GTK.BFGGREEN);
		
		aGraphics.drawRect(
				5, 
				7, 
				availWidth-10, 
				availRows * rowHeight);
		
	}	
	
	/**
	 * The highlight moves inside the window, which scrolls only at its edges and never past
	 * data.size() - availRows.
	 */
	public void gameActionKeyPressed(int aGameAction) {
		switch(aGameAction) {	
		case Canvas.UP:
			if (selectedRow > 0) {
				selectedRow--;
			} else if (listOffset > 0) {
				listOffset--;
			}
			break;
		case Canvas.DOWN:
			if (selectedRow < availRows - 1) {
				selectedRow++;
			} else if (listOffset < data.size() - availRows) {
				listOffset++;
			}
			break;
		case Canvas.FIRE:
			  if (this.listSelectionListener != null) {
			    // The listener gets the absolute index, not the row inside the window.
			    this.listSelectionListener.listItemSelected(this.selectedRow + this.listOffset, getSelectedData());
			  }
			  break;			
		}
		
		canvas.repaint();
	}
	
	public void pointerPressed(int aPointerX, int aPointerY) {
	  // The outer box spans the rows plus the 15 pixels of top margin and down-arrow area, so both
	  // triangles fall inside it.
	  if (GTK.hitTest(aPointerX, aPointerY, 5, 0, this.availWidth-10, this.availRows * this.rowHeight+15)) {
  		for (int i = 0; i < this.availRows; i++) {

  			if (GTK.hitTest(aPointerX, aPointerY, 5, i * this.rowHeight + 7, this.availWidth-10, this.rowHeight)) {
  				// A tap only moves the highlight; the selection is reported only on FIRE.
  				this.selectedRow = i;
  				
  				canvas.repaint();
  				return;
  			} 
  		}

  		// scroll up?
  		if (GTK.hitTest(aPointerX, aPointerY, availWidth/2 - 5, 0, 10, 5)) {
  			// A tap on the up triangle acts like the UP key, including the repaint.
  			this.gameActionKeyPressed(Canvas.UP);
  			
  			return;
  		}

  		// scroll down?
  		if (GTK.hitTest(aPointerX, aPointerY, availWidth/2 - 5, rowHeight * availRows + 3 + 7, 10, 5)) {
  			this.gameActionKeyPressed(Canvas.DOWN);
  			
  			return;
  		}	    
	  }
	}
}
