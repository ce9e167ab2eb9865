// Stand-in for Brigadier's com.mojang.brigadier.builder.ArgumentBuilder: each call fills the node it builds.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    protected final CommandNode<S> node;

    protected ArgumentBuilder(CommandNode<S> node) {
        this.node = node;
    }

    public T then(ArgumentBuilder<S, ?> child) {
        // Appends even a repeated name; Brigadier merges children of the same name.
        node.children.add(child.node);
        return self();
    }

    public T requires(Predicate<S> requirement) {
        node.requirement = requirement;
        return self();
    }

    public T executes(Command<S> command) {
        node.command = command;
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
