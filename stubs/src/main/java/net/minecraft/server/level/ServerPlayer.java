// Stand-in for Minecraft's ServerPlayer: a player on the server, who runs commands through its own source.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public final class ServerPlayer extends Player {
	private final MinecraftServer server;
	/** 4 for the host of a world with cheats on; 0 for a player who is not an operator, or with cheats off. */
	public int permissionLevel = 4;

	public ServerPlayer(MinecraftServer server, UUID uuid) {
		super(uuid);
		this.server = server;
	}

	public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, false, permissionLevel); }

	public MinecraftServer getServer() { return server; }
}
