// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player, or none for the console), with
// what permission level, and whether its feedback is shown.
package net.minecraft.commands;

import net.minecraft.server.level.ServerPlayer;

public final class CommandSourceStack {
	private final ServerPlayer player;
	final boolean silent;
	final int permission;

	public CommandSourceStack(ServerPlayer player, boolean silent, int permission) {
		this.player = player;
		this.silent = silent;
		this.permission = permission;
	}

	public ServerPlayer getPlayer() { return player; }

	public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(player, true, permission); }

	public CommandSourceStack withPermission(int level) { return new CommandSourceStack(player, silent, level); }
}
