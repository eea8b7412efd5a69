// Stand-in for a UPnP Internet gateway, with a real table of port mappings.
package standin;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class Gateway implements Closeable {
    static final String U = "urn:schemas-upnp-org:", IGD = U + "device:InternetGatewayDevice:1",
        SPEC = "<specVersion><major>1</major><minor>0</minor></specVersion>", KEY = "NewRemoteHost NewExternalPort NewProtocol";
    /** "CLIENT:PORT lease SECONDS DESCRIPTION", keyed "PROTOCOL EXTERNALPORT". */
    public final Map<String, String> mappings = new ConcurrentHashMap<>();
    private final HttpServer http = HttpServer.create(new InetSocketAddress(0), 0);
    private final MulticastSocket ssdp = new MulticastSocket(1900);
    private final int port = http.getAddress().getPort();

    public Gateway() throws IOException {
        http.createContext("/", this::answer);
        http.start();
        ssdp.joinGroup(InetAddress.getByName("239.255.255.250"));
        new Thread(this::answerSearches).start();
    }

    void answerSearches() {
        try {
            for (DatagramPacket p = new DatagramPacket(new byte[2048], 2048);;) {
                ssdp.receive(p);
                // Only searches naming the gateway device type get a reply, while a UPnP device
                // also answers ssdp:all and upnp:rootdevice searches.
                if (!new String(p.getData(), 0, p.getLength()).matches("(?s)M-SEARCH .*" + IGD + ".*")) continue;
                // The searcher is on this machine, so its address is ours.
                byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + IGD + "\r\nUSN: uuid:gateway-" + port + "::" + IGD
                    + "\r\nLOCATION: http://" + p.getAddress().getHostAddress() + ":" + port + "/\r\nSERVER: stand-in\r\n\r\n").getBytes();
                Thread.sleep(200); // as MX allows
                ssdp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            }
        } catch (Exception closed) {}
    }

    void answer(HttpExchange x) throws IOException {
        String r, error = null;
        if (x.getRequestMethod().equals("POST")) {
            Map<String, String> a = new HashMap<>();
            Matcher m = Pattern.compile("<(New\\w+)>([^<]*)<").matcher(new Scanner(x.getRequestBody()).useDelimiter("\\A").next());
            while (m.find()) a.put(m.group(1), m.group(2));
            String act = x.getRequestHeaders().getFirst("SOAPACTION").replaceAll(".*#|\"", ""), key = a.get("NewProtocol") + " " + a.get("NewExternalPort");
            // Any action other than DeletePortMapping is handled as AddPortMapping. Leases are
            // kept but never expire, unlike a UPnP gateway, which rejects unknown actions and
            // drops a mapping when its nonzero lease ends.
            if (act.equals("DeletePortMapping")) error = mappings.remove(key) == null ? "714 NoSuchEntryInArray" : null;
            else if (a.get("NewInternalClient").matches("\\d+(\\.\\d+){3}")) mappings.put(key, a.get("NewInternalClient") + ":"
                + a.get("NewInternalPort") + " lease " + a.get("NewLeaseDuration") + " " + a.get("NewPortMappingDescription"));
            else error = "402 Invalid Args";
            if (error == null) System.out.println("Gateway " + port + ": " + act + " " + key + " " + a);
            r = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + (error == null ? "<" + act + "Response/>" : "<s:Fault><detail><errorCode>"
                + error.replaceFirst(" ", "</errorCode><errorDescription>") + "</errorDescription></detail></s:Fault>")
                + "</s:Body></s:Envelope>";
        } else r = x.getRequestURI().getPath().equals("/scpd") ? "<scpd>" + SPEC + "<actionList>" + action("AddPortMapping", KEY
            + " NewInternalPort NewInternalClient NewEnabled NewPortMappingDescription NewLeaseDuration") + action("DeletePortMapping", KEY)
            + "</actionList><serviceStateTable/></scpd>" : "<root>" + SPEC + device("InternetGatewayDevice", "", device("WANDevice", "", device("WANConnectionDevice",
            "<service><serviceType>" + U + "service:WANIPConnection:1</serviceType><SCPDURL>/scpd</SCPDURL><controlURL>/</controlURL></service>", ""))) + "</root>";
        x.sendResponseHeaders(error == null ? 200 : 500, r.length());
        x.getResponseBody().write(r.getBytes());
        x.close();
    }

    String device(String type, String services, String devices) {
        return "<device><deviceType>" + U + "device:" + type + ":1</deviceType><friendlyName>" + type + "</friendlyName><modelName>Stand-in " + type
            + "</modelName><UDN>uuid:" + type + "-" + port + "</UDN><serviceList>" + services + "</serviceList><deviceList>" + devices + "</deviceList></device>";
    }

    static String action(String name, String args) {
        return "<action><name>" + name + "</name><argumentList>" + args.replaceAll("(\\w+) ?", "<argument><name>$1</name><direction>in</direction></argument>")
            + "</argumentList></action>";
    }

    public void close() { http.stop(0); ssdp.close(); }

    public static void main(String[] args) throws IOException { System.out.println("Gateway " + new Gateway().port + " is up"); }
}
