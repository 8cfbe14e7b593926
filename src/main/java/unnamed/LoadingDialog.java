/*
 * Draws a modal busy box with a square that slides back and forth by 6 pixels on every `draw`,
 * under optional loading text. A cancellable dialog adds an "Abbrechen" button in its lower half,
 * and key 8 cancels it through `GuiMaster.setBusy`.
 */
package unnamed;

public class LoadingDialog extends Dialog {

	/** Width of the cancel button. */
	static final int cancelWidth = GuiMaster.mediumPlainFont.stringWidth("Abbrechen") + 6;

	String loadingText;
	boolean movingForward;
	boolean cancelled;
	int sweepPosition;
	private boolean showBackground;
	boolean withCancel;
	int textY;

	/**
	 * Places the box's left edge at `cx - size/2` and its top at `cy - size/8`. The background is
	 * drawn only when the canvas is not focused.
	 */
	private LoadingDialog(int cx, int cy, int size, int heightOverride) {
		super(cx - size/2, cy - size/8,
			  size, heightOverride, 100, 1000000, 1, true);
		showBackground = !GuiMaster.getInstance().canvas.isFocused();
		modal = true;
		dismissible = false;
	}

	/**
	 * The width is `size` if `size-24` exceeds `cancelWidth`, otherwise `cancelWidth+24`; the
	 * height is `size/2` when cancellable and `size/4` otherwise. For example, size 160 gives a
	 * height of 80 when cancellable.
	 */
	public LoadingDialog (int cx, int cy, int size, boolean cancelable) {
		this(cx, cy,
			 size-24 > cancelWidth ? size : cancelWidth + 24,
			 cancelable ? size / 2 : size / 4);
		this.withCancel = cancelable;
		int lineHeight = GuiMaster.mediumPlainFont.getHeight();
		// Centres one text line in the upper half, or in the whole box: a height of 80 with a line
		// height of 16 gives (40-16)/2 = 12.
		textY = this.withCancel ? (height / 2 - lineHeight) / 2
								: (height - lineHeight) / 2;
	}

	public void setLoadingText(String text) {
		loadingText  = text;
	}

	@Override
	public void draw(Graphics g) {
		if (showBackground) {
			super.draw(g);
		}
		if (GuiMaster.backlightAvailable) {
			InteractionLock.setArgbColor(g, 0xa0d0d0d0);
		} else {
			g.setColor(13684944);
		}
		g.fillRoundRect(x, y, width, height, 7, 7);
		if (GuiMaster.backlightAvailable) {
			InteractionLock.setArgbColor(g, 0xa0ffffff);
		} else {
			g.setColor(16777215);
		}
		g.fillRoundRect(x + 2, y + 2, width-4, height-4, 7, 7);

		// Height of the sliding band; the square has side `k-4`, and the button starts at `y+k`.
		int k = withCancel ? height / 2 : height;

		// Reverses the direction at 0 and at `width-k`. The step of 6 is applied after the check,
		// so the position can pass either bound by up to 6.
		if (sweepPosition >= width - k) {
			movingForward = false;
		} else if (sweepPosition <= 0) {
			movingForward = true;
		}

		g.setFont(GuiMaster.mediumPlainFont);
		sweepPosition = movingForward ? (sweepPosition + 6) : (sweepPosition - 6);
		if (withCancel) {
			// "Abbrechen" (cancel) button
			g.setColor(0x00d0d0d0);
			// Leaves the button `cancelWidth` wide, centred, whenever the box is wider than
			// `cancelWidth+1`.
			int colourWidth = width - cancelWidth > 1 ? width - cancelWidth : 0;
			g.fillRoundRect(x + colourWidth / 2, y + k, width - colourWidth, k - 4, 7, 7);
			InteractionLock.applyStroke(g, 2);
			g.setColor(0x00e0e0e0);
			g.drawRoundRect(x + colourWidth / 2, y + k, width - colourWidth, k - 4, 7, 7);
			InteractionLock.applyStroke(g, 1);
			g.setColor(0x000686ff);
			g.drawString("Abbrechen", x + width/2, y + k + textY - 1, Graphics.HCENTER | Graphics.TOP);
			// sliding progress bar
			g.fillRect(x + sweepPosition + 2, y + 2, k - 4, k - 4);
			// Stores the default text, so the final block draws it again in grey.
			if (loadingText == null) {
				loadingText = "Laden...";
			}
			g.drawString(loadingText, x + width/2, y + textY, Graphics.HCENTER | Graphics.TOP);
		} else {
			// sliding progress bar
			g.setColor(0x000686ff);
			g.fillRect(x + sweepPosition + 2, y + 2, height - 4, height - 4);
		}
		if (loadingText != null) {
			g.setColor(0x00808080);
			g.drawString(loadingText, x + width/2, y + textY, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public boolean isCancelled(){
		return cancelled;
	}

	@Override
	public boolean handleKey(int k) {
		boolean rc = true;
		// Only a dialog with the cancel button cancels. cancelled must be set before setBusy(false),
		// which copies it into busyCancelled. If busy calls are nested, that call only decrements the
		// depth and the dialog stays.
		if (8 == k && withCancel) {
			cancelled = true;
			LoadState.cancelled = true;
			GuiMaster.showScreen(ScreenKind.standard, false);
			GuiMaster.setBusy(false);
		} else {
			// Any other key, or any key when there is no cancel button, is reported as not
			// handled.
			rc = false;
		}
		return rc;
	}
}
