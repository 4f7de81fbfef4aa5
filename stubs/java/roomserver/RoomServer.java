package roomserver;

import com.example.tutorial.VideoProto.AudioCtrol;
import com.example.tutorial.VideoProto.AudioCtrolRequest;
import com.example.tutorial.VideoProto.AudioCtrolResponse;
import com.example.tutorial.VideoProto.EnterRoomNotify;
import com.example.tutorial.VideoProto.LeaveRoomNotify;
import com.example.tutorial.VideoProto.LoginVideoRoomRequest;
import com.example.tutorial.VideoProto.LoginVideoRoomResponse;
import com.example.tutorial.VideoProto.MessageHead;
import com.example.tutorial.VideoProto.NotifyAudioCtrol;
import com.example.tutorial.VideoProto.PlayerInfo;
import com.example.tutorial.VideoProto.ResultID;
import com.example.tutorial.VideoProto.RoomType;
import com.example.tutorial.VideoProto.VideoMessage;
import com.google.protobuf.Message;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the voice room server (a game's server, not rebuilt). It speaks the client's TCP
 * framing: a 4-byte big-endian length counting itself, then a VideoMessage whose head names the
 * body. A login gets the room's other players, the seat, the media ports (the room port + 1 for
 * audio, + 2 for video, + 3 for the voice proxy) and the heartbeat period, and the others hear of
 * the entry; a mic control request gets its response and the others hear of it; leaving, or
 * dropping the connection, tells the others. Rooms live in memory. It relays no media.
 *
 * Run: java -cp target/classes:PROTOBUF_JAR roomserver.RoomServer [port] (README, "Stand-ins").
 */
public class RoomServer implements Closeable {
    private static final int HEART_BEAT_SECONDS = 10;
    private final ServerSocket mServer;
    private final Map<Integer, List<Member>> mRooms = new HashMap<Integer, List<Member>>();

    public RoomServer(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mServer.isClosed()) {
                    try {
                        Member member = new Member(mServer.accept());
                        Thread thread = new Thread(member, "room-member");
                        thread.setDaemon(true);
                        thread.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "room-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        synchronized (mRooms) {
            for (List<Member> room : mRooms.values()) {
                for (Member member : room) {
                    member.mSocket.close();
                }
            }
            mRooms.clear();
        }
    }

    /** The players in a room, in seat order. */
    public List<PlayerInfo> players(int roomId) {
        List<PlayerInfo> players = new ArrayList<PlayerInfo>();
        synchronized (mRooms) {
            List<Member> room = mRooms.get(roomId);
            if (room != null) {
                for (Member member : room) {
                    players.add(member.mInfo);
                }
            }
        }
        return players;
    }

    private class Member implements Runnable {
        final Socket mSocket;
        final DataOutputStream mOut;
        PlayerInfo mInfo;
        int mRoomId;

        Member(Socket socket) throws IOException {
            mSocket = socket;
            mOut = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                while (true) {
                    int length = in.readInt();
                    if (length < 4) {
                        break;
                    }
                    byte[] packet = new byte[length - 4];
                    in.readFully(packet);
                    VideoMessage message = VideoMessage.parseFrom(packet);
                    String name = message.getMessageHead().getMessageBodyName();
                    if ("LoginVideoRoomRequest".equals(name)) {
                        login(LoginVideoRoomRequest.parseFrom(message.getMessageBody()));
                    } else if ("AudioCtrolRequest".equals(name)) {
                        audioControl(AudioCtrolRequest.parseFrom(message.getMessageBody()));
                    } else if ("LeaveRoomRequest".equals(name)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                leave();
                try {
                    mSocket.close();
                } catch (IOException e) {
                }
            }
        }

        private void login(LoginVideoRoomRequest request) throws IOException {
            leave();
            List<PlayerInfo> others = new ArrayList<PlayerInfo>();
            synchronized (mRooms) {
                List<Member> room = mRooms.get(request.getRoomId());
                if (room == null) {
                    room = new ArrayList<Member>();
                    mRooms.put(request.getRoomId(), room);
                }
                int seat = 1;
                for (Member member : room) {
                    if (member.mInfo.getUserId() == request.getUserId()) {
                        member.mSocket.close();
                    }
                }
                room.removeIf(member -> member.mInfo.getUserId() == request.getUserId());
                for (Member member : room) {
                    others.add(member.mInfo);
                    seat = Math.max(seat, member.mInfo.getSeatId() + 1);
                }
                mRoomId = request.getRoomId();
                mInfo = PlayerInfo.newBuilder().setUserId(request.getUserId()).setUserName("user" + request.getUserId())
                        .setSeatId(seat).setAudioControl(AudioCtrol.AUDIO_SILENCE).build();
                room.add(this);
            }
            int port = getPort();
            send(LoginVideoRoomResponse.newBuilder().setResult(ResultID.RESULT_SUCCESS).setRoomId(mRoomId)
                    .setHeartBeat(HEART_BEAT_SECONDS).setSeatId(mInfo.getSeatId()).setAudioPort(port + 1)
                    .setVideoPort(port + 2).setUpMicroUserId(0).addAllOtherPlayers(others)
                    .setRoomType(request.hasRoomType() ? request.getRoomType() : RoomType.M_AUDIO_N_VIDEO_ROOM)
                    .setProxyserverIp(mServer.getInetAddress().getHostAddress()).setProxyserverPort(port + 3).build());
            tellOthers(EnterRoomNotify.newBuilder().setPlayerInfo(mInfo).build());
        }

        private void audioControl(AudioCtrolRequest request) throws IOException {
            if (mInfo == null) {
                return;
            }
            synchronized (mRooms) {
                mInfo = mInfo.toBuilder().setAudioControl(request.getAudioControl()).build();
            }
            send(AudioCtrolResponse.newBuilder().setResult(ResultID.RESULT_SUCCESS)
                    .setMediaControl(request.getAudioControl()).build());
            tellOthers(NotifyAudioCtrol.newBuilder().setUserId(mInfo.getUserId()).setSeatId(mInfo.getSeatId())
                    .setAudioControl(request.getAudioControl()).build());
        }

        private void leave() {
            synchronized (mRooms) {
                List<Member> room = mRooms.get(mRoomId);
                if (mInfo == null || room == null || !room.remove(this)) {
                    return;
                }
                if (room.isEmpty()) {
                    mRooms.remove(mRoomId);
                }
            }
            tellOthers(LeaveRoomNotify.newBuilder().setPlayerInfo(mInfo).build());
        }

        private void tellOthers(Message body) {
            List<Member> others = new ArrayList<Member>();
            synchronized (mRooms) {
                List<Member> room = mRooms.get(mRoomId);
                if (room != null) {
                    others.addAll(room);
                }
            }
            for (Member member : others) {
                if (member != this) {
                    try {
                        member.send(body);
                    } catch (IOException e) {
                        // that member's own thread sees the drop
                    }
                }
            }
        }

        private void send(Message body) throws IOException {
            byte[] message = VideoMessage.newBuilder()
                    .setMessageHead(MessageHead.newBuilder().setMessageBodyName(body.getDescriptorForType().getName()))
                    .setMessageBody(body.toByteString()).build().toByteArray();
            synchronized (mOut) {
                mOut.writeInt(message.length + 4);
                mOut.write(message);
                mOut.flush();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 19911;
        RoomServer server = new RoomServer(port);
        System.out.println("voice room server on " + server.mServer.getInetAddress().getHostAddress() + ":"
                + server.getPort());
        Thread.currentThread().join();
    }
}
