package com.weldevex.missions;

/**
 * Called when an operation ends; error is null or unused on success.
 */
public interface SSFinishListener {
	void onFinish(boolean success, SSError error);
}
