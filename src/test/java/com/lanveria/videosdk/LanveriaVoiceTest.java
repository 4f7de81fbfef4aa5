package com.lanveria.videosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanveria.enginethailandqp.main.R;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import roomserver.RoomServer;

@RunWith(RobolectricTestRunner.class)
public class LanveriaVoiceTest {
    private final List<Integer> codes = new ArrayList<Integer>();

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void roomServerAnswersTheLoginClientVedioSends() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int port = activity.getResources().getInteger(R.integer.voice_room_port);
        try (RoomServer server = new RoomServer(port)) {
            Handler results = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    codes.add(msg.what);
                }
            };
            LanveriaVoice voice = LanveriaVoice.getInstance(activity, 7, 1001, 42, 3, 0, false, 2, false, true,
                    false, 0, results);

            await(() -> codes.contains(Constants.LOGIN_M_AUDIO_N_VIDEO_ROOM));
            assertEquals(1001, server.players(42).get(0).getUserId());
            assertEquals(42, CacheRef.getInstance().getRoomID());
            assertEquals(port + 1, CacheRef.getInstance().getAudioProt());
            assertTrue(Constants.loginRoom);

            voice.Destory();
            await(() -> server.players(42).isEmpty());
        }
    }
}
