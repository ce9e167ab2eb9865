// Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType {
    private StringArgumentType() {
    }

    public static ArgumentType<String> word() {
        // Accepts any characters, unlike Brigadier's unquoted word.
        return word -> word;
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
