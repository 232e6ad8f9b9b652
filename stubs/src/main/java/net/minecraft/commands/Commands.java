// Stand-in for Minecraft's Commands, the game server's command handling. It prints and keeps each command it
// is given and returns 1, or 0 when the source's permission level is under 2; it carries out only the few
// whose results the mod reads or the client shows: time query daytime, time set, effect give and effect
// clear. Commands registered on the dispatcher go to it.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

public final class Commands {
	private final MinecraftServer server;
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
	private final List<String> given = new ArrayList<>();

	public Commands(MinecraftServer server) { this.server = server; }

	public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

	/** Every command given so far, in order, without its slash. */
	public List<String> given() { return given; }

	public int performPrefixedCommand(CommandSourceStack source, String command) {
		String line = command.startsWith("/") ? command.substring(1) : command;
		System.out.println("/" + line);
		given.add(line);
		String[] w = line.split(" ");
		int result = dispatcher.knows(w[0]) ? dispatcher.execute(line, source)
			: source.permission < 2 ? 0 : carryOut(source.getPlayer(), w);
		if (!source.silent) System.out.println("  -> " + result);
		return result;
	}

	private int carryOut(ServerPlayer player, String[] w) {
		if (w[0].equals("time") && w.length == 3) {
			if (w[1].equals("query") && w[2].equals("daytime")) return server.dayTime;
			if (w[1].equals("set") && w[2].equals("midnight")) server.dayTime = 18000;
			else if (w[1].equals("set") && w[2].matches("\\d+")) server.dayTime = Integer.parseInt(w[2]);
		}
		if (w[0].equals("effect") && w.length >= 4 && w[2].equals("@s") && player != null) {
			if (w[1].equals("give") && w.length >= 6) player.addEffect(new MobEffectInstance(w[3], Integer.parseInt(w[4]) * 20, Integer.parseInt(w[5])));
			if (w[1].equals("clear")) player.removeEffect(w[3]);
		}
		return 1;
	}
}
