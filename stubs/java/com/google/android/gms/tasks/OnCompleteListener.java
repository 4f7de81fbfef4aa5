package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

/**
 * Stand-in for Play services' OnCompleteListener: hears that a Task finished.
 */
public interface OnCompleteListener<TResult> {
	void onComplete(@NonNull Task<TResult> task);
}
