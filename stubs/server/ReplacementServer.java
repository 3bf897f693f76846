/*
 * Two loops share one object: the HttpServer threads answer channel lookups, and a daemon thread
 * reads datagrams and passes each to handle, which is synchronized so the client and channel maps
 * change under one lock. A lookup needs an integer callsign; the plain one echoes the requested
 * id, the local one turns the given coordinates, or the home point when neither is given, into an
 * area id, and any parse failure gets a 400. A datagram is picked by its first byte and its
 * length. A heartbeat records the sender and returns a wrapping counter, lock flags and the time.
 * A lock request with flag 0 takes a free channel, raising its generation and local id and telling
 * the other members, then acks; flag 1 from the holder frees it. Audio is relayed only from the
 * holder and only when its declared length matches the packet.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Replacement for the two servers the app talks to, which can't be had here: the web service that
 * names the channel and its voice server (WebServiceClient), and the UDP voice relay on port 7980
 * (ServerConfig) that answers heartbeats, grants the channel lock and relays voice to the other
 * clients of the channel. Both listen on the loopback address only.
 *
 * Start: java -cp target/classes server.ReplacementServer [httpPort] [homeLatitude] [homeLongitude]
 */
public class ReplacementServer implements Runnable {

    public static final int RELAY_PORT = 7980;
    /** Local channel areas are this many degrees wide: about 40 km, twice the 20 km radius. */
    private static final double AREA_DEGREES = 0.36;

    private final InetAddress address = InetAddress.getLoopbackAddress();
    private final HttpServer http;
    private final DatagramSocket relay;
    private final double homeLatitude;
    private final double homeLongitude;
    private final Map<Integer, Client> clients = new HashMap<>();
    private final Map<Integer, Channel> channels = new HashMap<>();
    private int lastLocalId;

    private static class Client {
        SocketAddress address;
        int channel;
        byte ttl = -128;
    }

    private static class Channel {
        Integer holder;
        byte generation;
        int localId;
    }

    public ReplacementServer(int httpPort, double homeLatitude, double homeLongitude) throws IOException {
        this.homeLatitude = homeLatitude;
        this.homeLongitude = homeLongitude;
        relay = new DatagramSocket(new InetSocketAddress(address, RELAY_PORT));
        http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        http.createContext("/api/channel/describeChannel", exchange -> describe(exchange, false));
        http.createContext("/api/channel/describeLocalChannel", exchange -> describe(exchange, true));
        http.start();
        Thread relayThread = new Thread(this, "relay");
        relayThread.setDaemon(true);
        relayThread.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        double latitude = args.length > 2 ? Double.parseDouble(args[1]) : 47.3769;
        double longitude = args.length > 2 ? Double.parseDouble(args[2]) : 8.5417;
        ReplacementServer server = new ReplacementServer(port, latitude, longitude);
        System.out.println("Web service at " + server.baseUrl() + ", relay at " + server.address.getHostAddress()
                + ":" + RELAY_PORT);
    }

    /** The base URL that the app's setting twoway.api.base points at. */
    public String baseUrl() {
        return "http://" + address.getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void close() {
        http.stop(0);
        relay.close();
    }

    /** The id of the local channel area around a point. */
    public static int areaId(double latitude, double longitude) {
        int row = (int) Math.floor((latitude + 90) / AREA_DEGREES);
        int column = (int) Math.floor((longitude + 180) / AREA_DEGREES);
        return row * 1000 + column;
    }

    private void describe(HttpExchange exchange, boolean local) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        String body;
        try {
            Integer.parseInt(query.get("callsign"));
            String ip = address.getHostAddress();
            if (!local) {
                int id = Integer.parseInt(query.get("id"));
                body = String.format(Locale.US, "{\"channelId\": %d, \"serverPublicIp\": \"%s\"}", id, ip);
            } else {
                double latitude = homeLatitude;
                double longitude = homeLongitude;
                if (query.containsKey("latitude") || query.containsKey("longitude")) {
                    latitude = Double.parseDouble(query.get("latitude"));
                    longitude = Double.parseDouble(query.get("longitude"));
                }
                body = String.format(Locale.US,
                        "{\"channelId\": %d, \"serverPublicIp\": \"%s\", \"latitude\": %f, \"longitude\": %f}",
                        areaId(latitude, longitude), ip, latitude, longitude);
            }
        } catch (RuntimeException malformed) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while (!relay.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                relay.receive(packet);
                handle(packet);
            } catch (SocketException closed) {
                return;
            } catch (IOException | RuntimeException e) {
                System.err.println("relay: " + e);
            }
        }
    }

    private synchronized void handle(DatagramPacket packet) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
        int type = in.get(0);
        if (type == 0x00 && packet.getLength() == 17) {
            heartbeat(in.getInt(1), in.getInt(5), packet.getSocketAddress());
        } else if (type == 0x01 && packet.getLength() == 18) {
            lock(in.getInt(1), in.getInt(5), in.getLong(9), in.get(17), packet.getSocketAddress());
        } else if (type == 0x02 && packet.getLength() > 17) {
            audio(in.getInt(1), in.getInt(5), in.getInt(9), in.getInt(13), packet);
        }
    }

    private Client join(int callsign, int channel, SocketAddress from) {
        Client client = clients.computeIfAbsent(callsign, key -> new Client());
        client.address = from;
        client.channel = channel;
        return client;
    }

    private void heartbeat(int callsign, int channel, SocketAddress from) throws IOException {
        Client client = join(callsign, channel, from);
        client.ttl = client.ttl == 127 ? -127 : (byte) (client.ttl + 1);
        Integer holder = channels.computeIfAbsent(channel, key -> new Channel()).holder;
        int flags = (holder != null ? 1 : 0) | (holder != null && holder == callsign ? 2 : 0);
        ByteBuffer out = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 0x00).put(client.ttl).put((byte) flags).putInt(channel).putLong(System.currentTimeMillis());
        send(out.array(), from);
    }

    private void lock(int callsign, int channel, long timestamp, byte flag, SocketAddress from) throws IOException {
        join(callsign, channel, from);
        Channel state = channels.computeIfAbsent(channel, key -> new Channel());
        if (flag == 0 && (state.holder == null || state.holder == callsign)) {
            if (state.holder == null) {
                state.holder = callsign;
                state.generation++;
                state.localId = ++lastLocalId;
                announce(channel, state, 1, callsign);
            }
            ByteBuffer ack = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN);
            ack.put((byte) 0x01).putInt(channel).putInt(state.localId).putLong(timestamp);
            send(ack.array(), from);
        } else if (flag == 1 && state.holder != null && state.holder == callsign) {
            state.holder = null;
            announce(channel, state, 0, callsign);
        }
    }

    /** Tells the channel's other clients that the lock was taken (1) or let go (0). */
    private void announce(int channel, Channel state, int locked, int callsign) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 0x03).put((byte) locked).put(state.generation).putInt(channel).putInt(callsign);
        sendToOthers(channel, callsign, out.array());
    }

    private void audio(int channel, int callsign, int localId, int length, DatagramPacket packet) throws IOException {
        Channel state = channels.get(channel);
        if (state == null || state.holder == null || state.holder != callsign || packet.getLength() != length + 17) {
            return;
        }
        ByteBuffer out = ByteBuffer.allocate(length + 14);
        out.put((byte) 0x02).put(state.generation).putInt(localId).putInt(channel).putInt(length);
        out.put(packet.getData(), 17, length);
        sendToOthers(channel, callsign, out.array());
    }

    private void sendToOthers(int channel, int callsign, byte[] data) throws IOException {
        for (Map.Entry<Integer, Client> entry : clients.entrySet()) {
            if (entry.getKey() != callsign && entry.getValue().channel == channel) {
                send(data, entry.getValue().address);
            }
        }
    }

    private void send(byte[] data, SocketAddress to) throws IOException {
        relay.send(new DatagramPacket(data, data.length, to));
    }
}
