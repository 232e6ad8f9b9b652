// Stand-in for the game that hosts the mod: a client with its integrated server and one player. It loads the
// mod as Forge's loader does, then reads lines from standard input: "tick N" runs N game ticks, "hud" draws one
// frame of the HUD, and a line starting with / is typed in chat by the player.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLClassLoader;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;

public final class Game {
	public final MinecraftServer server = new MinecraftServer();
	public final ServerPlayer player = new ServerPlayer(server, UUID.randomUUID());

	/** Starts the client and its server with the mod in the jar or class folder given. */
	public Game(Path mod) throws Exception {
		new Minecraft(new LocalPlayer(player));
		load(mod);
		MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
	}

	/** Constructs each @Mod class and registers each client-side @Mod.EventBusSubscriber class on the bus. */
	private static void load(Path mod) throws Exception {
		ClassLoader loader = new URLClassLoader(new URL[] { mod.toUri().toURL() }, Game.class.getClassLoader());
		List<String> names;
		try (FileSystem jar = Files.isDirectory(mod) ? null : FileSystems.newFileSystem(mod)) {
			Path root = jar == null ? mod : jar.getPath("/");
			try (Stream<Path> files = Files.walk(root)) {
				names = files.map(f -> root.relativize(f).toString()).filter(n -> n.endsWith(".class"))
					.map(n -> n.substring(0, n.length() - 6).replace('/', '.')).sorted().toList();
			}
		}
		for (String name : names) {
			Class<?> c = Class.forName(name, false, loader);
			if (c.isAnnotationPresent(Mod.class)) c.getConstructor().newInstance();
			Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
			if (sub != null && Arrays.asList(sub.value()).contains(Dist.CLIENT)) MinecraftForge.EVENT_BUS.register(c);
		}
	}

	/** One game tick: the player's tick on the server, its effects counting down, then the client's tick. */
	public void tick() {
		MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
		MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
		player.tickEffects();
		MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
		MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
	}

	public int chat(String line) { return server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line); }

	public void hud() { MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics())); }

	public static void main(String[] args) throws Exception {
		Game game = new Game(Path.of(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.startsWith("tick ")) for (int n = Integer.parseInt(line.substring(5).trim()); n > 0; n--) game.tick();
			else if (line.equals("hud")) game.hud();
			else if (line.startsWith("/")) game.chat(line);
		}
	}
}
