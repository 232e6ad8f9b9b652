/*
 * Checks what the client shows by capturing what the hosted game prints: the HUD text lines with
 * their position and colour, and the post-process shaders loaded and closed during a glitch.
 */
package com.eltevel;

import static com.eltevel.Host.GAME;
import static com.eltevel.Host.fresh;
import static com.eltevel.Host.printed;
import static com.eltevel.Host.ticks;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClientTest {
	@Test
	void hudShowsThePlayTimer() {
		fresh();
		// 1500 ticks at 20 a second are 75 seconds, shown as 01:15.
		ticks(1500);
		String hud = printed(GAME::hud);
		assertTrue(hud.contains("6,6 #B8B8B8 Echoes Below v2.0.4"), hud);
		assertTrue(hud.contains("6,17 #FFFFFF Timer: 01:15"), hud);
		// 3725 seconds are 1 h 2 min 5 s, so past an hour the timer adds an hours field.
		ElteVel.STATES.get(GAME.player.getUUID()).playTicks = 3725 * 20;
		assertTrue(printed(GAME::hud).contains("Timer: 1:02:05"));
	}

	@Test
	void shadersCycleWhileTheGlitchLasts() {
		fresh();
		GAME.chat("/eltevel glitch");
		String cycling = printed(() -> ticks(16));
		assertTrue(cycling.contains("load minecraft:shaders/post/invert.json"), cycling);
		assertTrue(cycling.contains("load minecraft:shaders/post/deconverge.json"), cycling);
		String end = printed(() -> ticks(44)).strip();
		assertTrue(end.endsWith("[shader] close minecraft:shaders/post/invert.json")
			|| end.endsWith("[shader] close minecraft:shaders/post/deconverge.json"), end);
		assertFalse(printed(() -> ticks(20)).contains("[shader]"));
	}
}
