// Stand-in for Minecraft's PostChain: a loaded post-process shader, which says when it is closed.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class PostChain {
	private final ResourceLocation location;

	PostChain(ResourceLocation location) { this.location = location; }

	public void close() { System.out.println("[shader] close " + location); }
}
