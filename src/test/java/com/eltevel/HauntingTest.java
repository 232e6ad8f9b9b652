/*
 * Checks that loading the mod registers its command and tick counting, and that, from a player's
 * first tick, the scheduled events fire in order with the commands they need.
 */
package com.eltevel;

import static com.eltevel.Host.GAME;
import static com.eltevel.Host.any;
import static com.eltevel.Host.fresh;
import static com.eltevel.Host.printed;
import static com.eltevel.Host.sent;
import static com.eltevel.Host.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class HauntingTest {
	@Test
	void loadingRegistersTheModAndItsSubscribers() {
		assertTrue(GAME.server.getCommands().getDispatcher().knows("eltevel"));
		fresh();
		ticks(3);
		// Three game ticks count as three play ticks, one per tick.
		assertEquals(3, ElteVel.STATES.get(GAME.player.getUUID()).playTicks);
		assertTrue(printed(GAME::hud).contains("Timer: 00:00"));
	}

	@Test
	void eventsFollowTheirScheduleFromFirstContact() {
		fresh();
		GAME.chat("/time set 6000");
		// The first event comes at play tick 6000: 5999 ticks send nothing, the next one sends the
		// join message.
		assertEquals(List.of(), sent(() -> ticks(5999)));
		assertTrue(sent(() -> ticks(1)).get(0).startsWith("tellraw @s {\"translate\":\"multiplayer.player.joined\""));

		assertTrue(any(sent(() -> ticks(340)), "tellraw @s {\"text\":\"<NullEntity> "));
		List<String> later = sent(() -> ticks(3160));
		assertTrue(later.contains("effect give @s minecraft:luck 3 127 true"));
		assertTrue(ElteVel.STATES.get(GAME.player.getUUID()).nextOddityAt > 7800, "an oddity came and was rescheduled");
		int midnight = later.indexOf("time set midnight");
		// Night asks for the day time just before setting midnight, so it can restore 6000
		// afterwards.
		assertEquals("time query daytime", later.get(midnight - 1));
		assertTrue(later.subList(midnight, later.size()).contains("time set 6000"));

		String summon = later.stream().filter(c -> c.contains("summon minecraft:marker")).findFirst().orElseThrow();
		// The tag is the 15 characters from its ebfb_ prefix; the tp back and the kill must name
		// the same one.
		String tag = summon.substring(summon.indexOf("ebfb_"), summon.indexOf("ebfb_") + 15);
		int back = later.indexOf("tp @s @e[type=minecraft:marker,tag=" + tag + ",limit=1,sort=nearest]");
		assertTrue(back > later.indexOf(summon));
		assertTrue(later.subList(later.indexOf(summon), back).contains("execute at @s run forceload add ~ ~"), "the marker stays loaded");
		assertTrue(later.subList(back, later.size()).contains("kill @e[type=minecraft:marker,tag=" + tag + "]"));
	}
}
