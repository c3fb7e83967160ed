/*
 * Runs a repeating fetch of a notification count on the thread that creates the service, and
 * pushes each non-negative result to MainActivity's drawer button. onCreate starts the first
 * GetNotificationCountTask on the thread-pool executor. Its reply to mHandler shows the count and
 * posts mNotificationRunnable 30 s later through mNotificationHandler, which starts the next task.
 * onDestroy and onUnbind cancel the pending post, and onDestroy also nulls mNotificationHandler so
 * later replies end the chain.
 */
package com.zenvetia.bcr.worldcard.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.retrofit.task.GetNotificationCountTask;

/**
 * Polls the notification count. One fetch starts in onCreate, and each reply with what
 * GetNotificationCountTask.EXECUTE_TASK_DONE queues the next fetch 30 s later, so polling continues
 * only while replies arrive.
 */
public class NotificationService extends Service {

	private final NotificationServiceIBinder mIBinder = new NotificationServiceIBinder();
	private Runnable mNotificationRunnable = new Runnable() {
		@Override
        public void run() {
			new GetNotificationCountTask(NotificationService.this, mHandler,
					true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	/**
	 * Holds the delayed fetch; handleMessage tests it for null because onDestroy clears it.
	 */
	private Handler mNotificationHandler = new Handler();
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Display the amount of notifications on the drawer button.
			if (msg.what == GetNotificationCountTask.EXECUTE_TASK_DONE) {
				// A negative count skips the display, but the next fetch is still scheduled below.
				if (msg.arg1 >= 0) {
					MainActivity.refreshRightDrawerButton(msg.arg1);
				}

				// Schedule notification counter.
				if (mNotificationHandler != null) {
					mNotificationHandler.postDelayed(mNotificationRunnable,
							30 * 1000);
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i("ZenveTia", "NotificationService onCreate()");

		// Start notification counter.
		new GetNotificationCountTask(this, mHandler, true)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("ZenveTia", "NotificationService onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.i("ZenveTia", "NotificationService onDestroy()");
		if (mNotificationHandler != null) {
			mNotificationHandler.removeCallbacks(mNotificationRunnable);
			mNotificationHandler = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("ZenveTia", "NotificationService onBind()");
		// Clients that bind get no binder, so onBind does not hand out mIBinder.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("ZenveTia", "NotificationService onUnbind()");
		if (mNotificationHandler != null) {
			// Only the pending post is removed and the handler stays set, so a reply still in
			// flight can schedule another fetch.
			mNotificationHandler.removeCallbacks(mNotificationRunnable);
		}
		return super.onUnbind(intent);
	}

	public class NotificationServiceIBinder extends Binder {
		public Service getService() {
			return NotificationService.this;
		}
	}
}
