// Stand-in for the FastStats metrics library's Bukkit context: it sends nothing.
package com.fenrinix.chunklimiter.lib.faststats.bukkit;

import com.fenrinix.chunklimiter.lib.faststats.Metrics;

import java.util.function.Supplier;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitContext {
    public void ready() {
    }

    public void shutdown() {
    }

    public static class Factory {
        public Factory(JavaPlugin plugin, String token) {
        }

        public Factory metrics(Supplier<Metrics> metrics) {
            return this;
        }

        public BukkitContext create() {
            return new BukkitContext();
        }
    }
}
