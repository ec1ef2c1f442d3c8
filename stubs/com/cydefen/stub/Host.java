/*
 * Test helpers act in place of the system: prepare sets Wi-Fi, storage room and the main-thread
 * request check; network switches the active network; idleUntil runs the main looper; and follow
 * starts the activity another one asked for.
 */
package com.cydefen.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.cydefen.ref.Member;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Stand-in for the device host under Robolectric (not part of the app): it does the system's
 * part for the app, starting the activities that the app asks for and running the main looper
 * while the app's own threads work.
 */
public class Host {
	/**
	 * Wi-Fi on, room on the whole storage for StatFs, and, as the platform does for the app's
	 * target SDK, an HTTP request made on the main thread refused with NetworkOnMainThreadException.
	 */
	public static Member prepare() {
		Member member = (Member) RuntimeEnvironment.getApplication();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only requests that consult the default ProxySelector are refused here, whereas
				// Android refuses any network use on the main thread, plain sockets included.
				if (Looper.getMainLooper().isCurrentThread())
					throw new NetworkOnMainThreadException();
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		network(ConnectivityManager.TYPE_WIFI);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		shadowOf(Looper.getMainLooper()).idle();
		return member;
	}

	/** The active network: a ConnectivityManager type, or -1 for none. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper (and its clock) until the condition holds, at most ten seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app did not get there in time");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A dialog that shows, other than a loading dialog, which Robolectric's removeDialog leaves showing. */
	public static AlertDialog showingDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog))
				return (AlertDialog) dialog;
		return null;
	}

	/** Starts the activity that the given one asked for, as the system would, and shows it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}
}
