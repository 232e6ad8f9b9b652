// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player, or none for the console) and
// whether its feedback is shown.
package net.minecraft.commands;

import net.minecraft.server.level.ServerPlayer;

public final class CommandSourceStack {
	private final ServerPlayer player;
	final boolean silent;

	public CommandSourceStack(ServerPlayer player, boolean silent) {
		this.player = player;
		this.silent = silent;
	}

	public ServerPlayer getPlayer() { return player; }

	public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(player, true); }
}
