// Stand-in for Paper's org.bukkit.Material: a few block types.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, CHEST, FURNACE, HOPPER, SPAWNER, BEACON, OBSERVER, PISTON, REDSTONE_BLOCK;

    /** The material of that name in any case, or null. */
    public static Material matchMaterial(String name) {
        try {
            // Paper also strips "minecraft:".
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
