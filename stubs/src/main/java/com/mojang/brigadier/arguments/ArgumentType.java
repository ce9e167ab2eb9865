// Stand-in for Brigadier's com.mojang.brigadier.arguments.ArgumentType: parses one word, or throws
// IllegalArgumentException with the message for the sender.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    T parse(String word);
}
