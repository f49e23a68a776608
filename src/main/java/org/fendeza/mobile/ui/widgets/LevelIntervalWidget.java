/*
 * Shows a series of measured levels as bars split into pages, and lets the user pick one bar with
 * the keys or the pointer; the picked entry's date and level in cm are printed under the chart. A
 * Visualiser turns the MeasuringInterval into an array of bar rectangles indexed by page and bar.
 * Its calculate call runs on a background thread started by setDimensions and setLimit, and paint
 * shows only a waiting text while that thread is alive. currentPage and currentData index that
 * array, the key and pointer handlers move them, and handleNavigationArrows then enables the
 * arrows whose direction still leads to another bar or page.
 */
package org.fendeza.mobile.ui.widgets;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.fendeza.Visualiser;
import org.fendeza.com.MeasuringInterval;
import org.fendeza.gl.WaterGauge;
import org.fendeza.mobile.GTK;

public class LevelIntervalWidget extends Widget {
  private MeasuringInterval measures;
  private Visualiser visualiser;
  
  private int    currentPage = 0;
  private int    currentData = 0;
  /**
   * Stride used by LEFT and RIGHT; FIRE toggles it between 1 and about a fifth of the current
   * page.
   */
  private int    currentDataIncrement = 1;
  
  /**
   * The chart frame in widget coordinates; the Visualiser's bar rectangles are relative to its
   * top-left corner.
   */
  private int dataFrameOffsetX;
  private int dataFrameOffsetY;
  private int dataFrameWidth;
  private int dataFrameHeight;

  /**
   * Page actions are negative so they can't clash with the positive Canvas game-action codes that
   * share gameActionKeyPressed.
   */
  private static final int PAGE_LEFT  = -1;
  private static final int PAGE_RIGHT = -2;
  
  private NavArrow leftArrow;
  private NavArrow leftPageArrow;
  private NavArrow rightArrow;
  private NavArrow rightPageArrow;
  
  /**
   * paint reads this to choose between the waiting text and the chart; a new thread replaces it
   * each time a calculation starts.
   */
  private Thread processingThread;
  
  public LevelIntervalWidget(Canvas aCanvas, MeasuringInterval aMeasuringInterval) {
    super(aCanvas);
    
    this.measures = aMeasuringInterval;

    // Created before setDimensions, which resizes it and starts the first calculation, so both it
    // and processingThread exist before any paint.
    visualiser = new Visualiser(this.measures, aCanvas.getWidth() - 1, aCanvas.getHeight() -1);
    
    setDimensions(aCanvas.getWidth() - 1, aCanvas.getHeight() -1);
  }
  
  private class ProcessMeasuringInterval implements Runnable {
    public void run() {
      // The first repaint runs while this thread is alive, so paint shows the waiting text; the
      // last one shows the finished chart with the arrows already updated.
      canvas.repaint();
      
      visualiser.calculate();
      
      handleNavigationArrows();
    
      canvas.repaint(); 
    }
  }
  
  /**
   * A small triangle at fixed widget coordinates that, when enabled and tapped, replays its action
   * through the outer gameActionKeyPressed.
   */
  private class NavArrow {
    private int x;
    private int y;
    private boolean isDoubleArrow;
    private boolean isEnabled = false;
    private int action;
    
    private NavArrow(int aX, int aY, boolean aIsDoubleArrow, int anAction) {
      this.x = aX;
      this.y = aY;
      this.isDoubleArrow = aIsDoubleArrow;
      this.action = anAction;
    }
    
    private void paint(Graphics aGraphics) {
      if (isEnabled) {
        switch (action) {
        case PAGE_RIGHT:
        case Canvas.RIGHT:
          // A single arrow is 4 pixels wide and 8 high; the double arrow adds a second copy 3
          // pixels further on, 7 wide in all.
          aGraphics.fillTriangle(
              x,         y,
              x + 4,     y + 4,
              x,         y + 8);
          if (isDoubleArrow) {
            aGraphics.fillTriangle(
                x + 3,         y,
                x + 7,         y + 4,
                x + 3,         y + 8);
          }
          break;
        case PAGE_LEFT:        
        case Canvas.LEFT:
          aGraphics.fillTriangle(
              x,         y + 4,
              x + 4,     y,
              x + 4,     y + 8);
          if (isDoubleArrow) {
            aGraphics.fillTriangle(
                x + 3,         y + 4,
                x + 7,         y,
                x + 7,         y + 8);
          }
          break;
        }
      }
    }

    private void setEnabled(boolean anEnabled) {
      this.isEnabled = anEnabled;
    }

    private void pointerPressed(int aPointerX, int aPointerY) {
      if (isEnabled) {
        // The hit box is 8 wide for double arrows and 9 high, which covers the triangle from y to
        // y + 8.
        if (GTK.hitTest(aPointerX, aPointerY, x, y, (isDoubleArrow?8:4), 9)) {
          gameActionKeyPressed(action);
        }
      }
    }
  }

  public void setDimensions(int aw, int ah) {
    super.setDimensions(aw, ah);
    
    // A wider side margin leaves room for the double page arrows, which only pointer devices get.
    if (canvas.hasPointerEvents()) { 
      dataFrameOffsetX = 10;
    } else {
      dataFrameOffsetX = 7;
    }
    dataFrameOffsetY = 2;    

    // The frame fills the width between the side margins, e.g. availWidth 175 with margin 10 gives
    // 154, and leaves two medium text lines below it for the date and the level.
    dataFrameWidth   = availWidth - (dataFrameOffsetX * 2 + 1);
    dataFrameHeight  = availHeight - 2*GTK.SYSTEMPLAINMEDIUMHEIGHT - 2;
    
    visualiser.setDimensions(dataFrameWidth, dataFrameHeight);
    
    // Single arrows sit at the frame's vertical middle and page arrows 12 pixels lower; each right
    // arrow is placed its own width in from the right edge, so it ends at availWidth - 1.
    leftArrow   = new NavArrow(
        1, 
        (dataFrameHeight/2) - 4,
        false,     
        Canvas.LEFT);
    rightArrow     = new NavArrow(
        availWidth - 5,     
        (dataFrameHeight/2) - 4,    
        false,    
        Canvas.RIGHT);    
    // Page arrows exist only with pointer events, and each use of them below checks the same
    // condition, since these fields stay null otherwise.
    if (canvas.hasPointerEvents()) {
      leftPageArrow  = new NavArrow(
          1,  
          (dataFrameHeight/2) + 8,    
          true,    
          PAGE_LEFT);
      rightPageArrow = new NavArrow(
          availWidth - 8,     
          (dataFrameHeight/2) + 8,    
          true,     
          PAGE_RIGHT);
    }
        
    // Each resize recomputes the bars on a new thread.
    processingThread = new Thread(new ProcessMeasuringInterval());
    processingThread.start();
  }
  
  public void setLimit(WaterGauge.Limit aLimit) {
    visualiser.setLimit(aLimit);
    
    // Changing the limit restarts the calculation the same way, so paint shows the waiting text
    // again until it ends.
    processingThread = new Thread(new ProcessMeasuringInterval());
    processingThread.start();
  }

  public void gameActionKeyPressed(int aGameAction) {
    switch (aGameAction) {
    case PAGE_RIGHT:
    // Whatever the stride, this ends on bar 0 of the next page, or on the last bar if this is the
    // last page, because the step test after the jump never passes when the stride is 1 or more.
    case Canvas.UP:
      // jump to the last entry, then step right
      if (visualiser.getVisualisationData() != null) {
        currentData = visualiser.getVisualisationData()[currentPage].length - 1;
        
        if (currentData < visualiser.getVisualisationData()[currentPage].length - currentDataIncrement) {
          currentData = currentData + currentDataIncrement;
        } else if (currentPage < visualiser.getVisualisationData().length - 1) {
          currentPage++;
          
          currentData = 0;
        } else {
          currentData = visualiser.getVisualisationData()[currentPage].length - 1;
        }
      }
      break; 
    case Canvas.LEFT:
      if (visualiser.getVisualisationData() != null) {
        // Steps back by the stride; with fewer bars than that to the left it goes to the last bar
        // of the previous page, or to bar 0 on the first page.
        if (currentData >= currentDataIncrement) {
          currentData = currentData - currentDataIncrement;
        } else if (currentPage > 0) {
          currentPage--;
          
          currentData = visualiser.getVisualisationData()[currentPage].length - 1;
        } else {
          currentData = 0;
        }
      }
      break;
    case Canvas.RIGHT:
      if (visualiser.getVisualisationData() != null) {
        // Steps forward while the target stays on the page, e.g. 21 bars with stride 4: 16 goes to
        // 20, and 20 then goes to bar 0 of the next page.
        if (currentData < visualiser.getVisualisationData()[currentPage].length - currentDataIncrement) {
          currentData = currentData + currentDataIncrement;
        } else if (currentPage < visualiser.getVisualisationData().length - 1) {
          currentPage++;
          
          currentData = 0;
        } else {
          currentData = visualiser.getVisualisationData()[currentPage].length - 1;
        }
      }
      break;
    case PAGE_LEFT:
    case Canvas.DOWN:
      // jump to the first entry, then step left
      if (visualiser.getVisualisationData() != null) {
        // Starting from bar 0, the step test below fails for any stride, so this ends on the last
        // bar of the previous page, or on bar 0 of the first page.
        currentData = 0;
        
        if (currentData >= currentDataIncrement) {
          currentData = currentData - currentDataIncrement;
        } else if (currentPage > 0) {
          currentPage--;
          
          currentData = visualiser.getVisualisationData()[currentPage].length - 1;
        } else {
          currentData = 0;
        }
      }        
      break;        
    case Canvas.FIRE:
      if (visualiser.getVisualisationData() != null) {
        if (currentDataIncrement == 1) {
          // About five strides per page: 21 bars give 20 / 5 = 4, and pages of fewer than 6 bars
          // fall back to 1.
          currentDataIncrement = (visualiser.getVisualisationData()[currentPage].length - 1) / 5;
          if (currentDataIncrement < 1) {
            currentDataIncrement = 1;
          }
        } else {
          currentDataIncrement = 1;
        }
      }
    }
    
    // Every key, handled or not, ends by re-evaluating the arrows and repainting.
    handleNavigationArrows();    
    
    canvas.repaint();
  }
  
  public void pointerPressed(int aPointerX, int aPointerY) {
    // Nothing reacts while there is no visualisation data, not even the arrows.
    if (visualiser.getVisualisationData() != null) {
      if (GTK.hitTest(aPointerX, aPointerY, 
          dataFrameOffsetX, dataFrameOffsetY, dataFrameWidth, dataFrameHeight)) {
        
          int size = visualiser.getVisualisationData()[currentPage].length;
          
          for (int i = 0; i < size; i++) {
            // Bar rectangles are frame-relative, so the tap is shifted by the frame offset before
            // each bar is tested; the first bar hit becomes the selection.
            if (GTK.hitTest(aPointerX - dataFrameOffsetX, aPointerY - dataFrameOffsetY, 
                visualiser.getVisualisationData()[currentPage][i].x, 
                visualiser.getVisualisationData()[currentPage][i].y, 
                visualiser.getVisualisationData()[currentPage][i].w,
                visualiser.getVisualisationData()[currentPage][i].h)) {
              currentData = i;
                
              handleNavigationArrows();
              canvas.repaint();
              return;
            }
          }                    
      } else { // check nav arrows
        // Outside the frame, each arrow does its own hit test and runs its action only if it is
        // enabled and hit.
        leftArrow.pointerPressed(aPointerX, aPointerY);
        rightArrow.pointerPressed(aPointerX, aPointerY);
        if (canvas.hasPointerEvents()) {
          leftPageArrow.pointerPressed(aPointerX, aPointerY);
          rightPageArrow.pointerPressed(aPointerX, aPointerY);        
        }
      }
    }
  }
  
  public void paint(Graphics aGraphics) {
    // While the calculation thread is alive, only the waiting text is drawn.
    if (!processingThread.isAlive()) {
      GTK.setSystemPlainMediumFont(aGraphics);
      
      aGraphics.setColor(0xFFFFFF); // white
      aGraphics.fillRect(
          0,
          0,
          availWidth, 
          availHeight);
      
      aGraphics.setColor(0x707F1C);
      
      // Arrows are drawn before the translate, so their coordinates are widget coordinates.
      leftArrow.paint(aGraphics);
      rightArrow.paint(aGraphics);
        
      if (canvas.hasPointerEvents()) {
        leftPageArrow.paint(aGraphics);
        rightPageArrow.paint(aGraphics);
      }
          
      // Bars are drawn in frame coordinates. The translate is undone below, before the frame and
      // labels or the message for missing data are drawn.
      aGraphics.translate(dataFrameOffsetX, dataFrameOffsetY);
      
      Visualiser.VisData[][] data = visualiser.getVisualisationData();
      
      // Without data, undo the translate first, then print a note that the series is too long for
      // the memory and that a shorter one should be requested.
      if (data == null) {
        aGraphics.translate(-dataFrameOffsetX, -dataFrameOffsetY);
        aGraphics.setColor(0x000000); // black
        
        GTK.setSystemBoldMediumFont(aGraphics);
        
        aGraphics.drawString(
            "Zeitreihe ist zu lang,", 
            dataFrameOffsetX + 1, 
            dataFrameOffsetY + 10, 
            Graphics.TOP | Graphics.LEFT);

        aGraphics.drawString(
            "nicht genügend Speicher.", 
            dataFrameOffsetX + 1, 
            dataFrameOffsetY + 21, 
            Graphics.TOP | Graphics.LEFT);

        aGraphics.drawString(
            "Bitte wählen Sie \"Zurück\".", 
            dataFrameOffsetX + 1, 
            dataFrameOffsetY + 41, 
            Graphics.TOP | Graphics.LEFT);
        
        aGraphics.drawString(
            "und rufen eine", 
            dataFrameOffsetX + 1, 
            dataFrameOffsetY + 51, 
            Graphics.TOP | Graphics.LEFT);

        aGraphics.drawString(
            "kürzere Reihe ab.", 
            dataFrameOffsetX + 1, 
            dataFrameOffsetY + 61, 
            Graphics.TOP | Graphics.LEFT);

        return;
      }
      
      aGraphics.setColor(GTK.BFGBLUE);
      
      // The selected bar is drawn in pure blue (0xFF), the others in the theme blue, which is
      // restored right after it.
      for (int i = 0; i < data[currentPage].length; i++) {        
        if (i != currentData) {
          aGraphics.fillRect(
              data[currentPage][i].x, 
              data[currentPage][i].y, 
              data[currentPage][i].w,
              data[currentPage][i].h);                    
        } else {
          aGraphics.setColor(0xFF); // blue
          
          aGraphics.fillRect(
              data[currentPage][i].x, 
              data[currentPage][i].y, 
              data[currentPage][i].w,
              data[currentPage][i].h);                    
          
          aGraphics.setColor(GTK.BFGBLUE);
        }
      }
    
      // The frame, labels and limit lines below are drawn in widget coordinates again.
      aGraphics.translate(-dataFrameOffsetX, -dataFrameOffsetY);
      
      aGraphics.setColor(GTK.BFGGREEN);
      
      aGraphics.drawRect(
          dataFrameOffsetX, 
          dataFrameOffsetY, 
          dataFrameWidth, 
          dataFrameHeight);    
      
      GTK.setSystemPlainSmallFont(aGraphics);
      
      aGraphics.setColor(0x000000);
      
      // When the selection is past the middle of the page, the axis values go at the left edge;
      // otherwise they go at the right edge. The limit values follow them, right-aligned just left
      // of the frame centre or left-aligned just right of it.
      if (currentData > data[currentPage].length / 2) {
        aGraphics.drawString(
            Float.toString(visualiser.getYAxisMaximum()), 
            dataFrameOffsetX + 1, 
            dataFrameOffsetY + 1, 
            Graphics.TOP | Graphics.LEFT);
        aGraphics.drawString(
            Float.toString(visualiser.getYAxisMinimum()), 
            dataFrameOffsetX + 1, 
            dataFrameOffsetY + dataFrameHeight -1, 
            Graphics.BOTTOM | Graphics.LEFT);
        
        if (visualiser.getLimit() != null) {
          aGraphics.setColor(0xFF0000);
          
          aGraphics.drawString(
              Float.toString(visualiser.getLimit().max), 
              dataFrameOffsetX + (dataFrameWidth / 2) - 2, 
              visualiser.getLimitMaxY()+1, 
              Graphics.TOP | Graphics.RIGHT);          
          aGraphics.drawString(
              Float.toString(visualiser.getLimit().min), 
              dataFrameOffsetX + (dataFrameWidth / 2) - 2, 
              visualiser.getLimitMinY()-1, 
              Graphics.BOTTOM | Graphics.RIGHT);
        }
      } else {
        aGraphics.drawString(
            Float.toString(visualiser.getYAxisMaximum()), 
            dataFrameOffsetX + dataFrameWidth -1, 
            dataFrameOffsetY + 1, 
            Graphics.TOP | Graphics.RIGHT);
        aGraphics.drawString(
            Float.toString(visualiser.getYAxisMinimum()), 
            dataFrameOffsetX + dataFrameWidth -1, 
            dataFrameOffsetY + dataFrameHeight -1, 
            Graphics.BOTTOM | Graphics.RIGHT);
        
        if (visualiser.getLimit() != null) {
          aGraphics.setColor(0xFF0000);
          
          aGraphics.drawString(
              Float.toString(visualiser.getLimit().max), 
              dataFrameOffsetX + (dataFrameWidth / 2) + 2, 
              visualiser.getLimitMaxY()+1, 
              Graphics.TOP | Graphics.LEFT);          
          aGraphics.drawString(
              Float.toString(visualiser.getLimit().min), 
              dataFrameOffsetX + (dataFrameWidth / 2) + 2, 
              visualiser.getLimitMinY()-1, 
              Graphics.BOTTOM | Graphics.LEFT);
        }                
      }
      
      // Limit lines span the full frame width at the y positions the Visualiser reports, which are
      // used without adding the frame offset.
      if (visualiser.getLimit() != null) {
        aGraphics.setColor(0xFF0000);

        aGraphics.drawLine(
            dataFrameOffsetX, 
            visualiser.getLimitMinY(), 
            dataFrameOffsetX + dataFrameWidth, 
            visualiser.getLimitMinY());  
        
        aGraphics.drawLine(
            dataFrameOffsetX, 
            visualiser.getLimitMaxY(),        
            dataFrameOffsetX + dataFrameWidth,                 
            visualiser.getLimitMaxY());        
      }
        
      GTK.setSystemPlainMediumFont(aGraphics);
      
      aGraphics.setColor(0x000000);
            
      // The date and level of the selected entry, looked up through its index into the
      // measurements, fill the two text rows left free below the frame.
      aGraphics.drawString(
          measures.getAt(data[currentPage][currentData].index).getDateString(), 
          7, 
          availHeight -2*GTK.SYSTEMPLAINMEDIUMHEIGHT, 
          Graphics.TOP | Graphics.LEFT);
      aGraphics.drawString(
          new StringBuffer(measures.getAt(data[currentPage][currentData].index).getLevelString()).append("cm").toString(), 
          7, 
          availHeight -GTK.SYSTEMPLAINMEDIUMHEIGHT,
          Graphics.TOP | Graphics.LEFT);        
    } else {
      GTK.setSystemPlainMediumFont(aGraphics);
      
      aGraphics.drawString("Bitte warten...", 
          availWidth / 2, 
          availHeight / 2, 
          Graphics.TOP | Graphics.HCENTER);
    }    
  }

  /**
   * Called from the calculation thread and after every key or tap. It first disables all arrows,
   * then enables right when a later bar or page exists and left when an earlier one does; page
   * arrows are enabled only when another page exists in their direction.
   */
  private void handleNavigationArrows() {
    leftArrow.setEnabled(false);
    rightArrow.setEnabled(false);
    if (canvas.hasPointerEvents()) {
      rightPageArrow.setEnabled(false);
      leftPageArrow.setEnabled(false);
    }
    
    // null data, return with all arrows disabled
    if (visualiser.getVisualisationData() == null) {
      return;
    }
    
    if (currentData < visualiser.getVisualisationData()[currentPage].length - 1) {
      rightArrow.setEnabled(true);
    }
    
    if (currentPage < visualiser.getVisualisationData().length - 1) {
      rightArrow.setEnabled(true);
      if (canvas.hasPointerEvents()) {
        rightPageArrow.setEnabled(true);
      }
    }
    
    if (currentData > 0) {
      leftArrow.setEnabled(true);
    }
    
    if (currentPage > 0) {
      leftArrow.setEnabled(true);
      if (canvas.hasPointerEvents()) {
        leftPageArrow.setEnabled(true);
      }
    }
  }
}
