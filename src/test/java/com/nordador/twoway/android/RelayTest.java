/*
 * Runs the app's network jobs against ReplacementServer on loopback: ChannelRefreshTask against
 * its web side, and ClientService, HeartbeatSender and UdpReceiverTask against its voice relay.
 * setUp resets the singletons, starts a fresh server on a free port and points twoway.api.base at
 * it; tearDown destroys any service a test started and then closes the server. A second client is
 * a bare DatagramSocket that joins the home channel, so a test can watch what the app sends and
 * feed it packets. Waiting always goes through Harness.await, so live-data values posted from
 * background threads reach AppState.
 */
package com.nordador.twoway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.nordador.twoway.android.model.Coordinates;
import com.nordador.twoway.android.model.LockState;
import com.nordador.twoway.android.model.QueueHub;
import com.nordador.twoway.android.model.RequestState;
import com.nordador.twoway.android.model.ServerConfig;
import com.nordador.twoway.android.model.UserId;
import com.nordador.twoway.android.network2.ChannelRefreshTask;
import com.nordador.twoway.android.network2.HeartbeatSender;
import com.nordador.twoway.android.network2.UdpReceiverTask;
import com.nordador.twoway.android.service.ClientService;
import com.nordador.twoway.android.state.AppState;
import com.nordador.twoway.android.viewmodel.MainViewModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import server.ReplacementServer;

/** The jobs that talk to the web service and the voice relay, against the replacement on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {

    /**
     * The server is built with this home position, and HOME is the area id ReplacementServer gives
     * it; a local lookup from here is expected to return HOME.
     */
    private static final double HOME_LATITUDE = 46.95;
    private static final double HOME_LONGITUDE = 7.45;
    private static final int HOME = ReplacementServer.areaId(HOME_LATITUDE, HOME_LONGITUDE);

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private ReplacementServer server;
    /**
     * Set only by startService; tearDown destroys it when present.
     */
    private ServiceController<ClientService> service;
    private AppState state;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        state = AppState.getInstance();
        // Port 0 lets the server take a free port, which baseUrl then reports.
        server = new ReplacementServer(0, HOME_LATITUDE, HOME_LONGITUDE);
        System.setProperty("twoway.api.base", server.baseUrl());
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        server.close();
    }

    @Test
    public void looksUpLocalAndFixedChannels() throws Exception {
        // run() is called on the test thread, but the new channel is awaited, so it is expected to
        // reach AppState through the main looper.
        new ChannelRefreshTask().run();
        Harness.await(() -> AppState.getInstance().getChannel().getValue().getUserNumber() == HOME);
        UserId local = AppState.getInstance().getChannel().getValue();
        // The local channel carries the home coordinates, and the relay address resolves to
        // loopback.
        assertEquals(new Coordinates(HOME_LATITUDE, HOME_LONGITUDE), local.getCoordinates());
        assertEquals(loopback, ServerConfig.getInstance().getServerAddress());

        // A local channel elsewhere must be looked up by its own coordinates and get that area's
        // id.
        AppState.getInstance().getChannel().setValue(new UserId(new Coordinates(47.5, 9.0)));
        new ChannelRefreshTask().run();
        Harness.await(() -> AppState.getInstance().getChannel().getValue().getUserNumber()
                == ReplacementServer.areaId(47.5, 9.0));

        // With the address cleared and a fixed channel set, a single run must restore the relay
        // address before it returns, with no waiting.
        ServerConfig.getInstance().setServerAddress(null);
        AppState.getInstance().getChannel().setValue(new UserId(42));
        new ChannelRefreshTask().run();
        assertEquals(loopback, ServerConfig.getInstance().getServerAddress());
    }

    @Test
    public void webServiceErrorsKeepTheServerAddress() throws Exception {
        // A small web service whose status the test switches; the body stays the same.
        HttpServer web = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        AtomicInteger status = new AtomicInteger(400);
        web.createContext("/", exchange -> {
            // The body names the relay as localhost.
            byte[] body = "{\"channelId\": 7, \"serverPublicIp\": \"localhost\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status.get(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        System.setProperty("twoway.api.base", "http://" + loopback.getHostAddress() + ":" + web.getAddress().getPort());
        try {
            AppState.getInstance().getChannel().setValue(new UserId(42));
            new ChannelRefreshTask().run();
            // An error status must leave the relay address unset.
            assertNull(ServerConfig.getInstance().getServerAddress());
            status.set(200);
            new ChannelRefreshTask().run();
            // With status 200 and this same body the address must also stay unset.
            assertNull(ServerConfig.getInstance().getServerAddress());
        } finally {
            // stop(0) closes at once without waiting for open exchanges.
            web.stop(0);
        }
    }

    @Test
    public void heartbeatAnswerReleasesOthersLock() throws Exception {
        startService();
        // Another client is taken to hold the lock; the relay's heartbeat answer must clear it.
        state.getChannelLockState().setValue(LockState.LOCKED_BY_OTHER);
        // The TTL is kept so that its rise shows the answer was read.
        byte ttl = ServerConfig.getInstance().getTtl();
        HeartbeatSender.getInstance().sendHeartbeat();
        Harness.await(() -> state.getChannelLockState().getValue() == LockState.NONE);
        assertTrue(ServerConfig.getInstance().getTtl() > ttl);
    }

    @Test
    public void talkTakesAndReleasesTheLock() throws Exception {
        startService();
        // Callsign 77 joins the home channel first, so it receives what the relay forwards from
        // the app.
        DatagramSocket other = join(77);
        MainViewModel viewModel = new MainViewModel();
        // initialize() must settle the request state to NONE before the button is used.
        viewModel.initialize();
        Harness.await(() -> state.getLockRequestState().getValue() == RequestState.NONE);

        // The first toggle requests the lock, which the relay grants.
        viewModel.handleTalkButtonToggled();
        Harness.await(() -> state.getChannelLockState().getValue() == LockState.LOCK_ACQUIRED);
        // The other client sees a 0x03 packet with 1 in byte 1 while the lock is held, and one
        // with 0 after release.
        assertEquals(1, receive(other, 0x03)[1]);
        // Voice follows; in its 0x02 packet the int at bytes 6 to 9 is the home channel.
        byte[] voice = receive(other, 0x02);
        assertEquals(HOME, ByteBuffer.wrap(voice, 6, 4).getInt());

        viewModel.handleTalkButtonToggled();
        Harness.await(() -> state.getChannelLockState().getValue() == LockState.NONE);
        assertEquals(0, receive(other, 0x03)[1]);
        other.close();
    }

    @Test
    public void otherClientTakesTheChannelAndIsHeard() throws Exception {
        startService();
        AtomicInteger played = new AtomicInteger();
        // Counts the PCM bytes the app writes to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
        DatagramSocket other = join(77);
        // 18 bytes: type 1, callsign 77, HOME, the long 5 and a final byte 0; the relay's 0x01
        // reply is expected to carry the 5 little-endian at bytes 9 to 16.
        send(other, ByteBuffer.allocate(18).put((byte) 1).putInt(77).putInt(HOME).putLong(5).put((byte) 0));
        assertEquals(5, ByteBuffer.wrap(receive(other, 0x01), 9, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
        // The app must then show the channel as locked by the other client.
        Harness.await(() -> state.getChannelLockState().getValue() == LockState.LOCKED_BY_OTHER);

        byte[] frame = new byte[50];
        // 480 bytes of silent PCM are encoded into one 50-byte frame.
        com.googlecode.androidilbc.Codec.instance().encode(new byte[480], 0, 480, frame, 0);
        // 67 bytes = type byte + four ints + the 50-byte frame; the app must decode it and play
        // exactly 480 bytes.
        send(other, ByteBuffer.allocate(67).put((byte) 2).putInt(HOME).putInt(77).putInt(1).putInt(50).put(frame));
        Harness.await(() -> played.get() == 480);

        // The same lock packet with final byte 1 must release the channel.
        send(other, ByteBuffer.allocate(18).put((byte) 1).putInt(77).putInt(HOME).putLong(5).put((byte) 1));
        Harness.await(() -> state.getChannelLockState().getValue() == LockState.NONE);
        other.close();
    }

    @Test
    public void receiverDropsForeignAcksAndShortAudio() throws Exception {
        // The receiver gets its own socket on a free port with a 200 ms receive timeout; no
        // service runs in this test.
        DatagramSocket socket = new DatagramSocket(0, loopback);
        socket.setSoTimeout(200);
        UdpReceiverTask receiver = new UdpReceiverTask(socket);
        new Thread(receiver).start();
        // State against which the packets below are judged: fixed channel 42, a lock request
        // pending and timestamp 9.
        state.getChannel().setValue(new UserId(42));
        state.getLockRequestState().setValue(RequestState.REQUESTED);
        ServerConfig.getInstance().setTimestamp(9L);
        DatagramSocket relay = new DatagramSocket(0, loopback);
        // Connected to the receiver's address so that send() can leave the address out.
        relay.connect(socket.getLocalSocketAddress());

        // Two acks that each match only one of channel 42 and timestamp 9; after both the lock
        // state must still be NONE.
        send(relay, ack(42, 8));
        send(relay, ack(43, 9));
        // Three audio packets that differ in the int set to 42 or 43 and in a trailing length of 0
        // or 1; only one is expected to reach the playback queue.
        send(relay, ByteBuffer.allocate(14).put((byte) 2).put((byte) 0).putInt(1).putInt(42).putInt(0));
        send(relay, ByteBuffer.allocate(15).put((byte) 2).put((byte) 0).putInt(1).putInt(43).putInt(1).put((byte) 9));
        send(relay, ByteBuffer.allocate(15).put((byte) 2).put((byte) 0).putInt(1).putInt(42).putInt(1).put((byte) 9));
        // One payload of one byte arrives, and the second poll finds nothing more.
        byte[] audio = QueueHub.getInstance().getPlaybackQueue().poll(5, TimeUnit.SECONDS);
        assertEquals(1, audio.length);
        assertNull(QueueHub.getInstance().getPlaybackQueue().poll());
        // Idles the looper so that any posted lock change would show; none must.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockState.NONE, state.getChannelLockState().getValue());
        receiver.stop();
        relay.close();
    }

    private static ByteBuffer ack(int channel, long timestamp) {
        // 17 bytes: type 1, channel, the int 3 and the timestamp, all little-endian, unlike the
        // other packets in these tests.
        return ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(channel).putInt(3).putLong(timestamp);
    }

    /** Starts the radio service and waits until the relay has answered its heartbeat on the home channel. */
    private void startService() throws Exception {
        // The service is built and given start command 1 by hand, as ClientService is not started
        // by an activity here.
        service = Robolectric.buildService(ClientService.class).create();
        service.startCommand(0, 1);
        // The TTL is a byte, so rising above −128, its lowest value, means it has changed.
        Harness.await(() -> state.getChannel().getValue().getUserNumber() == HOME
                && ServerConfig.getInstance().getTtl() > -128);
    }

    /** A second client, plain UDP: its heartbeat puts it on the home channel. */
    private DatagramSocket join(int callsign) throws Exception {
        // Connected to the relay port so that send() and receive() need no address.
        DatagramSocket other = new DatagramSocket(0, loopback);
        other.connect(loopback, ReplacementServer.RELAY_PORT);
        // 17 bytes: type 0, callsign, HOME and the long 1.
        send(other, ByteBuffer.allocate(17).put((byte) 0).putInt(callsign).putInt(HOME).putLong(1));
        // The relay's type-0 answer confirms the join before the socket is returned.
        receive(other, 0x00);
        return other;
    }

    private static void send(DatagramSocket socket, ByteBuffer data) throws Exception {
        // Sends the bytes up to the buffer's position, so a packet is exactly as long as what was
        // put.
        socket.send(new DatagramPacket(data.array(), data.position()));
    }

    /** Waits for the next packet of that type while the main looper runs. */
    private static byte[] receive(DatagramSocket socket, int type) throws Exception {
        // A 20 ms timeout keeps each await step short, so the looper keeps turning while the test
        // waits.
        socket.setSoTimeout(20);
        byte[][] found = new byte[1][];
        Harness.await(() -> {
            try {
                // A fresh 512-byte buffer each try; the array returned is that whole buffer, not
                // trimmed to the packet's length.
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                socket.receive(packet);
                // Packets of other types are read and discarded, so they are lost to later calls.
                found[0] = packet.getData()[0] == type ? packet.getData() : null;
            } catch (java.io.IOException timeout) {
                found[0] = null;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
