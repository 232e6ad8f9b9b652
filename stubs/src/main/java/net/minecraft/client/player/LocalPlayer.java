// Stand-in for Minecraft's LocalPlayer: the client's view of the integrated server's player. Sharing its UUID
// and effects stands in for the server's sync.
package net.minecraft.client.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class LocalPlayer extends Player {
	public LocalPlayer(ServerPlayer synced) { super(synced); }
}
