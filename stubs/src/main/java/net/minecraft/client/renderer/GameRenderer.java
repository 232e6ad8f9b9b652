// Stand-in for Minecraft's GameRenderer: keeps the post-process chain it loads. Nothing is rendered.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class GameRenderer {
	private PostChain postEffect;

	public void loadEffect(ResourceLocation location) {
		System.out.println("[shader] load " + location);
		postEffect = new PostChain(location);
	}
}
