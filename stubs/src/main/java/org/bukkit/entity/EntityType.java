// Stand-in for Paper's org.bukkit.entity.EntityType: a few placeable entity types.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND, END_CRYSTAL, MINECART, OAK_BOAT, ITEM_FRAME
}
