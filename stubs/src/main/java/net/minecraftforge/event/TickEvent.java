// Stand-in for Forge's TickEvent: posted at the START and END of each client tick and each player's tick.
package net.minecraftforge.event;

import net.minecraft.world.entity.player.Player;

public abstract class TickEvent {
	public enum Phase { START, END }

	public final Phase phase;

	protected TickEvent(Phase phase) { this.phase = phase; }

	public static final class ClientTickEvent extends TickEvent {
		public ClientTickEvent(Phase phase) { super(phase); }
	}

	public static final class PlayerTickEvent extends TickEvent {
		public final Player player;

		public PlayerTickEvent(Phase phase, Player player) {
			super(phase);
			this.player = player;
		}
	}
}
