// Stand-in for Brigadier's LiteralArgumentBuilder: one literal word, the command it runs and the words that
// may follow it.
package com.mojang.brigadier.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;

public final class LiteralArgumentBuilder<S> {
	private final String literal;
	private Command<S> command;
	private final Map<String,LiteralArgumentBuilder<S>> children = new LinkedHashMap<>();

	private LiteralArgumentBuilder(String literal) { this.literal = literal; }

	public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

	public LiteralArgumentBuilder<S> executes(Command<S> command) {
		this.command = command;
		return this;
	}

	public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
		// A repeated word replaces the earlier child here; Brigadier instead merges their commands
		// and children.
		children.put(child.literal, child);
		return this;
	}

	public String getLiteral() { return literal; }

	public Command<S> getCommand() { return command; }

	public LiteralArgumentBuilder<S> child(String word) { return children.get(word); }
}
