/*
 * Keeps a Game reference for dialog clicks; onClick does nothing with the dialog, button or game.
 */
package com.lanveria.enginethailandqp.main;

import android.content.DialogInterface;

class GameDialogClickListener implements DialogInterface.OnClickListener {
	final Game game;

	GameDialogClickListener(Game game) {
		this.game = game;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
