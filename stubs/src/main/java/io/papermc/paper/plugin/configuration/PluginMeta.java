// Stand-in for Paper's PluginMeta: what plugin.yml says of a plugin.
package io.papermc.paper.plugin.configuration;

public class PluginMeta {

    private final String version;

    public PluginMeta(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
