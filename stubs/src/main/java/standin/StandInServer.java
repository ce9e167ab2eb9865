// Stand-in for the Paper server: it loads one plug-in by its plugin.yml, enables it, and acts out console
// lines (README.md lists them). It keeps one world, "world", whose spawn chunk 0,0 is loaded at start.
package standin;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private static final String USAGE = "usage: join <player> [permission...] | quit <player> | tp <player> <x> <y> <z>"
            + " | place <player> <MATERIAL> <x> <y> <z> | break <player> <x> <y> <z> | spawn <player> <ENTITY_TYPE> <x> <y> <z>"
            + " | load <chunkX> <chunkZ> | unload <chunkX> <chunkZ> | [<player>] /<command> | tab [<player>] /<command> | stop";

    private final File directory;
    private final World world = new World("world");
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> joined = new HashSet<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, CommandNode<CommandSourceStack>> commands = new HashMap<>();
    private final StringBuilder printed = new StringBuilder();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Server scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Grants every permission; Bukkit's console counts as an operator, so it lacks
            // permissions whose plugin.yml default is false.
            return true;
        }
    };
    private JavaPlugin plugin;
    private String parseError;

    /** A server whose plug-ins keep their data in directory/plugins. */
    public StandInServer(File directory) {
        this.directory = directory;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar paper-stand-in-1.0.0-server.jar <plug-in jar>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."));
        server.start(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.run(line);
        }
        server.stop();
    }

    /** Loads the plug-in that plugin.yml on this class loader names, enables it and registers its commands. */
    public void start(ClassLoader loader) throws Exception {
        Map<String, Object> pluginYml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            pluginYml = new Yaml().load(in);
        }
        String name = (String) pluginYml.get("name");
        Bukkit.setServer(this);
        loadChunk(0, 0);
        print("[Server] Loading " + name + " v" + pluginYml.get("version"));
        plugin = (JavaPlugin) Class.forName((String) pluginYml.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginMeta(name, String.valueOf(pluginYml.get("version"))), new File(directory, "plugins/" + name));
        // An exception from onEnable escapes start here; Paper logs it and disables the plug-in.
        plugin.setEnabled(true);
        if (plugin.isEnabled()) {
            Commands registrar = (node, summary, aliases) -> {
                // Keys are the bare name and aliases only; Paper also registers each label under
                // the plug-in's namespace, as namespace:label.
                commands.put(node.name, node);
                aliases.forEach(alias -> commands.put(alias, node));
            };
            // Fired once; Paper fires it again when commands reload, as on a data pack reload.
            plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, () -> registrar);
        }
        print("[Server] Done. " + USAGE);
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public void stop() {
        // Timers keep running through onDisable until shutdownNow; Paper cancels a plug-in's tasks
        // as it disables the plug-in.
        pluginManager.disablePlugin(plugin);
        timers.shutdownNow();
        print("[Server] Stopped.");
    }

    /** Acts out one console line and returns what it printed. */
    public String run(String line) {
        int start;
        synchronized (printed) {
            start = printed.length();
        }
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1], Arrays.copyOfRange(words, 2, words.length));
                case "quit" -> {
                    online.remove(player(words[1]).getName());
                    print(words[1] + " left the game");
                }
                case "tp" -> player(words[1]).teleport(location(words, 2));
                case "place" -> place(player(words[1]), Material.valueOf(words[2]), location(words, 3));
                case "break" -> breakBlock(player(words[1]), location(words, 2));
                case "spawn" -> spawn(player(words[1]), EntityType.valueOf(words[2]), location(words, 3));
                case "load" -> loadChunk(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                case "unload" -> unloadChunk(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                case "tab" -> {
                    String input = line.stripLeading().substring(3).stripLeading();
                    if (input.startsWith("/")) tab(console, input);
                    else tab(player(words[1]), input.substring(words[1].length()).stripLeading());
                }
                default -> {
                    if (words[0].startsWith("/")) dispatch(console, line.trim());
                    else if (words.length > 1 && words[1].startsWith("/")) dispatch(player(words[0]), line.trim().substring(words[0].length()).trim());
                    else print(USAGE);
                }
            }
        } catch (IllegalStateException e) {
            print(e.getMessage());
        } catch (RuntimeException e) {
            print(USAGE);
        }
        synchronized (printed) {
            return printed.substring(start);
        }
    }

    private void print(String line) {
        synchronized (printed) {
            printed.append(line).append('\n');
        }
        System.out.println(line);
    }

    private Player player(String name) {
        Player player = online.get(name);
        if (player == null) throw new IllegalStateException(name + " is not online");
        return player;
    }

    private Location location(String[] words, int from) {
        return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }

    /**
     * No PlayerJoinEvent here, nor PlayerQuitEvent on quit; Paper fires both.
     */
    private void join(String name, String[] permissions) {
        online.put(name, new Player(name, new HashSet<>(Arrays.asList(permissions)), new Location(world, 0.5, 64, 0.5), this::print));
        joined.add(name);
        print(name + " joined the game");
    }

    private void place(Player player, Material type, Location at) {
        Block block = new Block(world, at.getBlockX(), at.getBlockY(), at.getBlockZ(), type);
        loadChunk(block.getX() >> 4, block.getZ() >> 4);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print("[world] placing " + type + " was cancelled");
            return;
        }
        world.blocks.put(List.of(block.getX(), block.getY(), block.getZ()), block);
        print("[world] " + player.getName() + " placed " + type + " at " + block.getX() + " " + block.getY() + " " + block.getZ());
    }

    private void breakBlock(Player player, Location at) {
        List<Integer> position = List.of(at.getBlockX(), at.getBlockY(), at.getBlockZ());
        loadChunk(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        Block block = world.blocks.getOrDefault(position, new Block(world, position.get(0), position.get(1), position.get(2), Material.AIR));
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print("[world] breaking " + block.getType() + " was cancelled");
            return;
        }
        world.blocks.remove(position);
        print("[world] " + player.getName() + " broke " + block.getType() + " at " + String.join(" ", position.stream().map(String::valueOf).toList()));
    }

    private void spawn(Player player, EntityType type, Location at) {
        loadChunk(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        EntityPlaceEvent event = new EntityPlaceEvent(new Entity(type, at), player);
        pluginManager.callEvent(event);
        print(event.isCancelled() ? "[world] placing " + type + " was cancelled" : "[world] " + player.getName() + " placed " + type);
    }

    private void loadChunk(int x, int z) {
        if (world.loadedChunks.containsKey(List.of(x, z))) return;
        Chunk chunk = new Chunk(world, x, z);
        world.loadedChunks.put(List.of(x, z), chunk);
        pluginManager.callEvent(new ChunkLoadEvent(chunk));
        print("[world] chunk " + x + ", " + z + " loaded");
    }

    private void unloadChunk(int x, int z) {
        Chunk chunk = world.loadedChunks.remove(List.of(x, z));
        if (chunk == null) {
            print("[world] chunk " + x + ", " + z + " is not loaded");
            return;
        }
        pluginManager.callEvent(new ChunkUnloadEvent(chunk));
        print("[world] chunk " + x + ", " + z + " unloaded");
    }

    /** Follows the words down the command tree, through nodes the source may use; null where none takes a word. */
    private CommandNode<CommandSourceStack> walk(CommandSourceStack source, String[] words, int count, Map<String, Object> arguments) {
        parseError = "Unknown or incomplete command";
        // The top node's requirement is never tested, nor in tab's list of labels; Brigadier skips
        // any node the source cannot use.
        CommandNode<CommandSourceStack> node = commands.get(words[0]);
        for (int i = 1; node != null && i < count; i++) {
            CommandNode<CommandSourceStack> next = null;
            for (CommandNode<CommandSourceStack> child : node.children) {
                // The first usable child in list order wins, so an argument node listed before a
                // literal can take that literal's word; Brigadier prefers a literal whose name
                // matches.
                if (next != null || !child.requirement.test(source)) continue;
                if (child.type == null) {
                    if (child.name.equals(words[i])) next = child;
                    continue;
                }
                try {
                    arguments.put(child.name, child.type.parse(words[i]));
                    next = child;
                } catch (IllegalArgumentException e) {
                    parseError = e.getMessage();
                }
            }
            node = next;
        }
        return node;
    }

    private void dispatch(CommandSender sender, String input) {
        CommandSourceStack source = () -> sender;
        Map<String, Object> arguments = new HashMap<>();
        String[] words = input.substring(1).split(" +");
        CommandNode<CommandSourceStack> node = walk(source, words, words.length, arguments);
        if (node == null || node.command == null) {
            sender.sendMessage(Component.text(parseError, NamedTextColor.RED));
            return;
        }
        try {
            node.command.run(new CommandContext<>(source, arguments));
        } catch (RuntimeException e) {
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command", NamedTextColor.RED));
            plugin.getLogger().log(Level.SEVERE, "Command failed: " + input, e);
        }
    }

    private void tab(CommandSender sender, String input) {
        CommandSourceStack source = () -> sender;
        Map<String, Object> arguments = new HashMap<>();
        String[] words = input.substring(1).split(" ", -1);
        SuggestionsBuilder builder = new SuggestionsBuilder(words[words.length - 1]);
        CommandNode<CommandSourceStack> node = words.length == 1 ? null : walk(source, words, words.length - 1, arguments);
        if (words.length == 1) commands.keySet().forEach(builder::suggest);
        for (CommandNode<CommandSourceStack> child : node == null ? List.<CommandNode<CommandSourceStack>>of() : node.children) {
            if (!child.requirement.test(source)) continue;
            if (child.type == null) builder.suggest(child.name);
            else if (child.suggestions != null) child.suggestions.getSuggestions(new CommandContext<>(source, arguments), builder);
        }
        print("[suggestions] " + String.join(" ", builder.buildFuture().join()));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot; Bukkit returns a live view that follows joins and quits.
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayer(String name) {
        // Exact, case-sensitive name only; Paper ignores case and falls back to the closest name
        // starting with the given text.
        return online.get(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = online.get(name);
        return player != null ? player : new OfflinePlayer(OfflinePlayer.idOf(name), name, joined.contains(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        String name = joined.stream().filter(known -> OfflinePlayer.idOf(known).equals(id)).findFirst().orElse(null);
        return name != null ? getOfflinePlayer(name) : new OfflinePlayer(id, null, false);
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return (owner, task, delay, period) -> {
            // All timers share one daemon thread, so a slow task delays the others; Paper runs
            // asynchronous tasks on a thread pool. A period of zero or less throws
            // IllegalArgumentException here, where Bukkit treats zero as one tick and a negative
            // period as run once.
            ScheduledFuture<?> future = timers.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
            return () -> future.cancel(false);
        };
    }
}
