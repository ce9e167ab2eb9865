// Stand-in for Brigadier's com.mojang.brigadier.builder.LiteralArgumentBuilder.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    public LiteralArgumentBuilder(String name) {
        super(new LiteralCommandNode<>(name));
    }

    public LiteralCommandNode<S> build() {
        // Same node every call, unlike Brigadier's build.
        return (LiteralCommandNode<S>) node;
    }
}
