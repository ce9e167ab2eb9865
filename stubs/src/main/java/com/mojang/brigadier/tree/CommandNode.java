// Stand-in for Brigadier's com.mojang.brigadier.tree.CommandNode: a literal has no argument type.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class CommandNode<S> {
    public final String name;
    public final ArgumentType<?> type;
    /**
     * A plain list; Brigadier keys children by name, one per name.
     */
    public final List<CommandNode<S>> children = new ArrayList<>();
    public Predicate<S> requirement = source -> true;
    public Command<S> command;
    public SuggestionProvider<S> suggestions;

    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }
}
