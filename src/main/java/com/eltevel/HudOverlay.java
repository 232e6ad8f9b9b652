/*
 * Draws a two-line HUD in the screen corner on the client after the GUI renders: the mod name with
 * version, and a timer built from the local player's playTicks entry in ElteVel.STATES. Every game
 * object is found by reflection on type names: the client instance, local player, graphics context
 * and font. Any missing piece or error skips the frame. The timer reads the static map in the same
 * JVM, so it shows 00:00 whenever that map has no entry for the UUID.
 */
package com.eltevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only overlay that reads the server-side tick count from ElteVel.STATES through
 * reflection.
 */
@Mod.EventBusSubscriber(modid = ElteVel.MOD_ID, value = Dist.CLIENT)
public final class HudOverlay {
	private static final String VERSION = "2.0.4";

	@SubscribeEvent
	public static void onHud(RenderGuiEvent.Post event) {
		// Every early return and the catch-all mean a failure only skips this frame and never
		// interrupts rendering.
		try {
			Object mc = minecraft();
			if (mc == null) return;
			Object player = localPlayer(mc);
			if (player == null) return;
			UUID uuid = uuid(player);
			if (uuid == null) return;
			long ticks = playTicks(uuid);
			// Negative means STATES was not a Map; zero still draws as 00:00.
			if (ticks < 0) return;
			Object graphics = guiGraphics(event);
			Object font = font(mc);
			if (graphics == null || font == null) return;
			// Converts ticks to whole seconds at 20 per second, truncating.
			String time = formatTime(ticks / 20L);
			// Label at y 6 in gray and timer 11 pixels lower in white, both at x 6.
			draw(graphics, font, "Echoes Below v" + VERSION, 6, 6, 0xB8B8B8);
			draw(graphics, font, "Timer: " + time, 6, 17, 0xFFFFFF);
		} catch (Throwable ignored) {}
	}

	/**
	 * Looks the field up again every frame, returning −1 if it is not a Map and 0 if the UUID has
	 * no entry.
	 */
	private static long playTicks(UUID uuid) throws Exception {
		Field statesField = Class.forName("com.eltevel.ElteVel").getDeclaredField("STATES");
		statesField.setAccessible(true);
		Object raw = statesField.get(null);
		if (!(raw instanceof Map<?,?> map)) return -1;
		Object state = map.get(uuid);
		if (state == null) return 0;
		Field f = state.getClass().getDeclaredField("playTicks");
		f.setAccessible(true);
		return f.getLong(state);
	}

	/**
	 * e.g. 3725 s gives 1:02:05; under an hour the hour is dropped, so 125 s gives 02:05.
	 */
	private static String formatTime(long sec) {
		long h = sec / 3600;
		long m = (sec % 3600) / 60;
		long s = sec % 60;
		if (h > 0) return h + ":" + two(m) + ":" + two(s);
		return two(m) + ":" + two(s);
	}
	private static String two(long v) { return v < 10 ? "0" + v : Long.toString(v); }

	/**
	 * Returns the first non-null result of a static no-argument method that returns the Minecraft
	 * type itself.
	 */
	private static Object minecraft() throws Exception {
		Class<?> c = Class.forName("net.minecraft.client.Minecraft");
		for (Method m : allMethods(c)) {
			if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0 && m.getReturnType() == c) {
				try { m.setAccessible(true); Object v = m.invoke(null); if (v != null) return v; } catch (Throwable ignored) {}
			}
		}
		return null;
	}
	/**
	 * Returns the first readable field typed *LocalPlayer even when its value is null; onHud then
	 * returns.
	 */
	private static Object localPlayer(Object mc) throws Exception {
		for (Field f : allFields(mc.getClass())) {
			if (f.getType().getName().endsWith("LocalPlayer")) {
				try { f.setAccessible(true); return f.get(mc); } catch (Throwable ignored) {}
			}
		}
		return null;
	}
	private static UUID uuid(Object player) {
		for (Method m : allMethods(player.getClass())) {
			if (m.getParameterCount()==0 && m.getReturnType()==UUID.class) {
				try { m.setAccessible(true); Object v=m.invoke(player); if (v instanceof UUID u) return u; } catch (Throwable ignored) {}
			}
		}
		return null;
	}
	private static Object guiGraphics(Object event) {
		for (Method m : allMethods(event.getClass())) {
			if (m.getParameterCount()==0 && m.getReturnType().getName().endsWith("GuiGraphics")) {
				try { m.setAccessible(true); Object v=m.invoke(event); if (v != null) return v; } catch (Throwable ignored) {}
			}
		}
		return null;
	}
	private static Object font(Object mc) {
		// Search declared Font-typed fields up the class hierarchy.
		for (Field f : allFields(mc.getClass())) {
			String n = f.getType().getName();
			if (n.equals("net.minecraft.client.gui.Font") || n.endsWith(".Font")) {
				try { f.setAccessible(true); Object v=f.get(mc); if (v != null) return v; } catch (Throwable ignored) {}
			}
		}
		return null;
	}

	/**
	 * Tries each candidate in turn. The six-argument form receives true as its trailing boolean,
	 * and the five-argument form omits it. A candidate that throws is skipped and the search
	 * continues.
	 */
	private static void draw(Object graphics, Object font, String text, int x, int y, int rgb) {
		Class<?> fontType = font.getClass();
		for (Method m : allMethods(graphics.getClass())) {
			Class<?>[] p = m.getParameterTypes();
			try {
				if (p.length == 6 && p[0].isAssignableFrom(fontType) && p[1] == String.class
					&& p[2] == int.class && p[3] == int.class && p[4] == int.class && p[5] == boolean.class) {
					m.setAccessible(true); m.invoke(graphics, font, text, x, y, rgb, true); return;
				}
				if (p.length == 5 && p[0].isAssignableFrom(fontType) && p[1] == String.class
					&& p[2] == int.class && p[3] == int.class && p[4] == int.class) {
					m.setAccessible(true); m.invoke(graphics, font, text, x, y, rgb); return;
				}
			} catch (Throwable ignored) {}
		}
	}

	/**
	 * Declared methods of the class and every superclass, including private ones, plus public
	 * interface methods via getMethods; duplicates do no harm since callers stop at the first
	 * success.
	 */
	private static Method[] allMethods(Class<?> c) {
		ArrayList<Method> out = new ArrayList<>();
		for (Class<?> k = c; k != null; k = k.getSuperclass()) { try { Collections.addAll(out, k.getDeclaredMethods()); } catch (Throwable ignored) {} }
		try { Collections.addAll(out, c.getMethods()); } catch (Throwable ignored) {}
		return out.toArray(new Method[0]);
	}
	/**
	 * Declared fields of the class and all superclasses, so private fields of parent classes are
	 * searched too.
	 */
	private static Field[] allFields(Class<?> c) {
		ArrayList<Field> out = new ArrayList<>();
		for (Class<?> k = c; k != null; k = k.getSuperclass()) { try { Collections.addAll(out, k.getDeclaredFields()); } catch (Throwable ignored) {} }
		return out.toArray(new Field[0]);
	}
	private HudOverlay() {}
}
