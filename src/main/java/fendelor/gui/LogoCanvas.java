/*
 * Shows a splash screen: a white background, a centered logo and a caption below it. On the first
 * paint it records GuiMaster.screenOffset and posts itself, so run calls onLayoutReady, an empty
 * hook for subclasses. reset rearms that first-paint step and forces pending repaints. Key presses
 * are ignored.
 */
package fendelor.gui;

import javax.microedition.lcdui.Canvas;

import unnamed.DisplaySettings;
import unnamed.GuiMaster;
import unnamed.Graphics;
import unnamed.Image;
import unnamed.ImageLoader;

public class LogoCanvas extends Canvas implements Runnable {
	private boolean firstPaint = true;
	private String logoPath;
	private String caption;

	public LogoCanvas(String caption, String logoPath) {
		setFullScreenMode(GuiMaster.fullDisplay);
		this.logoPath = logoPath;
		this.caption = caption;
	}
	
	@Override
	protected void paint(Graphics g) {
		int yPos = 32;
		
		int w = getWidth();
		int h = getHeight();
		
		int cx = w / 2;
		int cy = h / 2;
		
		DisplaySettings.apply(w, h);
		Image logo = ImageLoader.get(logoPath);
		
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		
		if(logo != null) {
			g.drawImage(logo, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
			// The caption sits 38 px below the logo's bottom edge; for h 320 and a logo 100 px
			// tall, that is 160 + 50 + 38 = 248. Without a logo it stays at 32.
			yPos = cy + (logo.getHeight() / 2) + 38;
		}
		
		if(caption != null) {
			g.setColor(0);
			// The current height and width are appended to the caption text.
			g.drawString(caption + " hc" + h + " wc" + w, cx, yPos, Graphics.HCENTER | Graphics.TOP);
		}
		
		if(firstPaint) {
			firstPaint = false;
			// Records the difference between the display height and this canvas's height, once per
			// first paint.
			GuiMaster.screenOffset = display.getHeight() - h;
			post(this);
		}
	}

	@Override
	public void run() {
		onLayoutReady();
	}
	
	public void onLayoutReady() {
	}
	
	public void reset() {
		firstPaint = true;
		serviceRepaints();
	}
	
	@Override
	protected void keyPressed(int keyCode) {
	}
}
