// Stand-in for Forge's RenderGuiEvent: Post is posted once a frame, after the game's own HUD is drawn.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;

public abstract class RenderGuiEvent {
	private final GuiGraphics guiGraphics;

	protected RenderGuiEvent(GuiGraphics guiGraphics) { this.guiGraphics = guiGraphics; }

	public GuiGraphics getGuiGraphics() { return guiGraphics; }

	public static final class Post extends RenderGuiEvent {
		public Post(GuiGraphics guiGraphics) { super(guiGraphics); }
	}
}
