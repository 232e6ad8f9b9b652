// Stand-in for Minecraft's client: the one instance, with the local player, the game renderer and the font.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;

public final class Minecraft {
	private static Minecraft instance;
	public final LocalPlayer player;
	public final GameRenderer gameRenderer = new GameRenderer();
	public final Font font = new Font();

	public Minecraft(LocalPlayer player) {
		this.player = player;
		instance = this;
	}

	public static Minecraft getInstance() { return instance; }
}
