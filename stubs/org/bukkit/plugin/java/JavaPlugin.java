// Stand-in for Bukkit's JavaPlugin.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    /**
     * Assigned directly by the host, whereas Bukkit sets it during JavaPlugin initialization.
     */
    public Server server;
    public final Server getServer() { return server; }
}
