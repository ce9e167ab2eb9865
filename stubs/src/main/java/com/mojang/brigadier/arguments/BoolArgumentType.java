// Stand-in for Brigadier's com.mojang.brigadier.arguments.BoolArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class BoolArgumentType {
    private BoolArgumentType() {
    }

    public static ArgumentType<Boolean> bool() {
        return word -> switch (word) {
            case "true" -> true;
            case "false" -> false;
            // Brigadier throws CommandSyntaxException here instead.
            default -> throw new IllegalArgumentException("Invalid boolean, expected true or false but found '" + word + "'");
        };
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }
}
