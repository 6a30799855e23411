// Stand-in for the Paper API's PotionEffectType: the effects the plugin gives.
package org.bukkit.potion;

public final class PotionEffectType {

    public static final PotionEffectType RESISTANCE = new PotionEffectType("resistance");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
