package com.weldevex.missions.utils;

import android.content.Context;

import org.bitbucket.selmezo.android.utils.KLAsyncTask;

/**
 * The app's AsyncTask: KLAsyncTask (progress dialog, thread pool, result in onFinish).
 *
 * @param <T> result type
 */
public abstract class MyAsyncTask<T> extends KLAsyncTask<T> {

	public MyAsyncTask() {
		super();
	}

	public MyAsyncTask(Context context) {
		super(context);
	}

}
