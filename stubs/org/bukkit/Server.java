// Stand-in for Bukkit's Server.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    int getPort();
    PluginManager getPluginManager();
}
