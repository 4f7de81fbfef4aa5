/*
 * Preloads the background music and sound effects listed in a JSON string on a ThreadTask, then
 * tells Lua and the game handler that loading is done. onThreadRun does the loading. onAfterUIRun
 * posts a "preloadSound" event with "" to the Lua thread and sends HANDLER_CLOSE_START_DIALOG to
 * the game handler.
 */
package com.lanveria.util;

import android.content.Context;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.GameActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadUtil {
    public Context context;

    public ThreadUtil() {
    }

    public ThreadUtil(Context context) {
        this.context = context;
    }

    public void doPreloadSound(final String soundPath) {

        ThreadTask.start(Game.mActivity, "", false, new OnThreadTask() {
            @Override
            public void onUIBackPressed() {

            }

            @Override
            public void onThreadRun() {
                try {
                    // Expects {"music":[paths], "effect":[paths]}. A missing "music" key throws
                    // before any effect is loaded, and the error is only printed.
                    JSONObject jsonObject = new JSONObject(soundPath);
                    JSONArray music = jsonObject.getJSONArray("music");
                    for (int i = 0; i < music.length(); i++) {
                        String path = music.getString(i);
                        // Entries equal to the string "null" are skipped; this is also how
                        // org.json's getString renders a JSON null element.
                        if (!path.equals("null")) {
                            GameActivity.preloadBackgroundMusic(path);
                        }

                    }
                    JSONArray effect = jsonObject.getJSONArray("effect");
                    for (int i = 0; i < effect.length(); i++) {
                        String path = effect.getString(i);
                        if (!path.equals("null")) {
                            GameActivity.preloadEffect(path);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onAfterUIRun() {
                Game.mActivity.runOnLuaThread(new Runnable() {

                    @Override
                    public void run() {

                        Log.i("sound", "PreloadSound finished-----");
                        HandlerManager.getHandlerManager().luaCallEvent("preloadSound", "");

                    }
                });
                Game.getGameHandler().sendEmptyMessage(Game.HANDLER_CLOSE_START_DIALOG); // 预加载声音完成
            }
        });

    }

}
