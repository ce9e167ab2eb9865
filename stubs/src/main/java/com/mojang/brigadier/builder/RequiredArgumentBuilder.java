// Stand-in for Brigadier's com.mojang.brigadier.builder.RequiredArgumentBuilder.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        super(new CommandNode<>(name, type));
    }

    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> provider) {
        node.suggestions = provider;
        return this;
    }
}
