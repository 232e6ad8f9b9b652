/*
 * Runs a per-player scripted scare sequence on the server. Each end-of-tick for a server player
 * advances a per-UUID tick counter in STATES. Once five minutes of play have passed, it fires chat
 * lines, effect glitches, forced nights, trips to a white room and other oddities, each on its own
 * randomized schedule. Every effect is a vanilla command sent through run, which reaches the
 * player's command source, server and dispatcher by reflection. Effects that must be undone record
 * a restore tick in HauntState, and the tick handler or reset reverts them. All state is kept only
 * in the static map.
 */
package com.eltevel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod(ElteVel.MOD_ID)
public final class ElteVel {
	public static final String MOD_ID = "echoes_below";

	/**
	 * Keyed by player UUID. An entry is created on the player's first handled tick and removed
	 * only by reset. triggerNight reads every entry, so players' nights are coupled through this
	 * map.
	 */
	static final Map<UUID,HauntState> STATES = new HashMap<>();
	static final Random RNG = new Random();
	/**
	 * Five minutes at 20 ticks per second: 20 × 60 × 5 = 6000 ticks of play before first contact.
	 */
	static final long FIRST_CONTACT_TICKS = 20L * 60L * 5L;

	public ElteVel() {
		// Registering the instance is what makes the @SubscribeEvent method below receive player
		// tick events.
		MinecraftForge.EVENT_BUS.register(this);
		System.out.println("[Echoes Below] 2.0 loaded. There is nobody here.");
	}

	@SubscribeEvent
	public void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Player tick events fire in both START and END phases; keeping only END runs the logic
		// once per tick.
		if (event.phase != TickEvent.Phase.END) return;
		Player player = event.player;
		// Only objects whose class name ends in ServerPlayer pass, so the client-side copy of a
		// player never issues commands or advances the counter.
		if (player == null || !player.getClass().getName().endsWith("ServerPlayer")) return;

		UUID uuid = extractUuid(player);
		if (uuid == null) return;

		// playTicks counts this player's handled ticks since the entry was created, not world
		// time; every schedule below is an absolute value of this counter.
		HauntState s = STATES.computeIfAbsent(uuid, u -> new HauntState());
		s.playTicks++;

		// Restores are checked before the started gate, so a pending night or room return is
		// undone on time. An effect triggered below is not undone in the same tick, because its
		// restore tick lies in the future.
		if (s.nightRestoreAt > 0 && s.playTicks >= s.nightRestoreAt) restoreDay(player, s);
		if (s.flashReturnAt > 0 && s.playTicks >= s.flashReturnAt) returnFromFlashback(player, s);

		// Until startHaunting runs, every next*At field is Long.MAX_VALUE, so returning here
		// leaves the schedules idle.
		if (!s.started) {
			if (s.playTicks >= FIRST_CONTACT_TICKS) startHaunting(player, s);
			return;
		}

		// Each schedule is rearmed from the current tick after it fires, so a late check causes no
		// catch-up burst; e.g. a message at tick 7000 sets the next one between 7420 and 8100.
		if (s.playTicks >= s.nextMessageAt) {
			sendCreepyMessage(player, s, false);
			s.nextMessageAt = s.playTicks + randomBetween(420,1100);
		}
		if (s.playTicks >= s.nextGlitchAt) {
			triggerGlitch(player, s);
			s.nextGlitchAt = s.playTicks + randomBetween(900,2200);
		}
		if (s.playTicks >= s.nextNightAt) {
			triggerNight(player, s);
			s.nextNightAt = s.playTicks + randomBetween(2200,4200);
		}
		if (s.playTicks >= s.nextFlashAt) {
			triggerFlashback(player, s);
			s.nextFlashAt = s.playTicks + randomBetween(3000,6000);
		}
		if (s.playTicks >= s.nextOddityAt) {
			triggerOddity(player, s);
			s.nextOddityAt = s.playTicks + randomBetween(1500,3200);
		}
	}

	/**
	 * Marks the player as started and arms all five schedules relative to now. The first message
	 * comes 180–340 ticks after contact, before the earliest other window, which opens at 500 for
	 * glitches.
	 */
	static void startHaunting(Object player, HauntState s) {
		s.started = true;
		s.fakeLeft = false;
		// Uses the vanilla join translation key so the line renders like a real join notice in
		// yellow.
		tellraw(player, "{\"translate\":\"multiplayer.player.joined\",\"with\":[{\"text\":\"NullEntity\"}],\"color\":\"yellow\"}");
		run(player, "playsound minecraft:block.sculk_sensor.clicking master @s ~ ~ ~ 0.32 0.45");
		s.nextMessageAt = s.playTicks + randomBetween(180,340);
		s.nextGlitchAt = s.playTicks + randomBetween(500,900);
		s.nextNightAt = s.playTicks + randomBetween(1400,2400);
		s.nextFlashAt = s.playTicks + randomBetween(2200,3400);
		s.nextOddityAt = s.playTicks + randomBetween(1000,1800);
	}

	/**
	 * Chooses a pool by messageCount. Calls 1–4 draw from early, calls 5–9 draw from odd half the
	 * time and from haunting otherwise, and later calls use haunting. confused forces odd. The
	 * count rises on every call, confused ones included, so oddities also advance the progression.
	 */
	static void sendCreepyMessage(Object player, HauntState s, boolean confused) {
		s.messageCount++;
		String[] early = {
			"hola", "...", "seguís ahí?", "esperá", "vos no sos él", "no. tu nombre era otro", "pensé que habías vuelto", "cómo saliste de ahí?"
		};
		String[] odd = {
			"perdón. pensé que eras otra persona", "no te llamabas así antes", "él caminaba igual que vos", "vos no estabas en este intento", "dónde está el otro?", "esa no era tu voz", "no sos la persona que recuerdo", "te parecés demasiado"
		};
		String[] haunting = {
			"no mires atrás cuando la imagen vuelva",
			"si se hace de noche, no te muevas",
			"no fui yo el que apagó el cielo",
			"hay algo escribiendo cuando yo no escribo",
			"no respondas si vuelvo a decir hola",
			"la habitación blanca sigue abierta",
			"cada vez que vuelve la imagen falta algo",
			"el mundo te recuerda distinto",
			"vos no construiste todo lo que recordás",
			"la última vez no despertaste",
			"si ves los carteles otra vez no leas el último",
			"no estoy solo acá",
			"no tendrías que acordarte del cuarto",
			"cuando titile, cerrá los ojos",
			"hay otro usando mi nombre",
			"no eras vos el que entró hace cinco minutos",
			"te vi aparecer antes de que el mundo terminara de cargar",
			"esta vez los carteles cambiaron",
			"algo volvió con vos",
			"faltan tres segundos"
		};
		String msg;
		if (confused) msg = odd[RNG.nextInt(odd.length)];
		else if (s.messageCount <= 4) msg = early[RNG.nextInt(early.length)];
		else if (s.messageCount <= 9 && RNG.nextBoolean()) msg = odd[RNG.nextInt(odd.length)];
		else msg = haunting[RNG.nextInt(haunting.length)];
		// The chosen line is escaped before being spliced into the JSON text component that
		// tellraw receives.
		tellraw(player, "{\"text\":\"<NullEntity> " + jsonEscape(msg) + "\",\"color\":\"dark_gray\"}");
		// After the fifth message, a 1-in-8 chance pulls the next glitch forward to 35–69 ticks
		// from now; Math.min keeps a glitch that is already closer.
		if (s.messageCount > 5 && RNG.nextInt(8)==0) s.nextGlitchAt = Math.min(s.nextGlitchAt, s.playTicks + 35 + RNG.nextInt(35));
		// After the eighth message, a 1-in-16 chance sends a fake leave notice. fakeLeft allows
		// this once, because only startHaunting clears it.
		if (s.messageCount > 8 && !s.fakeLeft && RNG.nextInt(16)==0) fakeLeave(player, s);
	}

	/**
	 * Gives three seconds of hidden luck at amplifier 127 plus nausea and plays two quiet
	 * distorted sounds; one time in four it also shows a lost-signal line.
	 */
	static void triggerGlitch(Object player, HauntState s) {
		run(player, "effect give @s minecraft:luck 3 127 true");
		run(player, "effect give @s minecraft:nausea 3 0 true");
		run(player, "playsound minecraft:block.sculk_shrieker.shriek master @s ~ ~ ~ 0.18 0.35");
		run(player, "playsound minecraft:block.note_block.bit master @s ~ ~ ~ 0.34 0.18");
		if (RNG.nextInt(4)==0) tellraw(player, "{\"text\":\"[señal perdida]\",\"color\":\"dark_gray\",\"italic\":true}");
	}

	static void triggerNight(Object player, HauntState s) {
		// An already pending night is left alone, so savedDayTime is never overwritten with the
		// midnight value.
		if (s.nightRestoreAt > 0) return;
		// run returns the command result, here the daytime; floorMod keeps it in 0–23999. A failed
		// query returns 0, so 0 is saved. While another player's night is pending the world is at its
		// midnight, so that player's saved day time is taken instead.
		s.savedDayTime = Math.floorMod(run(player, "time query daytime"), 24000);
		for (HauntState o : STATES.values()) if (o.nightRestoreAt > 0) s.savedDayTime = o.savedDayTime;
		run(player, "time set midnight");
		run(player, "playsound minecraft:ambient.cave master @s ~ ~ ~ 0.55 0.5");
		// The night lasts 120 + 0..99 ticks, so 120–219 ticks of this player's play.
		s.nightRestoreAt = s.playTicks + 2 * 60 + RNG.nextInt(100);
		if (RNG.nextBoolean()) tellraw(player, "{\"text\":\"<NullEntity> no era de noche\",\"color\":\"dark_gray\"}");
	}

	/**
	 * time set changes the shared world time, so restoring it ends the night for every player; −1
	 * marks that no restore is pending.
	 */
	static void restoreDay(Object player, HauntState s) {
		run(player, "time set " + s.savedDayTime);
		s.nightRestoreAt = -1;
		run(player, "playsound minecraft:block.amethyst_block.chime master @s ~ ~ ~ 0.25 0.35");
	}
	/**
	 * Sends the player to a lit white room 5000 blocks along +x at height 220 for five seconds.
	 * The marker tag uses the first ten hex digits of the UUID, so each player's marker is found
	 * by its own tag, and any old one is killed before a new one is summoned.
	 */
	static void triggerFlashback(Object player, HauntState s) {
		if (s.flashReturnAt > 0) return;
		UUID uuid = extractUuid(player);
		if (uuid == null) return;
		// flashCount feeds the attempt number on the first sign: the first trip shows INTENTO 17.
		s.flashCount++;
		s.flashTag = "ebfb_" + uuid.toString().replace("-", "").substring(0,10);
		String tag = s.flashTag;
		// A tagged marker keeps the return position; the room is built 5000 blocks away. The marker's
		// chunk is force-loaded, so the marker is still found once the player is far from it.
		run(player, "kill @e[type=minecraft:marker,tag=" + tag + "]");
		run(player, "execute at @s run summon minecraft:marker ~ ~ ~ {Tags:[\"" + tag + "\"]}");
		run(player, "execute at @s run forceload add ~ ~");
		String at = "execute at @s positioned ~5000 220 ~ run ";
		// An 11×7×11 hollow white concrete shell. The next fill clears the inner 9×5×9 again, and
		// the centre 5×5 of the top layer becomes sea lanterns as the ceiling light.
		run(player, at + "fill ~-5 ~-1 ~-5 ~5 ~5 ~5 minecraft:white_concrete hollow");
		run(player, at + "fill ~-4 ~0 ~-4 ~4 ~4 ~4 minecraft:air");
		run(player, at + "fill ~-2 ~5 ~-2 ~2 ~5 ~2 minecraft:sea_lantern");
		// Three signs stand on the floor level against the −z, −x and +x walls.
		run(player, at + "setblock ~0 ~0 ~-4 minecraft:oak_sign{front_text:{messages:['{\"text\":\"SUJETO DESPIERTO\",\"color\":\"black\"}','{\"text\":\"NO RECUERDA\",\"color\":\"dark_gray\"}','{\"text\":\"INTENTO " + (16+s.flashCount) + "\",\"color\":\"dark_red\"}','{\"text\":\"NO ES EL MISMO\",\"color\":\"black\"}']}} replace");
		run(player, at + "setblock ~-4 ~0 ~0 minecraft:oak_sign[rotation=4]{front_text:{messages:['{\"text\":\"NO DIGAS TU NOMBRE\",\"color\":\"black\"}','{\"text\":\"ÉL CREE QUE SOS OTRO\",\"color\":\"dark_gray\"}','{\"text\":\"NO MIRES LA LUZ\",\"color\":\"dark_red\"}','{\"text\":\"VOLVÉ\",\"color\":\"black\"}']}} replace");
		run(player, at + "setblock ~4 ~0 ~0 minecraft:oak_sign[rotation=12]{front_text:{messages:['{\"text\":\"3 SEGUNDOS\",\"color\":\"dark_red\"}','{\"text\":\"DESPUÉS OLVIDÁS\",\"color\":\"black\"}','{\"text\":\"COMO SIEMPRE\",\"color\":\"dark_gray\"}','{\"text\":\"\",\"color\":\"black\"}']}} replace");
		// Places the player at y 221, inside the cleared interior above the concrete floor at 219.
		run(player, "execute at @s positioned ~5000 220 ~ run tp @s ~ ~1 ~");
		run(player, "effect give @s minecraft:night_vision 7 0 true");
		run(player, "playsound minecraft:block.beacon.ambient master @s ~ ~ ~ 0.32 0.35");
		// Return is due 100 ticks later, while night vision lasts 7 seconds so it covers the stay;
		// the return clears it.
		s.flashReturnAt = s.playTicks + 5*20;
	}

	static void returnFromFlashback(Object player, HauntState s) {
		String tag = s.flashTag;
		// Without a tag there is no marker to go back to, so only the pending timer is cleared.
		if (tag == null || tag.isBlank()) {
			s.flashReturnAt = -1;
			return;
		}
		// Teleport back to the marker, clear the room and remove the marker.
		run(player, "tp @s @e[type=minecraft:marker,tag=" + tag + ",limit=1,sort=nearest]");
		// The fill, the teleport and the chunk's release all locate the room through the marker, so the
		// marker is killed last. The cleared box, −6..6 by −2..6, covers the whole −5..5 by −1..5 shell.
		run(player, "execute at @e[type=minecraft:marker,tag=" + tag + ",limit=1] positioned ~5000 220 ~ run fill ~-6 ~-2 ~-6 ~6 ~6 ~6 minecraft:air");
		run(player, "execute at @e[type=minecraft:marker,tag=" + tag + ",limit=1] run forceload remove ~ ~");
		run(player, "kill @e[type=minecraft:marker,tag=" + tag + "]");
		run(player, "effect clear @s minecraft:night_vision");
		run(player, "playsound minecraft:block.sculk_sensor.clicking master @s ~ ~ ~ 0.55 0.25");
		s.flashReturnAt = -1;
		s.flashTag = null;
		if (RNG.nextBoolean()) tellraw(player, "{\"text\":\"<NullEntity> vos también viste los carteles?\",\"color\":\"dark_gray\"}");
	}

	/**
	 * The title timings (0 ticks fade-in, 20 stay, 5 fade-out) are sent before the title so they
	 * apply to it.
	 */
	static void fakeDeath(Object player, HauntState s) {
		run(player, "title @s times 0 20 5");
		run(player, "title @s title {\"text\":\"HAS MUERTO\",\"color\":\"dark_red\",\"bold\":true}");
		run(player, "title @s subtitle {\"text\":\"NullEntity intentó recordar tu nombre\",\"color\":\"gray\"}");
		run(player, "playsound minecraft:entity.player.death master @s ~ ~ ~ 0.55 0.65");
	}
	static void weatherOddity(Object player, HauntState s) { run(player, "weather thunder 4"); run(player, "playsound minecraft:entity.lightning_bolt.thunder master @s ~ ~ ~ 0.35 0.55"); if (RNG.nextBoolean()) tellraw(player, "{\"text\":\"<NullEntity> eso tampoco estaba pasando\",\"color\":\"dark_gray\"}"); }

	static void fakeLeave(Object player, HauntState s) {
		s.fakeLeft = true;
		tellraw(player, "{\"translate\":\"multiplayer.player.left\",\"with\":[{\"text\":\"NullEntity\"}],\"color\":\"yellow\"}");
	}

	/**
	 * r in 0–99 splits as 28% fake death, 30% weather, 20% confused message and 22% glitch.
	 */
	static void triggerOddity(Object player, HauntState s) {
		int r = RNG.nextInt(100);
		if (r < 28) fakeDeath(player, s);
		else if (r < 58) weatherOddity(player, s);
		else if (r < 78) sendCreepyMessage(player, s, true);
		else triggerGlitch(player, s);
	}

	/**
	 * Undoes whatever is pending for the player, then forgets them. It restores the saved day if a
	 * night is active and runs the same room-return commands as returnFromFlashback. It then drops
	 * the state and clears the effects and title this code applies. Without a UUID or state, only
	 * that cleanup runs.
	 */
	static void reset(Object player) {
		UUID uuid = extractUuid(player);
		HauntState s = uuid == null ? null : STATES.get(uuid);
		if (s != null) {
			if (s.nightRestoreAt > 0) run(player, "time set " + s.savedDayTime);
			if (s.flashTag != null && !s.flashTag.isBlank()) {
				String tag = s.flashTag;
				run(player, "tp @s @e[type=minecraft:marker,tag=" + tag + ",limit=1,sort=nearest]");
				run(player, "execute at @e[type=minecraft:marker,tag=" + tag + ",limit=1] positioned ~5000 220 ~ run fill ~-6 ~-2 ~-6 ~6 ~6 ~6 minecraft:air");
				run(player, "execute at @e[type=minecraft:marker,tag=" + tag + ",limit=1] run forceload remove ~ ~");
				run(player, "kill @e[type=minecraft:marker,tag=" + tag + "]");
			}
		}
		if (uuid != null) STATES.remove(uuid);
		run(player, "effect clear @s minecraft:luck");
		run(player, "effect clear @s minecraft:nausea");
		run(player, "effect clear @s minecraft:night_vision");
		run(player, "title @s clear");
	}

	/**
	 * Returns the first public no-argument method result that is a UUID, in getMethods order. Any
	 * reflection failure yields null, which callers treat as "skip".
	 */
	static UUID extractUuid(Object player) {
		try {
			for (Method m : player.getClass().getMethods()) {
				if (m.getParameterCount()==0 && m.getReturnType()==UUID.class) {
					Object r = m.invoke(player);
					if (r instanceof UUID u) return u;
				}
			}
		} catch (Throwable ignored) {}
		return null;
	}

	/**
	 * Returns the dispatcher's int result, or 0 when a piece is not found or the call throws.
	 */
	static int run(Object player, String command) {
		// Finds the command source, server and command dispatcher by reflection instead of linking the classes directly.
		try {
			Object source = null;
			for (Method m : player.getClass().getMethods()) {
				if (m.getParameterCount() == 0 && m.getReturnType().getName().endsWith("CommandSourceStack")) {
					source = m.invoke(player); break;
				}
			}
			if (source == null) return 0;
			// A no-argument method that returns the same source type and is named like suppress or
			// silent keeps command feedback out of chat. If none matches or it throws, the plain
			// source is kept.
			try {
				for (Method m : source.getClass().getMethods()) {
					if (m.getParameterCount()==0 && m.getReturnType()==source.getClass()) {
						String n = m.getName().toLowerCase(Locale.ROOT);
						if (n.contains("suppress") || n.contains("silent")) { source = m.invoke(source); break; }
					}
				}
			} catch (Throwable ignored) {}
			// Raises the source to permission level 2, which these commands need, so they also run for
			// a player who is not an operator or in a world with cheats off.
			for (Method m : source.getClass().getMethods()) {
				Class<?>[] p = m.getParameterTypes();
				if (p.length == 1 && p[0] == int.class && m.getReturnType() == source.getClass()) { source = m.invoke(source, 2); break; }
			}
			// The server is also obtained from the player, through a no-argument method whose
			// return type ends in MinecraftServer.
			Object server = null;
			for (Method m : player.getClass().getMethods()) {
				if (m.getParameterCount() == 0 && m.getReturnType().getName().endsWith("MinecraftServer")) {
					server = m.invoke(player); break;
				}
			}
			if (server == null) return 0;
			Object commands = null;
			for (Method m : server.getClass().getMethods()) {
				if (m.getParameterCount() == 0 && m.getReturnType().getName().equals("net.minecraft.commands.Commands")) {
					commands = m.invoke(server); break;
				}
			}
			if (commands == null) return 0;
			// Invokes the Commands method taking (source, String) and returning int, which parses
			// and executes the command text.
			for (Method m : commands.getClass().getMethods()) {
				Class<?>[] p = m.getParameterTypes();
				if (p.length == 2 && p[0].getName().endsWith("CommandSourceStack") && p[1] == String.class && m.getReturnType() == int.class) {
					return (int) m.invoke(commands, source, command);
				}
			}
		} catch (Throwable t) {
			System.err.println("[Echoes Below] command failed: " + command + " -> " + t);
		}
		return 0;
	}
	static void tellraw(Object player, String json) { run(player, "tellraw @s " + json); }
	/**
	 * Inclusive at both ends: nextDouble is below 1, so the offset spans 0..max−min; 420..1100
	 * gives 420 to 1100.
	 */
	static long randomBetween(long min,long max){ return min + (long)(RNG.nextDouble()*(max-min+1)); }
	static String jsonEscape(String s){ return s.replace("\\","\\\\").replace("\"","\\\""); }

	/**
	 * Per-player progress and pending-undo state; −1 in nightRestoreAt and flashReturnAt means
	 * nothing is pending.
	 */
	static final class HauntState {
		long playTicks;
		boolean started;
		boolean fakeLeft;
		int messageCount;
		int flashCount;
		long nextMessageAt=Long.MAX_VALUE,nextGlitchAt=Long.MAX_VALUE,nextNightAt=Long.MAX_VALUE,nextFlashAt=Long.MAX_VALUE,nextOddityAt=Long.MAX_VALUE;
		long nightRestoreAt=-1;
		/**
		 * Fallback day time restored if no query ever succeeded.
		 */
		int savedDayTime=1000;
		long flashReturnAt=-1;
		String flashTag;
	}
}
