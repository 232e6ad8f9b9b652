package com.eltevel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import standin.Game;

/** The game booted once for the test run, from target/classes, since the bus and ElteVel.STATES are static. */
final class Host {
	static final Game GAME = boot();

	private static Game boot() {
		try {
			return new Game(Path.of("target/classes"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void ticks(int n) { for (int i = 0; i < n; i++) GAME.tick(); }

	/** Drops the player's state, so its play ticks start again from 0. */
	static void fresh() { GAME.chat("/eltevel reset"); }

	/** The commands that the server was given while the action ran. */
	static List<String> sent(Runnable action) {
		List<String> given = GAME.server.getCommands().given();
		int from = given.size();
		action.run();
		return List.copyOf(given.subList(from, given.size()));
	}

	static String printed(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	static boolean any(List<String> commands, String part) { return commands.stream().anyMatch(c -> c.contains(part)); }

	private Host() {}
}
