// Stand-in for the Paper API's EquipmentSlot: the hand that made an interaction.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
