// Stand-in for Minecraft's ResourceLocation: a namespace and a path, shown as namespace:path.
package net.minecraft.resources;

public final class ResourceLocation {
	private final String namespace;
	private final String path;

	public ResourceLocation(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	@Override
	public String toString() { return namespace + ":" + path; }
}
