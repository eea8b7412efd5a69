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
}
