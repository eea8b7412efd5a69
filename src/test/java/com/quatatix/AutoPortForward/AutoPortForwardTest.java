package com.quatatix.AutoPortForward;

import static org.junit.Assert.*;

import java.util.*;
import java.util.logging.*;
import org.junit.Test;
import standin.*;

public class AutoPortForwardTest {
    @Test public void startWithoutGatewayWarnsAndDisables() throws Exception {
        List<String> log = new ArrayList<>();
        Logger.getLogger("Minecraft").addHandler(new ConsoleHandler() { public void publish(LogRecord r) { log.add(r.getMessage()); } });
        Host host = new Host(25565);
        host.enable("target/classes");
        assertTrue(log.toString().contains("Failed to find a device"));
        assertTrue(host.enabled.isEmpty());
    }

    @Test public void forwardsOnEveryGatewayAndRemovesOnStop() throws Exception {
        try (Gateway a = new Gateway(); Gateway b = new Gateway()) {
            Host host = new Host(25570);
            String ip = ((AutoPortForwardMain) host.enable("target/classes")).getLocalIPAddress().getHostAddress();
            for (Gateway gateway : Arrays.asList(a, b))
                assertEquals(ip + ":25570 lease 0 Minecraft Server on port 25570", gateway.mappings.get("TCP 25570"));
            host.stop();
            assertTrue(a.mappings.isEmpty() && b.mappings.isEmpty());
        }
    }
}
