// Stand-in for Minecraft's Player: a UUID and the active effects, which count down once a tick. No world or body.
package net.minecraft.world.entity.player;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;

public abstract class Player {
	private final UUID uuid;
	private final Map<String,MobEffectInstance> effects;

	protected Player(UUID uuid) {
		this.uuid = uuid;
		this.effects = new LinkedHashMap<>();
	}

	/** The same player seen from another side, sharing its UUID and effects. */
	protected Player(Player same) {
		this.uuid = same.uuid;
		this.effects = same.effects;
	}

	public UUID getUUID() { return uuid; }

	public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

	/** A new effect replaces one of the same id. */
	public void addEffect(MobEffectInstance effect) { effects.put(effect.getEffect(), effect); }

	public void removeEffect(String id) { effects.remove(id); }

	public void tickEffects() { effects.values().removeIf(e -> !e.tick()); }
}
