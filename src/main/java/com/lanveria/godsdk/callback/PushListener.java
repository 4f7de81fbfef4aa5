/*
 * Success and failure pairs for setting and removing push tags and aliases. Each gets a
 * CallbackStatus and the push name.
 */
package com.lanveria.godsdk.callback;

public interface PushListener {

	void onSetTagsSuccess(CallbackStatus status, String pushName);

	void onSetTagsFailed(CallbackStatus status, String pushName);

	void onRemoveTagsSuccess(CallbackStatus status, String pushName);

	void onRemoveTagsFailed(CallbackStatus status, String pushName);

	void onAddAliasSuccess(CallbackStatus status, String pushName);

	void onAddAliasFailed(CallbackStatus status, String pushName);

	void onRemoveAliasSuccess(CallbackStatus status, String pushName);

	void onRemoveAliasFailed(CallbackStatus status, String pushName);
}
