/*
 * Runs each /eltevel action from chat and checks the server commands it sends, how night saves and
 * restores the day time even when two players overlap, and what reset and a source without a
 * player do. Every test starts with fresh() because the game and the states are shared by the
 * whole run.
 */
package com.eltevel;

import static com.eltevel.Host.GAME;
import static com.eltevel.Host.any;
import static com.eltevel.Host.fresh;
import static com.eltevel.Host.sent;
import static com.eltevel.Host.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

class CommandHooksTest {
	private static final List<String> ODD = List.of("perdón. pensé que eras otra persona", "no te llamabas así antes",
		"él caminaba igual que vos", "vos no estabas en este intento", "dónde está el otro?", "esa no era tu voz",
		"no sos la persona que recuerdo", "te parecés demasiado");

	/**
	 * The list starts with the /eltevel line itself, without its slash, followed by the commands
	 * the action sent.
	 */
	private static List<String> eltevel(String action) { return sent(() -> GAME.chat("/eltevel " + action)); }

	@Test
	void eachActionRunsItsEvent() {
		fresh();
		GAME.chat("/time set 6000");
		assertTrue(any(eltevel("trigger"), "multiplayer.player.joined"));
		assertTrue(any(eltevel("message"), "<NullEntity> "));
		// Index 1 is the first command the action sent, after the echoed command.
		String confused = eltevel("confused").get(1);
		assertTrue(ODD.stream().anyMatch(m -> confused.contains("<NullEntity> " + m + "\"")), confused);
		assertTrue(eltevel("glitch").contains("effect give @s minecraft:luck 3 127 true"));
		assertTrue(eltevel("night").contains("time set midnight"));
		List<String> flashback = eltevel("flashback");
		assertTrue(any(flashback, "summon minecraft:marker"));
		assertTrue(any(flashback, "fill ~-5 ~-1 ~-5 ~5 ~5 ~5 minecraft:white_concrete hollow"));
		assertTrue(any(eltevel("death"), "title @s title {\"text\":\"HAS MUERTO\""));
		assertTrue(eltevel("weather").contains("weather thunder 4"));
		assertTrue(any(eltevel("leave"), "multiplayer.player.left"));

		List<String> reset = eltevel("reset");
		// 6000 is the day time saved by the night action above, restored on reset.
		assertTrue(reset.contains("time set 6000"));
		assertTrue(any(reset, "tp @s @e[type=minecraft:marker"));
		assertTrue(reset.containsAll(List.of("effect clear @s minecraft:luck", "effect clear @s minecraft:night_vision", "title @s clear")));
		assertFalse(ElteVel.STATES.containsKey(GAME.player.getUUID()));
	}

	@Test
	void aSecondNightKeepsTheSavedDayTime() {
		fresh();
		GAME.chat("/time set 6000");
		GAME.chat("/eltevel night");
		// A night already running sends nothing more, so the saved 6000 is not replaced by 18000.
		assertEquals(List.of("eltevel night"), eltevel("night"));
		assertTrue(sent(() -> ticks(220)).contains("time set 6000"));
	}

	@Test
	void anotherPlayersNightDuringTheFirstRestoresTheSameDay() {
		fresh();
		ServerPlayer other = new ServerPlayer(GAME.server, UUID.randomUUID());
		GAME.chat("/time set 6000");
		GAME.chat("/eltevel night");
		GAME.server.getCommands().performPrefixedCommand(other.createCommandSourceStack(), "/eltevel night");
		ticks(220);
		// GAME.tick ticks only GAME.player, so the other player's ticks are posted by hand; its
		// night must still end at 6000.
		for (int i = 0; i < 220; i++) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, other));
		assertEquals(6000, GAME.server.dayTime);
	}

	@Test
	void eventsTakeEffectForAPlayerWhoIsNotAnOperator() {
		fresh();
		GAME.chat("/time set 6000");
		// Commands refuses anything under level 2 with 0, so reaching 18000 shows the action's
		// commands ran at a raised level; finally puts back 4 for later tests.
		GAME.player.permissionLevel = 0;
		try {
			GAME.chat("/eltevel night");
		} finally {
			GAME.player.permissionLevel = 4;
		}
		assertEquals(18000, GAME.server.dayTime);
	}

	@Test
	void resetWithNoStateStillClears() {
		fresh();
		ticks(1);
		// The tick above made a state; resetting again leaves none, yet the clears are still sent.
		fresh();
		assertEquals(List.of("eltevel reset", "effect clear @s minecraft:luck", "effect clear @s minecraft:nausea",
			"effect clear @s minecraft:night_vision", "title @s clear"), eltevel("reset"));
	}

	@Test
	void anActionWithNoPlayerSendsNothing() {
		List<String> sent = sent(() -> assertEquals(0,
			GAME.server.getCommands().performPrefixedCommand(new CommandSourceStack(null, false, 4), "/eltevel glitch")));
		assertEquals(List.of("eltevel glitch"), sent);
	}
}
