// Stand-in for Paper's io.papermc.paper.command.brigadier.Commands: builders, and the registrar the server hands out.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;

public interface Commands {
    static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    /**
     * Returns nothing; Paper's register returns the set of labels it registered.
     */
    void register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases);
}
