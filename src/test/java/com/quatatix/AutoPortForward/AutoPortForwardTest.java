/*
 * Runs the plugin inside the test host and checks four behaviours. With no gateway, enabling logs
 * a failure, the plugin disables itself, and its folder is still created. With two gateways, both
 * get the same TCP mapping of the server port, and stopping the host removes both. downloadFile
 * copies a file URL byte for byte. loadJar makes a jar's entries visible through the system class
 * loader.
 */
package com.quatatix.AutoPortForward;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;
import java.util.logging.*;
import org.junit.Test;
import standin.*;

public class AutoPortForwardTest {
    @Test public void startWithoutGatewayWarnsAndDisables() throws Exception {
        List<String> log = new ArrayList<>();
        // Collects every message sent to the "Minecraft" logger, so the test can search for the
        // warning text.
        Logger.getLogger("Minecraft").addHandler(new ConsoleHandler() { public void publish(LogRecord r) { log.add(r.getMessage()); } });
        Host host = new Host(25565);
        host.enable("target/classes");
        assertTrue(log.toString().contains("Failed to find a device"));
        // An empty enabled list means the plugin called disablePlugin on its host during onEnable.
        assertTrue(host.enabled.isEmpty() && new File("AutoPortForward").isDirectory());
    }

    @Test public void forwardsOnEveryGatewayAndRemovesOnStop() throws Exception {
        try (Gateway a = new Gateway(); Gateway b = new Gateway()) {
            Host host = new Host(25570);
            // The plugin's own local address must equal the client address each gateway recorded.
            String ip = ((AutoPortForwardMain) host.enable("target/classes")).getLocalIPAddress().getHostAddress();
            for (Gateway gateway : Arrays.asList(a, b))
                assertEquals(ip + ":25570 lease 0 Minecraft Server on port 25570", gateway.mappings.get("TCP 25570"));
            host.stop();
            assertTrue(a.mappings.isEmpty() && b.mappings.isEmpty());
        }
    }

    @Test public void downloadFileCopiesAllBytes() throws Exception {
        Path from = Files.createTempFile(null, null), to = Files.createTempFile(null, null);
        // The array holds 2^24 + 1 = 16,777,217 bytes, so the last byte falls just past a 16 MiB
        // boundary.
        byte[] data = new byte[(1 << 24) + 1];
        new Random().nextBytes(data);
        Files.write(from, data);
        new AutoPortForwardMain().downloadFile(from.toUri().toString(), to.toString());
        assertArrayEquals(data, Files.readAllBytes(to));
    }

    @Test public void loadJarMakesItsResourcesLoadable() throws Exception {
        File jar = File.createTempFile("apf", ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("apf-loaded.txt"));
        }
        AutoPortForwardMain.loadJar(jar.getPath());
        assertNotNull(ClassLoader.getSystemResource("apf-loaded.txt"));
    }
}
