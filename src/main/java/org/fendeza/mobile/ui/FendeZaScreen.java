package org.fendeza.mobile.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.fendeza.mobile.GTK;
import org.fendeza.mobile.FendeZaMIDlet;
import org.fendeza.mobile.ui.widgets.TextAreaWidget;
import org.fendeza.mobile.ui.widgets.Widget;

/**
 * This is the base class for a screen. It draws a logo header with a title
 * and can add commands for displaying a help text.
 */
public class FendeZaScreen extends Canvas {
	protected FendeZaMIDlet mainMIDlet;
	protected String title;
	
	private Vector commands = new Vector();

	private Widget providedWidget = null;
	private TextAreaWidget helpWidget = null;
	private boolean isShowingHelp = false;
	private Command showHelpCommand = null;
	private Command quitHelpCommand = null;
	private Widget currentWidget = null;
	/*
	 * logoOffset is the offset where the needed space of the logo screen ends.
	 * This is the logo height plus the title font height plus two pixels.
	 */
	private final int logoOffset;

	private boolean isShowingLogo = false;


	public FendeZaScreen(FendeZaMIDlet m, String t) {
		mainMIDlet = m;
		title = t;
		// Computed before setLogoString, whose adjustWidget uses it. For example, a 40 px logo and
		// a 16 px title font give 58.
		logoOffset = mainMIDlet.getLogoHeight() + GTK.SYSTEMBOLDMEDIUMHEIGHT
				+ 2;
		setLogoString(t);
	}

	/**
	 * Add a command to the current screen. The command is remembered so it
	 * can be hidden while the help is shown.
	 */
	public void addCommand(Command c) {
		// Recorded so toggleHelp can hide and restore it. toggleHelp calls super directly so this
		// list stays intact.
		super.addCommand(c);
		commands.addElement(c);
	}

	public Display getDisplay() {
		return Display.getDisplay(mainMIDlet);
	}

	/**
	 * Return the widget displayed on this screen.
	 */
	public Widget getWidget() {
		return providedWidget;
	}

	/**
	 * This method is to be called in commandAction to handle commands to toggle
	 * between help and normal view.
	 */
	public boolean handleHelpCommand(Command c) {
		// Any other command returns false, so the caller handles it itself.
		if( c != showHelpCommand && c != quitHelpCommand )
			return false;
		toggleHelp();
		return true;
	}

	public void removeCommand(Command c) {
		super.removeCommand(c);
		commands.removeElement(c);
	}

	public void setCurrent() {
			Display.getDisplay(mainMIDlet).setCurrent(this);
	}

	public void setHelp(String h) {
		// construct textareawidget for help.
		if (helpWidget == null)
			helpWidget = new TextAreaWidget(this);
		// Help always shows below the header, so it gets the same size as a widget with the logo
		// shown.
		helpWidget.setDimensions(getWidth() - 1, getHeight() - logoOffset - 1);
		helpWidget.setString(h, false);
		// Like the back command, the help command is created once, so a new text keeps one command.
		if (showHelpCommand == null) {
			showHelpCommand = new Command("Hilfe", Command.HELP, 1);
			addCommand(showHelpCommand);
		}
	}

	public void setLogoString(String t) {
		// A null title hides the header, and the widget gets the full height.
		isShowingLogo = t != null;
		title = t;
		adjustWidget(providedWidget);
	}

	/**
	 * Set the widget to be displayed on this screen.
	 */
	public void setWidget(Widget w) {
		// The old widget is told it is hidden before it is replaced.
		if ( providedWidget != null )
		  providedWidget.hideNotify();
		providedWidget = w;
		adjustWidget(providedWidget);
		currentWidget = providedWidget;
	}

	
	protected void hideNotify() {
		hideNotifyCurrentWidget();
	}

	protected void hideNotifyCurrentWidget() {
		if (currentWidget != null)
			currentWidget.hideNotify();
	}

	/**
	 * Keys are passed on as game actions, so widgets get UP, DOWN, FIRE and so on rather than raw
	 * key codes.
	 */
	protected void keyPressed(int k) {
		if (currentWidget != null)
			currentWidget.gameActionKeyPressed(getGameAction(k));
	}

	/**
	 * this routine paints the whole screen - depending on the state. if
	 * isShowingHelp is true, the internal HelpWiget is drawn, if it is false,
	 * the provided Widget is drawn.
	 */
	protected void paint(Graphics g) {
		GTK.setSystemBoldMediumFont(g);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The header is also drawn while help is shown, even if the title is hidden, because help
		// shows its own title.
		if (isShowingLogo || isShowingHelp) {
			// parts of logo screen
			if (FendeZaMIDlet.getLogo() != null)
				g.drawImage(FendeZaMIDlet.getLogo(), 0, 0,
					Graphics.LEFT | Graphics.TOP);
			g.setColor(0);
			GTK.setSystemPlainSmallFont(g);
			g.drawString("FendeZa", getWidth() - 2, 2,
				Graphics.RIGHT | Graphics.TOP);
			GTK.setSystemBoldMediumFont(g);
			g.drawString((isShowingHelp ? "Hilfe" : title), 5,
				mainMIDlet.getLogoHeight() - 2, Graphics.LEFT
						| Graphics.TOP);
		}
		// parts of widget
		if (currentWidget != null) {
			// Shifts the origin and clip so the widget draws from 0,0 just below the header.
			g.translate(0, isShowingHelp || isShowingLogo ? logoOffset : 0);
			g.setClip(0, 0, getWidth() - 1, getHeight()
					- (isShowingHelp || isShowingLogo ? logoOffset : 0) - 1);
			currentWidget.paint(g);
		}
	}

	protected void pointerPressed(int x, int y) {
		// Converts to widget coordinates, matching the translate in paint. A tap on the header
		// gives a negative y.
		if ( isShowingHelp || isShowingLogo )
			y -= logoOffset;
		if (currentWidget != null)
			currentWidget.pointerPressed(x, y);
	}

	protected void showNotify() {
		showNotifyCurrentWidget();
	}

	protected void showNotifyCurrentWidget() {
		if (currentWidget != null)
			currentWidget.showNotify();
	}

	/**
	 * adjust size of provided widget according to mode (show logo or not)
	 * 
	 * @param w
	 *            widget to be resized (if not null).
	 */
	private void adjustWidget(Widget w) {
		if (w == null) return;
		if (isShowingLogo)
			w.setDimensions(getWidth() - 1, getHeight() - logoOffset - 1);
		else
			w.setDimensions(getWidth() - 1, getHeight() - 1);
	}

	/**
	 * Toggle between help and normal view. Showing the help removes all
	 * commands in the commands vector and adds a back command; leaving the
	 * help removes the back command and adds the stored commands again.
	 */
	private void toggleHelp(){
		// The outgoing widget gets hideNotify before the swap and the incoming one gets showNotify
		// after, so the calls stay paired.
		if (!isShowingHelp) {
			isShowingHelp = true;
			// make help command replace commands vector commands
			hideNotifyCurrentWidget();
			currentWidget = helpWidget;
			// super.removeCommand leaves the commands vector unchanged, so the same commands can
			// be restored later.
			int size = commands.size();
			for (int i = 0; i < size; ++i)
				super.removeCommand((Command)commands.elementAt(i));
			// construct command
			if (quitHelpCommand == null)
				quitHelpCommand = new Command("Zurück",
						Command.BACK , 0);
			// The back command is created once and reused, because handleHelpCommand recognises it
			// by identity.
			super.addCommand(quitHelpCommand);
		} else {
			isShowingHelp = false;
			super.removeCommand(quitHelpCommand);
			int size = commands.size();
			for (int i = 0; i < size; ++i)
				super.addCommand((Command)commands.elementAt(i));
			currentWidget = providedWidget;
		}
		showNotifyCurrentWidget();
		repaint();
	}
}
