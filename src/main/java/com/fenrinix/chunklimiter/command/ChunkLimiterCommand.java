/*
 * Builds and registers a Brigadier command tree, chunklimiter with alias cl, whose five branches
 * set per-player material limits, toggle bypass, reset counts, trigger a reload and inspect a
 * chunk's counts. Every branch is gated by a chunklimiter.admin permission check and reads its
 * parsed arguments by name. The player name is resolved through Bukkit, then the shared limit
 * service is called, and a reply is formatted from config message templates with MessageUtil.
 * Reload does no work itself but runs the callback handed in by the owner. Execute methods return
 * 1 on success and 0 when a player lookup check rejects the target.
 */
package com.fenrinix.chunklimiter.command;

import com.fenrinix.chunklimiter.config.ConfigManager;
import com.fenrinix.chunklimiter.model.ChunkKey;
import com.fenrinix.chunklimiter.service.ChunkLimitService;
import com.fenrinix.chunklimiter.util.MessageUtil;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Brigadier command tree for /chunklimiter (alias: /cl).
 * All sub-commands require chunklimiter.admin.
 */
public class ChunkLimiterCommand {

    private final ChunkLimitService service;
    private final ConfigManager config;
    /**
     * Supplied by the plugin at construction; executeReload runs it before sending the
     * confirmation message.
     */
    private final Runnable reloadCallback;

    public ChunkLimiterCommand(ChunkLimitService service, ConfigManager config, Runnable reloadCallback) {
        this.service = service;
        this.config = config;
        this.reloadCallback = reloadCallback;
    }

    /**
     * Registers the finished tree with a description and the cl alias; the root literal has no
     * executor or requirement of its own, only its subcommands do.
     */
    public void register(Commands registrar) {
        registrar.register(
                buildCommand().build(),
                "ChunkLimiter admin commands",
                List.of("cl")
        );
    }

    private LiteralArgumentBuilder<CommandSourceStack> buildCommand() {
        return Commands.literal("chunklimiter")
                .then(buildSetLimit())
                .then(buildBypass())
                .then(buildReset())
                .then(buildReload())
                .then(buildCheck());
    }

    // /chunklimiter setlimit <player> <material> <amount>
    private LiteralArgumentBuilder<CommandSourceStack> buildSetLimit() {
        // Only the full chain player, material, amount has an executor. The amount parser has a
        // lower bound of 1, so zero or negative amounts are rejected by Brigadier before
        // executeSetLimit runs.
        return Commands.literal("setlimit")
                .requires(src -> src.getSender().hasPermission("chunklimiter.admin"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            Bukkit.getOnlinePlayers().forEach(p -> builder.suggest(p.getName()));
                            return builder.buildFuture();
                        })
                        .then(Commands.argument("material", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Suggests tracked block material enum names and, when entity
                                    // tracking is on, the tracked entity keys as stored; these are
                                    // only hints and typed input is not restricted to them.
                                    config.getTrackedBlockLimits().keySet()
                                            .forEach(m -> builder.suggest(m.name()));
                                    if (config.isTrackEntities()) {
                                        config.getTrackedEntityLimits().keySet()
                                                .forEach(builder::suggest);
                                    }
                                    return builder.buildFuture();
                                })
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                        .executes(this::executeSetLimit))));
    }

    private int executeSetLimit(CommandContext<CommandSourceStack> ctx) {
        String playerName = StringArgumentType.getString(ctx, "player");
        // Upper-cased with the root locale so the result does not depend on the server's default
        // locale; typing stone gives STONE.
        String material = StringArgumentType.getString(ctx, "material").toUpperCase(Locale.ROOT);
        int amount = IntegerArgumentType.getInteger(ctx, "amount");

        // Looking up an offline player by name yields an object even for unknown names, so the
        // joined-before or currently-online check is what rejects names that never joined; the
        // replies echo the name as typed.
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            ctx.getSource().getSender().sendMessage(
                    Component.text("Player '" + playerName + "' has never joined this server.", NamedTextColor.RED));
            return 0;
        }

        // The override is stored under the player's UUID and the upper-cased material string, with
        // the amount already guaranteed to be at least 1.
        service.setPlayerOverride(target.getUniqueId(), material, amount);

        Component msg = MessageUtil.format(config.getLimitSetMessage(),
                Map.of("player", playerName, "limit", String.valueOf(amount)));
        ctx.getSource().getSender().sendMessage(msg);
        return 1;
    }

    // /chunklimiter bypass <player> <true|false>
    private LiteralArgumentBuilder<CommandSourceStack> buildBypass() {
        return Commands.literal("bypass")
                .requires(src -> src.getSender().hasPermission("chunklimiter.admin"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            Bukkit.getOnlinePlayers().forEach(p -> builder.suggest(p.getName()));
                            return builder.buildFuture();
                        })
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(this::executeBypass)));
    }

    private int executeBypass(CommandContext<CommandSourceStack> ctx) {
        String playerName = StringArgumentType.getString(ctx, "player");
        boolean enabled = BoolArgumentType.getBool(ctx, "enabled");

        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            ctx.getSource().getSender().sendMessage(
                    Component.text("Player '" + playerName + "' has never joined this server.", NamedTextColor.RED));
            return 0;
        }

        service.setBypass(target.getUniqueId(), enabled);

        // The parsed boolean picks the granted or revoked template; both are filled with only the
        // player placeholder.
        String messageTemplate = enabled
                ? config.getBypassGrantedMessage()
                : config.getBypassRevokedMessage();
        Component msg = MessageUtil.format(messageTemplate, Map.of("player", playerName));
        ctx.getSource().getSender().sendMessage(msg);
        return 1;
    }

    // /chunklimiter reset <player> [world <x> <z>]
    private LiteralArgumentBuilder<CommandSourceStack> buildReset() {
        // The player node both executes on its own, resetting everything, and continues to world,
        // chunkX and chunkZ for a single chunk. Stopping after world or chunkX matches no
        // executor, so Brigadier reports an incomplete command.
        return Commands.literal("reset")
                .requires(src -> src.getSender().hasPermission("chunklimiter.admin"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            Bukkit.getOnlinePlayers().forEach(p -> builder.suggest(p.getName()));
                            return builder.buildFuture();
                        })
                        // /cl reset <player> — resets all
                        .executes(this::executeResetAll)
                        // /cl reset <player> <world> <x> <z> — resets single chunk
                        .then(Commands.argument("world", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    Bukkit.getWorlds().forEach(w -> builder.suggest(w.getName()));
                                    return builder.buildFuture();
                                })
                                .then(Commands.argument("chunkX", IntegerArgumentType.integer())
                                        .then(Commands.argument("chunkZ", IntegerArgumentType.integer())
                                                .executes(this::executeResetChunk)))));
    }

    private int executeResetAll(CommandContext<CommandSourceStack> ctx) {
        String playerName = StringArgumentType.getString(ctx, "player");
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);

        // Passing null as the chunk asks the service for a reset across all of the player's
        // chunks. This path does not run the joined-before check used by setlimit and bypass.
        service.resetPlayer(target.getUniqueId(), null);

        Component msg = MessageUtil.format(config.getResetDoneMessage(), Map.of("player", playerName));
        ctx.getSource().getSender().sendMessage(msg);
        return 1;
    }

    private int executeResetChunk(CommandContext<CommandSourceStack> ctx) {
        String playerName = StringArgumentType.getString(ctx, "player");
        String world = StringArgumentType.getString(ctx, "world");
        int chunkX = IntegerArgumentType.getInteger(ctx, "chunkX");
        int chunkZ = IntegerArgumentType.getInteger(ctx, "chunkZ");

        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        // The world name is used as typed and is not matched against loaded worlds; x and z are
        // chunk coordinates, the same kind the plugin builds from Chunk.getX and getZ.
        ChunkKey chunk = new ChunkKey(world, chunkX, chunkZ);

        service.resetPlayer(target.getUniqueId(), chunk);

        Component msg = MessageUtil.format(config.getResetDoneMessage(), Map.of("player", playerName));
        // The chunk note is appended after the formatted template, rendered with ChunkKey's own
        // toString.
        ctx.getSource().getSender().sendMessage(msg.append(
                Component.text(" (chunk: " + chunk + ")", NamedTextColor.GRAY)));
        return 1;
    }

    // /chunklimiter reload
    private LiteralArgumentBuilder<CommandSourceStack> buildReload() {
        return Commands.literal("reload")
                .requires(src -> src.getSender().hasPermission("chunklimiter.admin"))
                .executes(this::executeReload);
    }

    private int executeReload(CommandContext<CommandSourceStack> ctx) {
        // The callback runs on the thread handling the command and finishes before the reply is
        // sent, so the message follows a completed flush, config reread and timer restart.
        reloadCallback.run();
        Component msg = MessageUtil.format(config.getReloadDoneMessage());
        ctx.getSource().getSender().sendMessage(msg);
        return 1;
    }

    // /chunklimiter check <player> [world <x> <z>]
    private LiteralArgumentBuilder<CommandSourceStack> buildCheck() {
        return Commands.literal("check")
                .requires(src -> src.getSender().hasPermission("chunklimiter.admin"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            Bukkit.getOnlinePlayers().forEach(p -> builder.suggest(p.getName()));
                            return builder.buildFuture();
                        })
                        // Check at player's current location
                        .executes(this::executeCheckStanding)
                        // Check at specified chunk
                        .then(Commands.argument("world", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    Bukkit.getWorlds().forEach(w -> builder.suggest(w.getName()));
                                    return builder.buildFuture();
                                })
                                .then(Commands.argument("chunkX", IntegerArgumentType.integer())
                                        .then(Commands.argument("chunkZ", IntegerArgumentType.integer())
                                                .executes(this::executeCheckChunk)))));
    }

    private int executeCheckStanding(CommandContext<CommandSourceStack> ctx) {
        String playerName = StringArgumentType.getString(ctx, "player");
        // Only online players are found here, so a null result means offline, and the sender is
        // told to use the coordinate form instead.
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            ctx.getSource().getSender().sendMessage(
                    Component.text("Player '" + playerName + "' is not online. Specify chunk coordinates manually.", NamedTextColor.RED));
            return 0;
        }

        // The chunk is derived from the player's current location, i.e. the chunk they are
        // standing in at the moment the command runs.
        ChunkKey chunk = ChunkKey.fromLocation(target.getLocation());
        return displayCheckInfo(ctx, target.getUniqueId(), playerName, chunk);
    }

    private int executeCheckChunk(CommandContext<CommandSourceStack> ctx) {
        String playerName = StringArgumentType.getString(ctx, "player");
        String world = StringArgumentType.getString(ctx, "world");
        int chunkX = IntegerArgumentType.getInteger(ctx, "chunkX");
        int chunkZ = IntegerArgumentType.getInteger(ctx, "chunkZ");

        // Unlike the standing form, the player need not be online, since the chunk is given
        // explicitly by world and coordinates.
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        ChunkKey chunk = new ChunkKey(world, chunkX, chunkZ);

        return displayCheckInfo(ctx, target.getUniqueId(), playerName, chunk);
    }

    /**
     * Prints a header, the player name, the chunk and the configured mode, then the service's
     * breakdown for that chunk. The breakdown lists every owning player found there with their
     * per-material counts, followed by a closing rule line.
     */
    private int displayCheckInfo(CommandContext<CommandSourceStack> ctx,
                                  UUID targetUuid, String playerName, ChunkKey chunk) {
        CommandSender sender = ctx.getSource().getSender();

        sender.sendMessage(Component.text("--- ChunkLimiter Check ---", NamedTextColor.GOLD));

        // Player info
        sender.sendMessage(Component.text("Player: ", NamedTextColor.YELLOW)
                .append(Component.text(playerName, NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("Chunk: ", NamedTextColor.YELLOW)
                .append(Component.text(chunk.toString(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("Mode: ", NamedTextColor.YELLOW)
                .append(Component.text(config.getMode().name(), NamedTextColor.WHITE)));

        // Chunk breakdown by player and material
        Map<UUID, Map<String, Integer>> breakdown = service.getChunkBreakdown(chunk);
        // An empty breakdown prints a single grey line in place of the breakdown header and
        // entries.
        if (breakdown.isEmpty()) {
            sender.sendMessage(Component.text("No tracked blocks found in this chunk.", NamedTextColor.GRAY));
        } else {
            sender.sendMessage(Component.text("Breakdown:", NamedTextColor.YELLOW));
            breakdown.forEach((uuid, matCounts) -> {
                // Owners whose name Bukkit cannot resolve are shown by their UUID string instead.
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                if (name == null) name = uuid.toString();
                sender.sendMessage(Component.text("  " + name + ":", NamedTextColor.AQUA));
                matCounts.forEach((mat, count) ->
                        sender.sendMessage(Component.text("    - " + mat + ": " + count, NamedTextColor.GRAY)));
            });
        }

        sender.sendMessage(Component.text("--------------------------", NamedTextColor.GOLD));
        // Returns 1 even when the chunk has no tracked blocks, because showing an empty report
        // still counts as success.
        return 1;
    }
}
