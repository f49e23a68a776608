/*
 * Callback that ListWidget calls on FIRE with the absolute index and item.
 */
package org.fendeza.mobile.ui.widgets;

public interface ListSelectionListener {
	public void listItemSelected(int aSelected, Object aData);
}
