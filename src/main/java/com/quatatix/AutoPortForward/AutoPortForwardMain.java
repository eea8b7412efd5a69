/*
 * Bukkit plugin that asks every UPnP internet gateway found on the network to forward the server's
 * TCP port to this machine's first non-loopback IPv4 address, and removes those mappings when the
 * plugin is disabled. forwardPort walks the discovered gateways, adding each successfully mapped
 * one to a shared list and setting a flag; onDisable reads both to decide which gateways to clean
 * up. Failing discovery or failing to map on any gateway disables the plugin, which makes Bukkit
 * run onDisable. Two helpers download a URL to a file and append a jar to the system class loader.
 */
package com.quatatix.AutoPortForward;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import net.sbbi.upnp.impls.InternetGatewayDevice;

import org.bukkit.plugin.java.JavaPlugin;

public class AutoPortForwardMain extends JavaPlugin {
    public Logger log = Logger.getLogger("Minecraft");
    private InetAddress localAddress;
    /**
     * Set only after an addPortMapping call succeeds, so onDisable skips cleanup when nothing was
     * mapped.
     */
    private boolean forwardedport = false;
    /**
     * Overwritten on each loop pass, so after forwardPort it holds the last gateway tried.
     */
    private InternetGatewayDevice device;
    private List<InternetGatewayDevice> mapped = new ArrayList<>();
    public void onEnable() {
        File folder = new File("AutoPortForward");
        if(!folder.exists()) {
            folder.mkdir();
        }
        File jarfile = new File(folder,"sbbi-upnplib-1.0.4.jar");
        log.info("[AutoPortForward] AutoPortForward by portdev version 1.4 loaded");
        int port = getServer().getPort();
        log.info("[AutoPortForward] Forwarding port: " + port);
        forwardPort(port);
    }
    public void forwardPort (int port) {
    	InternetGatewayDevice[] IGDs = null;
        try {
			// Blocks while waiting for gateways to answer discovery, using the given timeout.
			IGDs = InternetGatewayDevice.getDevices(6000);
		} catch (IOException e) {
            log.severe("[AutoPortForward] Error while finding a device to port forward. Disabling");
            this.getServer().getPluginManager().disablePlugin(this);
            return;
		}
    	// Null means no gateway responded within the timeout.
    	if(IGDs == null) {
            log.warning("[AutoPortForward] Failed to find a device, disabling.");
            this.getServer().getPluginManager().disablePlugin(this);
            return;
    	} else {
	    	for (int index = 0; index < IGDs.length; index++) {
	    		InternetGatewayDevice deviced = IGDs[index];
		    	device = deviced;
	            log.info("[AutoPortForward] Attempting to use device: " + device.getIGDRootDevice().modelName);
	            try {
	            // Clears any existing mapping for this port first so the new one does not clash. A
	            // failure here is only logged, since usually no such mapping exists.
	            device.deletePortMapping(null, port, "TCP");
	            } catch (Exception ex) {
                    log.severe("[AutoPortForward] Exception while deleting prior port mapping: ");
                    ex.printStackTrace();
	            }
	            try {
					// If the lookup throws or finds no address, localAddress is null (or the
					// previous value). The getHostAddress call below then throws, which the catch
					// treats as a failed forward.
					localAddress = getFirstNonLoopbackAddress();
				} catch (SocketException ex) {
	                log.severe("[AutoPortForward] Failed to obtain local IP address");
	                ex.printStackTrace();
				}
	            log.info("[AutoPortForward] Attempting to forward port..");
	            try {
					// External and internal ports are the same. A lease duration of 0 asks the
					// gateway for a mapping that does not expire.
					device.addPortMapping("Minecraft Server on port " + port, 
		    				"TCP", null, port, localAddress.getHostAddress(), port, 0);
				} catch (Exception ex) {
	                log.severe("[AutoPortForward] Exception while forwarding port: ");
	                ex.printStackTrace();
	                log.info("[AutoPortForward] Disabling. Failed to forward port.");
	                // Gateways mapped earlier in the loop stay in mapped with the flag set. The
	                // disable triggered here therefore still removes their mappings.
	                this.getServer().getPluginManager().disablePlugin(this);
	                return;
				}
	            forwardedport = true;
	            mapped.add(device);
                log.info("[AutoPortForward] Minecraft server port forwarded on port: "
                		+ " " + port);
	    	}
    	}
    }
    /**
     * Returns the first IPv4 address that is neither loopback nor link-local, in interface
     * enumeration order. Returns null if there is none.
     */
    public InetAddress getFirstNonLoopbackAddress() throws SocketException {
        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
        while (en.hasMoreElements()) {
            NetworkInterface ni = en.nextElement();
            Enumeration<InetAddress> ee = ni.getInetAddresses();
            while (ee.hasMoreElements()) {
                InetAddress ia = ee.nextElement();
                // Skips IPv6, 127.x.x.x and 169.254.x.x addresses, leaving the first address a LAN
                // gateway can route to.
                if (ia instanceof Inet4Address && !ia.isLoopbackAddress() && !ia.isLinkLocalAddress()) {
                    return ia;
                }
            }
        }
        return null;
    }
    public InetAddress getLocalIPAddress() {
    	return localAddress;
    }
    public void onDisable() {
        if(forwardedport) {
            log.info("[AutoPortForward] AutoPortForward disabled. Removing port mapping");
            // Each gateway is tried separately, so one failed removal does not stop cleanup of the
            // rest.
            for (InternetGatewayDevice device : mapped) {
            try {
            // Reads the port again from the server rather than storing it, relying on it matching
            // the port forwarded at enable.
            device.deletePortMapping(null, getServer().getPort(), "TCP");
            } catch (Exception e) { log.severe("[AutoPortForward] Failed to remove port mapping: " + e); }
            }
    		log.info("[AutoPortForward] Done. ");
        }
        log.info("[AutoPortForward] AutoPortForward disabled.");
    }
    public void downloadFile(String address, String path) throws IOException {
     URL url = new URL(address);
     ReadableByteChannel rbc = Channels.newChannel(url.openStream());
     try {
         FileOutputStream fos = new FileOutputStream(path);
         try {
             // A blocking source with a count of Long.MAX_VALUE copies until the stream ends. The
             // output file is closed before the input channel.
             fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
         } finally { fos.close(); }
     } finally { rbc.close(); }
    }
    public static void loadJar(String filename) throws IOException {
        // Fails with ClassCastException, outside the try, when the system loader is not a
        // URLClassLoader.
        URLClassLoader sysloader = (URLClassLoader) ClassLoader
                .getSystemClassLoader();
        Class<?> sysclass = URLClassLoader.class;
        try {
          // addURL is protected, so it is invoked reflectively
          Method method = sysclass.getDeclaredMethod("addURL", new Class[] { URL.class });
          method.setAccessible(true);
          // Once the file's URL is added, classes in that jar can be loaded through the system
          // class loader. Any reflective failure becomes an IOException.
          method.invoke(sysloader, new Object[] { new File(filename).toURI().toURL() });
        } catch (Throwable t) {
          t.printStackTrace();
          throw new IOException("Error, could not add URL to system classloader");
        }
   }
}
