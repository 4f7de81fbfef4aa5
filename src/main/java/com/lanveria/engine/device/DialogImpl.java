/*
 * Shows alert dialogs requested by native code and reports which button closed each one. The
 * static show builds an instance, records it in the id-keyed map and posts the instance's show to
 * the UI thread. A button click removes the entry and sends the button index back through
 * run_in_main_thread. close cancels a dialog without any native event, and onPause dismisses every
 * tracked dialog and blocks new ones until onResume.
 */
package com.lanveria.engine.device;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.ConcurrentHashMap;

public class DialogImpl {
    public int id;
    public String title;
    public String message;
    public String btn1Text;
    public String btn2Text;

    private static final int BUTTON_IDX_0 = 0;
    private static final int BUTTON_IDX_1 = 1;

    static native void nativeEvent(int dialogId, int idx);

    // show and close run on the engine's thread, the buttons and onPause on the UI thread
    private static ConcurrentHashMap<Integer, DialogImpl> dialogs = new ConcurrentHashMap<>();
    /**
     * Volatile because the UI thread sets it in onPause while the engine thread reads it in the
     * static show.
     */
    private static volatile boolean pause = false;
    /**
     * Built on the UI thread by show, and null until that posted task runs.
     */
    public AlertDialog dialog = null;

    /**
     * Hands the button index, together with this dialog's id, to native code on the engine thread.
     */
    private void onCloseEvent(final int idx) {
        Device.getInstance().run_in_main_thread(new Runnable() {
            @Override
            public void run() {
                nativeEvent(id, idx);
            }
        });
    }

    DialogImpl() { }

    public void show() {
        // Checked again because a pause may arrive between posting the task and running it.
        if (pause) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Device.getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // Back and touches outside leave it standing, so native code hears a button.
        builder.setCancelable(false);
        // Two buttons appear only when both labels are non-empty; otherwise there is a single
        // button with btn1Text, reported as index 0. Example: btn1Text OK with an empty btn2Text
        // gives one OK button.
        if (btn1Text.length() > 0 && btn2Text.length() > 0) {
            builder.setPositiveButton(btn1Text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removed before reporting, so a later close with this id finds nothing to
                    // cancel.
                    dialogs.remove(id);
                    onCloseEvent(BUTTON_IDX_0);
                }
            });
            builder.setNegativeButton(btn2Text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogs.remove(id);
                    onCloseEvent(BUTTON_IDX_1);
                }
            });
        } else {
            builder.setPositiveButton(btn1Text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogs.remove(id);
                    onCloseEvent(BUTTON_IDX_0);
                }
            });
        }

        dialog = builder.create();
        dialog.show();
    }


    public static void init() { }

    public static void onPause() {
        pause = true;
        for (DialogImpl d : dialogs.values()) {
            // null while show's posted runnable has not built it yet; it then sees pause
            if (d.dialog != null) {
                d.dialog.dismiss();
            }
        }
        // Dialogs dismissed here send no native event, so native code is not told that they
        // closed.
        dialogs.clear();
    }

    public static void onResume() {
        pause = false;
    }

    public static void show(
            final int id,
            final String title,
            final String message,
            final String btn1Text,
            final String btn2Text) {

        // Requests made while paused are dropped and no native event follows.
        if (pause) {
            return;
        }

        final DialogImpl dialogImpl = new DialogImpl();
        dialogImpl.id = id;
        dialogImpl.title = title;
        dialogImpl.message = message;
        dialogImpl.btn1Text = btn1Text;
        dialogImpl.btn2Text = btn2Text;
        // Recorded before the UI task is posted, so close or onPause can find the entry before the
        // dialog is built; a repeated id replaces the earlier entry.
        dialogs.put(id, dialogImpl);
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogImpl.show();
            }
        });
    }

    /**
     * Unknown ids, including ones already closed by a button, are ignored.
     */
    public static void close(int id) {
        final DialogImpl dialogImpl = dialogs.get(id);
        if (dialogImpl != null) {
            dialogs.remove(dialogImpl.id);
            Device.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // null if a pause came before show's runnable built it
                    if (dialogImpl.dialog != null) {
                        dialogImpl.dialog.cancel();
                    }
                }
            });
        }
    }
}
