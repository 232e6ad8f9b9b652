// Stand-in for Minecraft's GuiGraphics: each string drawn is printed with its place and colour.
package net.minecraft.client.gui;

public final class GuiGraphics {
	public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
		System.out.printf("[hud] %d,%d #%06X %s%n", x, y, color, text);
	}
}
