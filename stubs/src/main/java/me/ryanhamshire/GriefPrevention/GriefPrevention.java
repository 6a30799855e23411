// Stand-in for GriefPrevention's main class: the running instance and its claim store.
package me.ryanhamshire.GriefPrevention;

public class GriefPrevention {

    public static GriefPrevention instance;
    public final DataStore dataStore = new DataStore();

    /** The newest instance is the one the static field holds. */
    public GriefPrevention() {
        instance = this;
    }
}
