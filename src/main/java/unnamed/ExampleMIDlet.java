/*
 * A MIDlet that shows one Canvas whose painting, resizing and keys all go to a single TextLayout.
 * The canvas fills that layout once, when it is built, with a sample text: styled runs, three
 * links, tab stops, an indent, a list, a quote and paragraphs set with alignment and margins. The
 * canvas is the layout's LinkListener, so following a link shows its target in an Alert and then
 * returns to the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The example: a MIDlet whose Canvas shows a TextLayout. UP and DOWN select links, LEFT and RIGHT
 * page, FIRE follows the selected link and shows its target.
 */
public final class ExampleMIDlet extends MIDlet {
	private View view;

	protected void startApp() {
		// A later startApp, such as one after pauseApp, reuses the same view, so the content and
		// the scroll position stay.
		if (this.view == null) {
			this.view = new View();
		}
		Display.getDisplay(this).setCurrent(this.view);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	private final class View extends Canvas implements LinkListener {
		private TextLayout layout;

		View() {
			this.layout = new TextLayout();
			// The listener is set before any key can arrive, so every FIRE on a link reaches
			// linkActivated.
			this.layout.listener = this;
			this.layout.setBounds(0, 0, this.getWidth(), this.getHeight());
			this.fill();
		}

		private void fill() {
			TextLayout layout = this.layout;
			// The tests check that run flag 2 centres a paragraph, and flag 3 further down
			// right-aligns the last one.
			layout.setRunFlag((byte)2);
			layout.startBold();
			layout.appendText("TextLayout example");
			layout.endBold();
			layout.endRun();
			// Margins of 4 on each side and a first-line indent of 12.
			layout.setRunMetrics(4, 4, 12);
			layout.appendText("This paragraph has margins and a first-line indent. Text can be ");
			layout.startBold();
			layout.appendText("bold");
			layout.endBold();
			layout.appendText(", ");
			layout.startItalic();
			layout.appendText("italic");
			layout.endItalic();
			layout.appendText(", ");
			layout.startUnderline();
			layout.appendText("underlined");
			layout.endUnderline();
			layout.appendText(" or ");
			layout.startStrike();
			layout.appendText("struck out");
			layout.endStrike();
			layout.appendText(".");
			layout.endRun();
			layout.appendText("Links: ");
			// An empty target makes the link text, "this one", the target.
			layout.openGroup("", 0);
			layout.appendText("this one");
			layout.closeGroup();
			layout.appendText(" reports its text, ");
			layout.openGroup("", 0);
			// The group opened with an empty target gets its target here, after it was opened.
			layout.setLinkTarget("page:settings");
			layout.appendText("settings");
			layout.closeGroup();
			layout.appendText(" and ");
			layout.openGroup("page:help", 0);
			layout.appendText("help");
			layout.closeGroup();
			layout.appendText(" report their targets.");
			layout.addBreak();
			layout.appendText("Name:");
			// addSpacing moves to the next tab stop; addIndent below also makes the paragraph's
			// later lines start there.
			layout.addSpacing(0);
			layout.appendText("a tab stop");
			layout.addBreak();
			layout.appendText("Note:");
			layout.addIndent(0);
			layout.appendText("the later lines of this paragraph start at the indent.");
			layout.endRun();
			layout.openList();
			layout.addBlockStart();
			layout.appendText("First item");
			layout.addBreak();
			layout.addBlockStart();
			layout.appendText("Second item");
			layout.closeList();
			layout.endRun();
			layout.openQuote();
			layout.appendText("A quote is set in italic.");
			layout.closeQuote();
			layout.endRun();
			layout.appendText("Press DOWN to select a link, FIRE to follow it, and RIGHT to see the next page of this text, which goes on for a while so that it needs scrolling.");
			layout.endRun();
			layout.setRunFlag((byte)3);
			layout.appendText("Right-aligned end.");
			layout.endRun();
		}

		protected void sizeChanged(int width, int height) {
			this.layout.setBounds(0, 0, width, height);
		}

		protected void paint(Graphics graphics) {
			this.layout.paint(graphics);
		}

		protected void keyPressed(int keyCode) {
			// getGameAction maps the device key code to a game action such as UP, DOWN or FIRE,
			// and every key is followed by a repaint.
			this.layout.handleAction(this.getGameAction(keyCode));
			this.repaint();
		}

		public void linkActivated(String target) {
			Alert alert = new Alert("Link", target, null, AlertType.INFO);
			// This setCurrent form shows the canvas again once the alert is dismissed.
			Display.getDisplay(ExampleMIDlet.this).setCurrent(alert, this);
			this.repaint();
		}
	}
}
