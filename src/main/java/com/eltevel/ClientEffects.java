/*
 * Adds client-only screen effects while the local player has an active effect marked by the value
 * 127. Once per client tick it finds the game client, its local player and its game renderer by
 * reflection, matching each by signature or by the end of a type name. While the effect lasts, the
 * tick counter picks one of four bands that in turn load an invert shader, clear shaders, load a
 * deconverge shader and load invert again. The three static fields carry this state from one tick
 * to the next, and every reflection failure is swallowed, so a tick that fails changes nothing.
 */
package com.eltevel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side visuals: cycles post-process shaders while the local player has an effect of amplifier 127. */
@Mod.EventBusSubscriber(modid = ElteVel.MOD_ID, value = Dist.CLIENT)
public final class ClientEffects {
    /**
     * Counts END-phase ticks, and keeps counting while the player has no effect, so a new effect
     * starts in whatever band the counter is already in.
     */
    private static long ticks;
    /**
     * Records whether this class last left a shader loaded, so that clearing on effect end happens
     * only when needed.
     */
    private static boolean postActive;
    /**
     * A value of -1 means no band has been applied yet, so the first tick with the effect always
     * acts, even when its band equals the band that was active before the effect last ended.
     */
    private static int lastBand = -1;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticks are counted only in the END phase, so each game tick adds exactly one.
        if (event.phase != TickEvent.Phase.END) return;
        ticks++;

        try {
            Object mc = minecraft();
            if (mc == null) return;
            Object player = localPlayer(mc);
            // A null player, as when no world is loaded, counts as having no effect, which clears
            // any shader.
            boolean dazed = player != null && hasControlEffect(player);

            if (!dazed) {
                if (postActive) stopPost(mc);
                postActive = false;
                lastBand = -1;
                return;
            }

            // Rotate effect every 4 ticks (~5 changes per second).
            int band = (int) ((ticks / 4L) % 4L);
            // Work is done only when the band changes, once every 4 ticks: ticks 8 to 11 all give
            // band 2, and only tick 8 loads a shader.
            if (band == lastBand) return;
            lastBand = band;

            // Bands 0 and 3 load invert, band 1 clears and band 2 loads deconverge, so over 16
            // ticks the screen goes invert, plain, deconverge, invert.
            if (band == 1) {
                stopPost(mc);
                postActive = false;
            } else {
                loadPost(mc, band == 2
                    ? "shaders/post/deconverge.json"
                    : "shaders/post/invert.json");
                postActive = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls the first static no-arg method declared on the client class that returns that same
     * class, which is the accessor for the running instance; if several methods match, whichever
     * reflection lists first is used.
     */
    private static Object minecraft() throws Exception {
        Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft");
        for (Method m : mcClass.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == 0
                    && m.getReturnType() == mcClass) {
                m.setAccessible(true);
                return m.invoke(null);
            }
        }
        return null;
    }

    /**
     * Reads the first field in the class chain whose type name ends in LocalPlayer; it returns
     * null both when no field matches and when the field holds null.
     */
    private static Object localPlayer(Object mc) throws Exception {
        for (Field f : allFields(mc.getClass())) {
            if (f.getType().getName().endsWith("LocalPlayer")) {
                f.setAccessible(true);
                return f.get(mc);
            }
        }
        return null;
    }

    /**
     * Calls every no-arg method of the player's class chain that returns a Collection, and scans
     * each non-empty result for effect instances; the effect counts as present if any int getter
     * of such an instance returns 127, and any failure on the way gives false.
     */
    private static boolean hasControlEffect(Object player) {
        try {
            for (Method m : allMethods(player.getClass())) {
                if (m.getParameterCount() != 0) continue;
                if (!Collection.class.isAssignableFrom(m.getReturnType())) continue;
                m.setAccessible(true);
                Object value;
                try {
                    // One method that throws is skipped, so a single failing getter does not end
                    // the scan.
                    value = m.invoke(player);
                } catch (Throwable ignored) {
                    continue;
                }
                if (!(value instanceof Collection) || ((Collection<?>) value).isEmpty()) continue;

                for (Object instance : (Collection<?>) value) {
                    if (instance == null || !instance.getClass().getName().endsWith("MobEffectInstance")) continue;
                    // Any int getter of the effect instance equal to 127 marks the control effect.
                    for (Method getter : allMethods(instance.getClass())) {
                        if (getter.getParameterCount() != 0 || getter.getReturnType() != int.class) continue;
                        try {
                            // The return type is the primitive int, so the boxed result is never
                            // null and the cast is sound.
                            if ((Integer) getter.invoke(instance) == 127) return true;
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the first field whose type name ends in GameRenderer, searching subclass fields before
     * superclass fields.
     */
    private static Object gameRenderer(Object mc) throws Exception {
        for (Field f : allFields(mc.getClass())) {
            if (f.getType().getName().endsWith("GameRenderer")) {
                f.setAccessible(true);
                return f.get(mc);
            }
        }
        return null;
    }

    // --- Post-process shaders (reflection across obfuscated/dev names) ---

    private static void loadPost(Object mc, String path) throws Exception {
        // With no renderer nothing loads, yet the caller still marks postActive as true.
        Object gr = gameRenderer(mc);
        if (gr == null) return;
        // The old chain is closed first, so loading a new shader never drops an open one without
        // closing it.
        stopPost(mc); // clear any previous effect before loading a new one

        Class<?> rlClass = Class.forName("net.minecraft.resources.ResourceLocation");
        Object rl = null;
        // Builds the resource id in the minecraft namespace from the first constructor that fits,
        // either the two-string form or the single "minecraft:shaders/post/invert.json" form.
        for (Constructor<?> ctor : rlClass.getDeclaredConstructors()) {
            ctor.setAccessible(true);
            if (ctor.getParameterCount() == 2
                    && ctor.getParameterTypes()[0] == String.class
                    && ctor.getParameterTypes()[1] == String.class) {
                rl = ctor.newInstance("minecraft", path);
                break;
            }
            if (ctor.getParameterCount() == 1
                    && ctor.getParameterTypes()[0] == String.class) {
                rl = ctor.newInstance("minecraft:" + path);
                break;
            }
        }
        if (rl == null) return;

        // Tries each void method that takes one ResourceLocation and stops after the first that
        // does not throw.
        for (Method m : allMethods(gr.getClass())) {
            Class<?>[] pt = m.getParameterTypes();
            if (pt.length == 1
                    && pt[0].getName().endsWith("ResourceLocation")
                    && m.getReturnType() == void.class) {
                m.setAccessible(true);
                try {
                    m.invoke(gr, rl);
                    return;
                } catch (Throwable ignored) {
                    // Try other compatible shader-loading methods if this mapping differs.
                }
            }
        }
    }

    /**
     * Closes and then nulls every renderer field of a PostChain type, and swallows every error, so
     * it can be called whether or not a shader is loaded.
     */
    private static void stopPost(Object mc) {
        try {
            Object gr = gameRenderer(mc);
            if (gr == null) return;
            for (Field f : allFields(gr.getClass())) {
                if (f.getType().getName().endsWith("PostChain")) {
                    f.setAccessible(true);
                    Object chain = f.get(gr);
                    if (chain != null) {
                        try {
                            // getMethod finds only a public close method, including an inherited
                            // one.
                            chain.getClass().getMethod("close").invoke(chain);
                        } catch (Throwable ignored) {
                            // Closing may fail across mappings; still drop the reference.
                        }
                        try {
                            f.set(gr, null);
                        } catch (Throwable ignored) {
                            // Leave stale chain untouched if mapping makes it final.
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    // --- Reflection helpers (walk the superclass chain) ---

    private static Field[] allFields(Class<?> cls) {
        // Collects the declared fields of the class and then of each superclass up to Object,
        // subclass first, so the first-match helpers prefer fields of the subclass.
        List<Field> out = new ArrayList<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) out.add(f);
        }
        return out.toArray(new Field[0]);
    }

    /**
     * Collects methods the same way, so private and overridden methods of every level are all
     * included, and an override appears before the method it overrides.
     */
    private static Method[] allMethods(Class<?> cls) {
        List<Method> out = new ArrayList<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) out.add(m);
        }
        return out.toArray(new Method[0]);
    }

    private ClientEffects() {}
}
