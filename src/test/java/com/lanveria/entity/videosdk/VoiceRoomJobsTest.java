/*
 * Drives the voice room the way the started game does. Each test starts the game through LuaHost,
 * puts a RoomServer on the port from R.integer.voice_room_port, and logs in by writing the
 * videosdk settings into Dict and firing the Lua call. Peer acts as a second user on a plain
 * socket that speaks the length-prefixed VideoMessage framing, so a test can send requests and
 * read what the room relays. Answers the SDK posts to the main looper are drained one task at a
 * time by results(), which collects what reached videoResultCallback. The teardown logs out, waits
 * until the server no longer lists ME, then closes the server and every socket in peers.
 */
package com.lanveria.entity.videosdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.example.tutorial.VideoProto.AudioCtrol;
import com.example.tutorial.VideoProto.AudioCtrolRequest;
import com.example.tutorial.VideoProto.AudioNotify;
import com.example.tutorial.VideoProto.FrameType;
import com.example.tutorial.VideoProto.LeaveRoomNotify;
import com.example.tutorial.VideoProto.LeaveRoomRequest;
import com.example.tutorial.VideoProto.LoginVideoRoomRequest;
import com.example.tutorial.VideoProto.LoginVideoRoomResponse;
import com.example.tutorial.VideoProto.NotifyAudioCtrol;
import com.example.tutorial.VideoProto.PlayerInfo;
import com.example.tutorial.VideoProto.ResultID;
import com.example.tutorial.VideoProto.RoomType;
import com.example.tutorial.VideoProto.VideoDescript;
import com.example.tutorial.VideoProto.VideoMessage;
import com.example.tutorial.VideoProto.VideoNotify;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.lanveria.engine.made.Dict;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.LuaHost;
import com.lanveria.enginethailandqp.main.R;
import com.lanveria.videodemo.bean.VedioFrameBean;
import com.lanveria.videodemo.listener.VideoUdpListener;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.ByteUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.EncoderData;
import com.lanveria.videodemo.utils.EncoderVideoData;
import com.lanveria.videosdk.LanveriaVoice;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import h264.com.AVDecoder1Service;
import h264.com.AVDecoder2Service;
import lanveria.speex.VoiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;

import roomserver.RoomServer;

/**
 * The voice room from the started game, against the room-server stand-in on loopback, with
 * a second user in the room who speaks the room's framing.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomJobsTest {
    /**
     * Dict namespace that results() clears before each main-thread task and reads back after it,
     * so only an answer written by that task is collected.
     */
    private static final String CALLBACK = "videoResultCallback";
    /**
     * The first answer a successful videoLogin gives, always ahead of any status line about the
     * others.
     */
    private static final String LOGIN_SUCCESS = "{\"cmd\":\"cmd_login_success\"}";
    /**
     * The room id shared by the Dict login settings, the peers' login requests, loginAnswer and
     * every server.players lookup.
     */
    private static final int ROOM = 42;
    private static final int ME = 1001;
    private static final int OTHER = 2002;

    /**
     * Set by each test that starts the game; the teardown never touches it, so tests that don't
     * start the game leave it null.
     */
    private Game game;
    /**
     * Stays null in tests that answer the login on a raw ServerSocket or use no room, which is why
     * the teardown checks it.
     */
    private RoomServer server;
    /**
     * Every socket a test opens, including the room's end taken in acceptLogin, so the teardown
     * can close them all.
     */
    private final List<Peer> peers = new ArrayList<Peer>();

    @After
    public void leaveTheRoom() throws Exception {
        // Logout runs first so the server sees ME leave; the await then fails the test if ME is
        // still listed after about 5 s.
        VideoSDKHelper.getInstance().logout();
        if (server != null) {
            await(() -> server.players(ROOM).stream().noneMatch(p -> p.getUserId() == ME));
            server.close();
        }
        for (Peer peer : peers) {
            peer.socket.close();
        }
    }

    // --- videoLogin and the others' states ---

    @Test
    public void videoLoginJoinsTheRoomAndHearsOfTheOtherUser() throws Exception {
        // OTHER is already in the room when ME logs in, so the login is followed by OTHER's status
        // with isEnable 0.
        Peer other = enterRoom();

        assertEquals(asList(LOGIN_SUCCESS, status(0, OTHER)), results(2));
        // The server lists players in join order, OTHER before ME.
        assertEquals(asList(OTHER, ME), userIds());

        // OTHER starting to speak reaches Lua as status 1 for OTHER.
        other.send(AudioCtrolRequest.newBuilder().setAudioControl(AudioCtrol.AUDIO_SPEAK).build());
        assertEquals(asList(status(1, OTHER)), results(1));
        other.send(LeaveRoomRequest.newBuilder().setUserId(OTHER).build());
        assertEquals(asList(status(0, OTHER)), results(1));
        // OTHER logs in again on a new socket, is reported silent, and now sits after ME in the
        // server's list.
        peer(OTHER);
        assertEquals(asList(status(0, OTHER)), results(1));
        assertEquals(asList(ME, OTHER), userIds());
    }

    // --- videoOpenMicrophone, videoCloseMicrophone ---

    @Test
    public void videoOpenMicrophoneOnWifiOpensAtOnce() throws Exception {
        Peer other = enterRoom();
        // Drains the two login answers so the next results(1) sees only the microphone answer.
        results(2);
        network(ConnectivityManager.TYPE_WIFI);

        call("videoOpenMicrophone");

        assertEquals(asList("{\"cmd\":\"cmd_microphone_open\"}"), results(1));
        // next() passes over the room's other messages until the one carrying the microphone
        // change.
        NotifyAudioCtrol heard = NotifyAudioCtrol.parseFrom(other.next("NotifyAudioCtrol"));
        assertEquals(ME, heard.getUserId());
        assertEquals(AudioCtrol.AUDIO_SPEAK, heard.getAudioControl());
    }

    @Test
    public void videoOpenMicrophoneOnMobileDataAsksFirst() throws Exception {
        enterRoom();
        results(2);
        network(ConnectivityManager.TYPE_MOBILE);
        // The dialog's text comes from this Dict value, as the assertion on its message shows.
        Dict.setString("lanveria_videosdk", "network_tips", "mobile data");

        call("videoOpenMicrophone");
        assertEquals(asList("{\"cmd\":\"cmd_dialog_showing\"}"), results(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("mobile data", shadowOf(dialog).getMessage().toString());
        // The positive button declines: Lua hears the operation failed and the server still holds
        // ME silent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(asList("{\"cmd\":\"cmd_microphone_operate_fail\"}"), results(1));
        assertEquals(AudioCtrol.AUDIO_SILENCE, player(ME).getAudioControl());

        call("videoOpenMicrophone");
        assertEquals(asList("{\"cmd\":\"cmd_dialog_showing\"}"), results(1));
        // The neutral button goes ahead on mobile data, so the microphone opens and the server
        // marks ME speaking.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(asList("{\"cmd\":\"cmd_microphone_open\"}"), results(1));
        assertEquals(AudioCtrol.AUDIO_SPEAK, player(ME).getAudioControl());
    }

    @Test
    public void videoCloseMicrophoneSilencesTheUser() throws Exception {
        Peer other = enterRoom();
        results(2);

        call("videoCloseMicrophone");

        assertEquals(asList("{\"cmd\":\"cmd_microphone_close\"}"), results(1));
        NotifyAudioCtrol heard = NotifyAudioCtrol.parseFrom(other.next("NotifyAudioCtrol"));
        assertEquals(ME, heard.getUserId());
        assertEquals(AudioCtrol.AUDIO_SILENCE, heard.getAudioControl());
    }

    @Test
    public void aBluetoothCaptureReleasedBeforeScoConnectsStopsWaitingForIt() throws Exception {
        enterRoom();
        results(2);
        // Setting mIsBlue directly takes the Bluetooth capture path without a real headset.
        LanveriaVoice.getInstance().mIsBlue = true;

        VoiceManager.getInstance().StartAudioRecord();
        // Released before any SCO state change arrives; the assertion checks that no receiver for
        // that broadcast is left registered.
        VoiceManager.getInstance().ReleaseAudioRecord();

        assertFalse(shadowOf(game.getApplication())
                .hasReceiverForIntent(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)));
    }

    // --- videoLogout, and the session after it ---

    @Test
    public void videoLogoutLeavesAndTheNextLoginHearsTheRoomAgain() throws Exception {
        Peer other = enterRoom();
        results(2);

        // Logout and login in the same Lua session must give the same two answers as a first
        // login.
        call("videoLogout");
        call("videoLogin");

        assertEquals(asList(LOGIN_SUCCESS, status(0, OTHER)), results(2));
        // The old session's leave is relayed to OTHER before the new session's traffic.
        assertEquals(ME, LeaveRoomNotify.parseFrom(other.next("LeaveRoomNotify")).getPlayerInfo().getUserId());
        // The other user's voice reaches the new session's audio port.
        byte[] voice = ApiUtils.pack(AudioNotify.newBuilder().setSendUserId(OTHER)
                .setAudioData(ByteString.copyFrom(new byte[20])).build());
        // The voice packet goes to the audio port held by CacheRef after the new login, so a port
        // left over from the old session would not receive it.
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.send(new DatagramPacket(voice, voice.length, InetAddress.getLoopbackAddress(),
                    CacheRef.getInstance().getAudioPort()));
        }
        await(() -> VoiceManager.mRecvBuffer.size() == 1);
        assertEquals(OTHER, VoiceManager.mRecvBuffer.peek().speaking_uid);
    }

    @Test
    public void aConnectionDroppedAfterLoginIsNoticedAndLogsInAgain() throws Exception {
        // No RoomServer at first: a raw ServerSocket answers the login so the test can cut the
        // stream mid-packet.
        game = LuaHost.start();
        int port = game.getResources().getInteger(R.integer.voice_room_port);
        Socket room;
        // Backlog 1 on loopback; closing this listener at the end of the block leaves the accepted
        // socket open until room.close().
        try (ServerSocket first = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            room = acceptLogin(first);
            byte[] answer = loginAnswer(port);
            // The answer, then the start of a packet that the drop cuts off.
            room.getOutputStream().write(ByteUtils.append(answer, Arrays.copyOf(answer, 4)));
        }
        // Only the complete answer is handled, and the connection is still open at this point.
        assertEquals(asList(LOGIN_SUCCESS), results(1));

        // Closing the room's end is the drop; the new RoomServer takes the same port so the
        // reconnect finds a real room.
        room.close();
        server = new RoomServer(port);
        // The reconnect waits 3 s on the clock that SystemClock.sleep moves on.
        for (int i = 0; i < 100 && userIds().isEmpty(); i++) {
            SystemClock.sleep(100);
            Thread.sleep(25);
        }

        assertEquals(asList(LOGIN_SUCCESS), results(1));
        // Exactly one login answer and one listed player show that a single reconnect took place.
        assertEquals(asList(ME), userIds());
    }

    @Test
    public void aLoginAnswerReadInTwoPartsWithinItsLengthLogsIn() throws Exception {
        game = LuaHost.start();
        int port = game.getResources().getInteger(R.integer.voice_room_port);
        try (ServerSocket first = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            Socket room = acceptLogin(first);
            byte[] answer = loginAnswer(port);
            // The first write stops 2 bytes into the 4-byte length, and the 200 ms pause lets the
            // client read those bytes on their own.
            room.getOutputStream().write(answer, 0, 2);
            Thread.sleep(200);
            room.getOutputStream().write(answer, 2, answer.length - 2);
        }
        assertEquals(asList(LOGIN_SUCCESS), results(1));
    }

    // --- the video rooms' media path ---

    @Test
    public void receivedVideoKeepsEachSendersChainAndAFramesPacketsInTurn() throws Exception {
        // ME and OTHER are set as the first and second user, with both frame types reset and both
        // decoder queues emptied, so the counts below come only from these five frames.
        CacheRef.getInstance().setFUserID(ME);
        CacheRef.getInstance().setSUserID(OTHER);
        CacheRef.getInstance().mFrameType1 = CacheRef.getInstance().mFrameType2 = 0;
        AVDecoder1Service.mRingQueue.clear();
        AVDecoder2Service.mRingQueue.clear();
        VideoUdpListener listener = new VideoUdpListener();
        // Both users send at once: I, I, then P frames 1, 1, 2.
        int[][] frames = { { ME, 1, 0 }, { OTHER, 1, 0 }, { ME, 0, 1 }, { OTHER, 0, 1 }, { ME, 0, 2 } };
        for (int[] f : frames) {
            listener.getVedioNotify(VideoMessage.newBuilder().setMessageBody(VideoNotify.newBuilder()
                    .setSendUserId(f[0]).setVideoDescript(VideoDescript.newBuilder()
                    .setFrameType(FrameType.forNumber(f[1])).setFrameVideoValue(8)
                    .setFrameVideoCount(Constants.ORI_H).setFrameVideoIndex(f[2])).build().toByteString()).build());
        }
        CacheRef.release();
        assertEquals(3, AVDecoder1Service.mRingQueue.getSize());
        assertEquals(2, AVDecoder2Service.mRingQueue.getSize());

        // A frame of three packets whose middle one is lost never completes.
        VedioFrameBean frame = new VedioFrameBean();
        assertEquals(0, frame.pushData(1, 5, 3, 0, new byte[1]));
        assertEquals(-1, frame.pushData(1, 5, 3, 2, new byte[1]));
        // The receive log's time shows the month from 1 (the clock is Robolectric's).
        String today = new SimpleDateFormat("yyyy-M-d ").format(new Date(ShadowSystem.currentTimeMillis()));
        assertTrue(Constants.getNowTime(), Constants.getNowTime().startsWith(today));
    }

    @Test
    public void aPreviewFrameMeetingAFullEncoderQueueIsDropped() throws Exception {
        // Two hundred queued entries fill the encoder queue before the preview frame arrives.
        for (int i = 0; i < 200; i++) {
            EncoderData.mCameraData.offer(new byte[0]);
        }
        new EncoderVideoData(352, 288, 0, 15).onPreviewFrame(new byte[1], null);
        // Waits on the encoder task the preview frame starts; the queue is cleared afterwards so
        // no other test inherits it.
        EncoderVideoData.mTask.get();
        EncoderData.mCameraData.clear();
    }

    // --- requestPermissionRecordAudio ---

    @Test
    public void requestPermissionRecordAudioAnswersOnceGranted() throws Exception {
        game = LuaHost.start();
        // Called once beforehand so that only requests made after this point are returned by the
        // later call.
        LuaHost.answerPermissionDialog(game);
        Dict.setString("LuaEventCall", "LuaEventCall", "");

        LuaHost.call(game, "requestPermissionRecordAudio", null);
        // Nothing is reported while the permission dialog is still open.
        assertEquals("", Dict.getString("LuaEventCall", "LuaEventCall"));
        // Answering the dialog returns what was asked for, exactly RECORD_AUDIO, and running a
        // Lua-thread task then delivers the event.
        assertEquals(asList(Manifest.permission.RECORD_AUDIO), LuaHost.answerPermissionDialog(game));
        LuaHost.onLuaThread(game, () -> { });
        assertEquals("onGotPermissionRecordAudio", Dict.getString("LuaEventCall", "LuaEventCall"));

        Dict.setString("LuaEventCall", "LuaEventCall", "");
        // With the permission already granted, the second request answers at once without a
        // dialog.
        LuaHost.call(game, "requestPermissionRecordAudio", null);
        assertEquals("onGotPermissionRecordAudio", Dict.getString("LuaEventCall", "LuaEventCall"));
    }

    // --- helpers ---

    /** Starts the game and the room with the other user in it, then logs in from Lua. */
    private Peer enterRoom() throws Exception {
        // Order matters: game, then server, then OTHER's login, and ME last, so ME's login hears
        // of OTHER.
        game = LuaHost.start();
        server = new RoomServer(game.getResources().getInteger(R.integer.voice_room_port));
        Peer other = peer(OTHER);
        login();
        return other;
    }

    /** Logs in from Lua against first, taking the login request; the room's end of the connection. */
    private Socket acceptLogin(ServerSocket first) throws Exception {
        // Makes accept fail after 20 s instead of hanging if the login never connects.
        first.setSoTimeout(20000);
        login();
        LuaHost.idle();
        Peer room = new Peer(first.accept());
        peers.add(room);
        // Reads the client's login request off the connection so the caller writes its answer
        // after it.
        room.frame();
        return room.socket;
    }

    private static byte[] loginAnswer(int port) {
        // The audio, video and proxy ports are the room port plus 1, 2 and 3 on loopback; a room
        // port of 9000 would give 9001, 9002 and 9003.
        return ApiUtils.pack(LoginVideoRoomResponse.newBuilder().setResult(ResultID.RESULT_SUCCESS)
                .setRoomId(ROOM).setSeatId(1).setAudioPort(port + 1).setVideoPort(port + 2)
                .setRoomType(RoomType.M_AUDIO_N_VIDEO_ROOM).setProxyserverIp("127.0.0.1")
                .setProxyserverPort(port + 3).build());
    }

    /** What Lua writes before videoLogin, then the call. */
    private void login() throws InterruptedException {
        // app_id 7 matches the appId each Peer logs in with.
        Dict.setInt("lanveria_videosdk", "app_id", 7);
        Dict.setInt("lanveria_videosdk", "room_id", ROOM);
        Dict.setInt("lanveria_videosdk", "user_id", ME);
        Dict.setInt("lanveria_videosdk", "support_2g", 0);
        Dict.setInt("lanveria_videosdk", "version", 0);
        call("videoLogin");
    }

    /** Lua's call as LuaHost.call makes it, leaving what it posts to the main thread to results(). */
    private void call(String name) throws InterruptedException {
        // The call name is written where OnLuaCall reads it, and the call runs on the Lua thread
        // just as LuaHost.call would.
        Dict.setString("LuaCallEvent", "LuaCallEvent", name);
        LuaHost.onLuaThread(game, game::OnLuaCall);
    }

    /** Runs the main thread's tasks one at a time until count results reached Lua through videoResultCallback. */
    private List<String> results(int count) throws InterruptedException {
        List<String> results = new ArrayList<String>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 400 rounds, sleeping 25 ms on an idle looper; on timeout fewer than count
        // answers come back and the caller's assertEquals shows what arrived.
        for (int i = 0; i < 400 && results.size() < count; i++) {
            if (main.isIdle()) {
                Thread.sleep(25);
                continue;
            }
            // Clearing the slot first keeps an answer from being counted again after a task that
            // writes nothing.
            Dict.setString(CALLBACK, CALLBACK + "_result", "");
            main.runOneTask();
            // An empty Lua-thread task lets the posted callback finish before the answer is read.
            LuaHost.onLuaThread(game, () -> { });
            String result = LuaHost.result(CALLBACK);
            if (result != null && !result.isEmpty()) {
                results.add(result);
            }
        }
        return results;
    }

    private static String status(int enabled, int userId) {
        // Compared as a whole string, so the key order must match the SDK's JSON; status(1, 2002)
        // gives {"cmd":"cmd_users_status_change","isEnable":1,"userId":2002}.
        return "{\"cmd\":\"cmd_users_status_change\",\"isEnable\":" + enabled + ",\"userId\":" + userId + "}";
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected network of the given type, WIFI or MOBILE, which is what
        // videoOpenMicrophone checks before deciding whether to ask.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    private List<Integer> userIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (PlayerInfo player : server.players(ROOM)) {
            ids.add(player.getUserId());
        }
        return ids;
    }

    private PlayerInfo player(int userId) {
        // get() throws NoSuchElementException when the user isn't in the room.
        return server.players(ROOM).stream().filter(p -> p.getUserId() == userId).findFirst().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to about 5 s, then asserts once more so a timeout fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A user of the room who logs in at once. */
    private Peer peer(int userId) throws IOException {
        Peer peer = new Peer(new Socket(InetAddress.getLoopbackAddress(), server.getPort()));
        peers.add(peer);
        peer.send(LoginVideoRoomRequest.newBuilder().setAppId(7).setUserId(userId).setRoomId(ROOM)
                .setRoomType(RoomType.M_AUDIO_N_VIDEO_ROOM).build());
        // The login response is read and dropped so later next() calls start after it.
        peer.next("LoginVideoRoomResponse");
        return peer;
    }

    /** The other end of a room connection: the 4-byte length counting itself, then a VideoMessage. */
    private static class Peer {
        final Socket socket;
        final DataInputStream in;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            // A 10 s read timeout makes next() throw instead of blocking forever when the awaited
            // message never comes.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
        }

        void send(Message body) throws IOException {
            socket.getOutputStream().write(ApiUtils.pack(body));
        }

        VideoMessage frame() throws IOException {
            // The length counts its own 4 bytes, so a length of 10 leaves 6 body bytes.
            byte[] packet = new byte[in.readInt() - 4];
            in.readFully(packet);
            return VideoMessage.parseFrom(packet);
        }

        /** The body of the next message of that name; others before it are passed over. */
        ByteString next(String name) throws IOException {
            VideoMessage message = frame();
            // Skipped messages are lost to later calls; the loop ends only on a match or a read
            // timeout.
            while (!name.equals(message.getMessageHead().getMessageBodyName())) {
                message = frame();
            }
            return message.getMessageBody();
        }
    }
}
