// Stand-in for a Bukkit server: java [-Dport=25565] standin.Host plugin.jar..., then "stop" or end of input.
package standin;

import java.io.File;
import java.net.*;
import java.util.*;
import org.bukkit.Server;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

public class Host implements Server, PluginManager {
    private final int port;
    public final List<Plugin> enabled = new ArrayList<>();

    public Host(int port) { this.port = port; }
    public int getPort() { return port; }
    public PluginManager getPluginManager() { return this; }
    public void disablePlugin(Plugin plugin) { if (enabled.remove(plugin)) plugin.onDisable(); }
    public void stop() { for (Plugin plugin : new ArrayList<>(enabled)) disablePlugin(plugin); }

    public Plugin enable(String jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] { new File(jar).toURI().toURL() });
        Properties yml = new Properties();
        // plugin.yml is read as Java properties, so only flat "key: value" lines work, unlike
        // Bukkit, which parses YAML.
        yml.load(loader.findResource("plugin.yml").openStream());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getProperty("main")).newInstance();
        plugin.server = this;
        enabled.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(Integer.getInteger("port", 25565));
        for (String jar : args) host.enable(jar);
        for (Scanner in = new Scanner(System.in); in.hasNextLine() && !in.nextLine().trim().equals("stop");) {}
        host.stop();
        System.exit(0);
    }
}
