/*
 * Shows a framed message box on a Canvas. The constructor sizes the box from the screen and picks
 * either TextMetrics or a system font by textSize. It also builds a ListView for the message and
 * starts a low-priority marquee thread when the title is too wide. show() makes the canvas current
 * and plays a sound, and paint() draws the frame, title, soft-key markers and the ListView.
 * keyPressed() scrolls the body, or passes soft keys to the command listener or the next screen.
 * The marquee thread and paint share the text field through the static accessors at the end.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Modal message box drawn as a framed rectangle, with a title row, a scrollable ListView body and
 * up to three soft-key markers along the bottom.
 */
public final class DialogCanvas extends Canvas {
	/**
	 * Box width in pixels once the side margins are taken off; paint, the key handler and the
	 * marquee all lay out from this, the height and the margins.
	 */
	private int width;

	private int height;

	private int marginX;

	private int marginY;
	
	/**
	 * Title shown in the top row; while the marquee runs it holds only the visible slice of the
	 * rotated title.
	 */
	private String text = null;
	
	private Command leftCommand;
	
	private Command middleCommand;
	
	private Command rightCommand;
	
	private CommandListener commandListener;

	private Display display;

	private Displayable next;
	
	private Font font = null;
	
	/**
	 * Non-null only when textSize was negative; paint checks it to choose the fixed-text drawing
	 * calls, and otherwise uses font.
	 */
	private TextMetrics styledText = null;
	
	private Thread scrollThread;
	public ListView textArea;
	private int alertType;
	private int lineHeight;

	public DialogCanvas(final Display display, final Displayable next, final String title,
			final String message, final int textSize, final int heightAdjust) {
		this.display = display;
		this.next = next;
		this.text = title;
		width = getWidth();
		height = getHeight() + heightAdjust;
		marginX = 4;
		marginY = 16;
		width -= 2 * marginX;
		height -= 2 * marginY;
		// On a portrait screen the box is made close to square and pushed down: a 240x320 screen
		// gives width 232 and height 288, so marginY becomes 56 and height 222.
		if (height > width) {
			marginY = height - width;
			height = width - 10;
		}
		// A negative textSize selects TextMetrics; any other value is used as a system font size,
		// and lineHeight follows from whichever is chosen.
		if (textSize < 0) {
			styledText = new TextMetrics();
			lineHeight = styledText.height;
			// The title scrolls only when it is wider than the box less 12 pixels; otherwise it
			// stays still and paint centres it.
			if (TextMetrics.measureWidth(title) > width - 12) {
				/* scroll title */
				scrollThread = new Thread() {
					public boolean running;
                    private boolean shown;
                    private String remaining;
                    private int visibleChars;

                    {
                        running = true;
                        // The thread keeps the full title and blanks the shown title until its
                        // first tick; visibleChars is how many 'D'-wide characters fit in the box
                        // less 20 pixels.
                        remaining = DialogCanvas.getText(DialogCanvas.this);
                        visibleChars = (DialogCanvas.getBoxWidth(DialogCanvas.this) - 20) / TextMetrics.measureWidth("D");
                        DialogCanvas.setText(DialogCanvas.this, "");
                    }
					
					public void run() {
						while (running) {
							DialogCanvas.setText(DialogCanvas.this, remaining.substring(0,
									visibleChars));
							// Each tick rotates the title one character to the left, so "ABCD"
							// becomes "BCDA", and the repaint covers only the title row.
							remaining = new StringBuffer(String.valueOf(remaining
									.substring(1))).append(remaining.charAt(0)).toString();
							repaint(getMarginX(DialogCanvas.this) + 10,
									getMarginY(DialogCanvas.this) + 5,
									getBoxWidth(DialogCanvas.this) - 25,
									getLineHeight(DialogCanvas.this) + 5);
							try {
								sleep(500);
							} catch (final InterruptedException ie) {
							}
							// The marquee ends once another screen has taken the place of the dialog.
							if (display.getCurrent() == DialogCanvas.this) {
								// shown records that the dialog has been on screen at least once,
								// so a marquee started before show() is not stopped early.
								shown = true;
							} else if (shown) {
								running = false;
							}
						}
					}
				};
				// Minimum priority keeps the half-second marquee from competing with key and paint
				// handling.
				scrollThread.setPriority(Thread.MIN_PRIORITY);
				scrollThread.start();
			}
		} else {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					textSize);
			lineHeight = font.getHeight();
			if (font.stringWidth(title) > width - 12) {
				/* scroll title */
				scrollThread = new Thread() {
					public boolean running;
                    private boolean shown;
                    private String remaining;
                    private int visibleChars;

                    {
                        running = true;
                        remaining = DialogCanvas.getText(DialogCanvas.this);
                        visibleChars = (DialogCanvas.getBoxWidth(DialogCanvas.this) - 20) / DialogCanvas.getFont(DialogCanvas.this).charWidth('D');
                        DialogCanvas.setText(DialogCanvas.this, "");
                    }
					
					public void run() {
						while (running) {
							DialogCanvas.setText(DialogCanvas.this, remaining.substring(0,
									visibleChars));
							remaining = new StringBuffer(String.valueOf(remaining
									.substring(1))).append(remaining.charAt(0)).toString();
							repaint(getMarginX(DialogCanvas.this) + 10,
									getMarginY(DialogCanvas.this) + 5,
									getBoxWidth(DialogCanvas.this) - 25,
									getLineHeight(DialogCanvas.this) + 5);
							try {
								sleep(500);
							} catch (final InterruptedException ie) {
							}
							// The marquee ends once another screen has taken the place of the dialog.
							if (display.getCurrent() == DialogCanvas.this) {
								shown = true;
							} else if (shown) {
								running = false;
							}
						}
					}
				};
				scrollThread.setPriority(Thread.MIN_PRIORITY);
				scrollThread.start();
			}
		}
		// The body leaves room for the title row and the soft-key row, two line heights plus 14
		// pixels, and 10 pixels of width for the frame.
		textArea = new ListView(width - 10, height - 2 * lineHeight - 14,
				textSize, 0, null);
		textArea.setText(message);
	}

	/**
	 * Maps alertType 0 to 4 onto ALARM, INFO, CONFIRMATION, ERROR and WARNING; any other value
	 * plays nothing.
	 */
	private void playAlert() {
		if (alertType == 0) {
			AlertType.ALARM.playSound(display);
		} else if (alertType == 1) {
			AlertType.INFO.playSound(display);
		} else if (alertType == 2) {
			AlertType.CONFIRMATION.playSound(display);
		} else if (alertType == 3) {
			AlertType.ERROR.playSound(display);
		} else if (alertType == 4) {
			AlertType.WARNING.playSound(display);
		}
	}

	public final void show() {
		// The canvas becomes current before the sound plays, and this is what lets a waiting
		// marquee thread mark itself as shown.
		display.setCurrent(this);
		playAlert();
	}
	
	public final void paint(final Graphics g) {
		// Six nested outlines, each one pixel further in, build the bevelled frame before the
		// interior is filled.
		g.setColor(50, 50, 50);
		g.drawRect(marginX, marginY, width - 1, height - 1);
		g.setColor(0xBFC1D0);
		g.drawRect(marginX + 1, marginY + 1, width - 3, height - 3);
		g.setColor(0xF1F1F1);
		g.drawRect(marginX + 1, marginY + 1, width - 4, height - 4);
		g.setColor(0xDBDEE8);
		g.drawRect(marginX + 2, marginY + 2, width - 5, height - 5);
		g.setColor(0xFFFFFF);
		g.drawRect(marginX + 2, marginY + 2, width - 6, height - 6);
		g.setColor(212, 208, 200);
		g.drawRect(marginX + 3, marginY + 3, width - 7, height - 7);
		g.setColor(241, 243, 248);
		g.fillRect(marginX + 4, marginY + 4, width - 8, height - 8);
		// The title is centred as marginX + width/2 minus half its measured width, using whichever
		// text source the constructor chose.
		if (styledText != null) {
			StringUtils.drawShadowedFixedText(g, styledText, text, marginX
					+ width / 2 - TextMetrics.measureWidth(text) / 2,
					marginY + 5, 16777215, 0);
		} else {
			StringUtils.drawShadowedText(g, text, marginX
					+ width / 2 - font.stringWidth(text) / 2,
					marginY + 5, 16777215, 0);
		}
		// Soft-key markers sit one line plus 6 pixels above the box bottom: '*' at the left, '+'
		// near the centre and '#' at the right.
		if (leftCommand != null) {
			if (styledText != null) {
				StringUtils.drawShadowedFixedText(g, styledText, "*", marginX
						+ 10, marginY + height - lineHeight - 6,
						65280, 0);
			} else {
				StringUtils.drawShadowedText(g, "*", marginX
						+ 10, marginY + height - lineHeight - 6,
						65280, 0);
			}
		}
		if (middleCommand != null) {
			if (styledText != null) {
				StringUtils.drawShadowedFixedText(g, styledText, "+", marginX
						+ width / 2 - 2,
						marginY + height - lineHeight - 6,
						255, 0);
			} else {
				StringUtils.drawShadowedText(g, "+", marginX
						+ width / 2 - 2,
						marginY + height - lineHeight - 6,
						255, 0);
			}
		}
		// The right marker also appears when only a next screen exists, because the right keys
		// fall back to showing it.
		if (rightCommand != null || next != null) {
			if (styledText != null) {
				StringUtils.drawShadowedFixedText(g, styledText, "#", marginX
						+ width - 15, marginY + height - lineHeight
						- 6, 16711680, 0);
			} else {
				StringUtils.drawShadowedText(g, "#", marginX
						+ width - 15, marginY + height - lineHeight
						- 6, 16711680, 0);
			}
		}
		// The body starts below the title row, one line height plus 7 pixels from the top of the
		// box.
		textArea.paint(g, marginX + 5, marginY + lineHeight + 7);
	}

	public final void keyPressed(final int keyCode) {
		// Scroll keys act on the ListView and repaint only the body rectangle, leaving the frame
		// and title untouched.
		if (getGameAction(keyCode) == UP || keyCode == '2' || keyCode == -13) {
			textArea.scrollUp();
			repaint(marginX + 5, marginY + lineHeight + 7, width - 8, height
					- 2 * lineHeight - 12);
		} else if (getGameAction(keyCode) == DOWN || keyCode == '8'
				|| keyCode == -14) {
			textArea.scrollDown();
			repaint(marginX + 5, marginY + lineHeight + 7, width - 8, height
					- 2 * lineHeight - 12);
		} else if (keyCode == '9') {
			textArea.pageDown();
			repaint(marginX + 5, marginY + lineHeight + 7, width - 8, height
					- 2 * lineHeight - 12);
		} else if (keyCode == '3') {
			textArea.pageUp();
			repaint(marginX + 5, marginY + lineHeight + 7, width - 8, height
					- 2 * lineHeight - 12);
		} else if (keyCode == '1') {
			textArea.scrollToTop();
			repaint(marginX + 5, marginY + lineHeight + 7, width - 8, height
					- 2 * lineHeight - 12);
		} else if (keyCode == '7') {
			textArea.scrollToBottom();
			repaint(marginX + 5, marginY + lineHeight + 7, width - 8, height
					- 2 * lineHeight - 12);
		}
		// Commands are checked apart from the scroll branch and are sent to commandListener with a
		// null displayable, so the listener cannot rely on that argument.
		if ((getGameAction(keyCode) == FIRE || keyCode == '0')
				&& middleCommand != null) {
			commandListener.commandAction(middleCommand, null);
		}
		if ((keyCode == '*' || keyCode == -6 || keyCode == -1 || keyCode == -11)
				&& leftCommand != null) {
			commandListener.commandAction(leftCommand, null);
		}
		// The right soft keys run rightCommand when it is set; without it they return to next, and
		// with neither they do nothing.
		if (keyCode == -4 || keyCode == -7 || keyCode == '#'
				|| keyCode == -12) {
			if (rightCommand != null) {
				commandListener.commandAction(rightCommand, null);
			} else {
				if (next != null) {
					display.setCurrent(next);
				}
			}
		}
	}

	/**
	 * The marquee threads read and write the dialog's title and layout through these static
	 * accessors.
	 */
	public static String getText(DialogCanvas dialog) {
		return dialog.text;
	}

	public static int getBoxWidth(DialogCanvas dialog) {
		return dialog.width;
	}

	public static Font getFont(DialogCanvas dialog) {
		return dialog.font;
	}

	public static void setText(DialogCanvas dialog, String text) {
		dialog.text = text;
	}

	public static int getMarginX(DialogCanvas dialog) {
		return dialog.marginX;
	}

	public static int getMarginY(DialogCanvas dialog) {
		return dialog.marginY;
	}

	public static int getLineHeight(DialogCanvas dialog) {
		return dialog.lineHeight;
	}
}
