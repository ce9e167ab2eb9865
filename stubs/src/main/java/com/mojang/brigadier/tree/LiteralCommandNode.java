// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode.
package com.mojang.brigadier.tree;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String name) {
        super(name, null);
    }
}
