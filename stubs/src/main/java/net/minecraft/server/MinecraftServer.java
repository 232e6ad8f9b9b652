// Stand-in for Minecraft's integrated server: its day time and its commands. No world is run.
package net.minecraft.server;

import net.minecraft.commands.Commands;

public final class MinecraftServer {
	private final Commands commands = new Commands(this);
	/** A new world starts at day time 0. */
	public int dayTime;

	public Commands getCommands() { return commands; }
}
