// Stand-in for Brigadier's com.mojang.brigadier.arguments.IntegerArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class IntegerArgumentType {
    private IntegerArgumentType() {
    }

    public static ArgumentType<Integer> integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static ArgumentType<Integer> integer(int min) {
        return word -> {
            int value;
            // Brigadier reports this and the range failure with CommandSyntaxException instead.
            try {
                value = Integer.parseInt(word);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid integer '" + word + "'");
            }
            if (value < min) throw new IllegalArgumentException("Integer must not be less than " + min + ", found " + value);
            return value;
        };
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }
}
