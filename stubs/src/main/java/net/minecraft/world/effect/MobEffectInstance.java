// Stand-in for Minecraft's MobEffectInstance: an effect id, its remaining ticks and its amplifier.
package net.minecraft.world.effect;

public final class MobEffectInstance {
	private final String effect;
	private int duration;
	private final int amplifier;

	public MobEffectInstance(String effect, int duration, int amplifier) {
		this.effect = effect;
		this.duration = duration;
		this.amplifier = amplifier;
	}

	public String getEffect() { return effect; }

	public int getDuration() { return duration; }

	public int getAmplifier() { return amplifier; }

	/** Counts one tick down; false once the effect has run out. */
	public boolean tick() { return --duration > 0; }
}
