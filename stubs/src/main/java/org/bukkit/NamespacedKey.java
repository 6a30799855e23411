// Stand-in for the Paper API's NamespacedKey: a namespace:key identifier.
package org.bukkit;

/**
 * Has no equals; Paper's NamespacedKey compares namespace and key.
 */
public final class NamespacedKey {

    private final String namespace;
    private final String key;

    private NamespacedKey(String namespace, String key) {
        if (!key.matches("[a-z0-9._/-]+")) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
