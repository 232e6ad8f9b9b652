// Stand-in for Brigadier's CommandDispatcher: registered literal trees, walked word by word to run a command.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public final class CommandDispatcher<S> {
	private final Map<String,LiteralArgumentBuilder<S>> roots = new HashMap<>();

	public void register(LiteralArgumentBuilder<S> command) { roots.put(command.getLiteral(), command); }

	public boolean knows(String word) { return roots.containsKey(word); }

	/** Runs the command that the last word names; an unknown or incomplete command runs nothing and returns 0. */
	public int execute(String input, S source) {
		String[] words = input.trim().split(" +");
		LiteralArgumentBuilder<S> node = roots.get(words[0]);
		for (int i = 1; node != null && i < words.length; i++) node = node.child(words[i]);
		if (node == null || node.getCommand() == null) {
			System.out.println("Unknown or incomplete command: " + input);
			return 0;
		}
		return node.getCommand().run(new CommandContext<>(source));
	}
}
