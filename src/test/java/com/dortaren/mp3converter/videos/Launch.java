/*
 * Drives MainActivity on a simulated device from system properties and prints what the screen then
 * shows. run points external storage at the "storage" directory and can mark both networks
 * disconnected. It then hands each comma-separated name in "taps" to tap, advancing the main
 * looper about a second after each one. Activities the app starts are collected, and a restart of
 * MainActivity swaps in a fresh activity built from that intent. At the end the looper is drained,
 * and the run prints the view tree, any showing dialog with its entries and buttons, and every
 * started intent.
 */
package com.dortaren.mp3converter.videos;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: MainActivity on the device that Robolectric plays, run as
 * mvn test -Dtest=Launch -Dstorage=DIR [-Doffline=true] [-Dtaps=...] (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws InterruptedException {
		// Set before the activity is built, so the app sees this directory as external storage
		// from its first lifecycle call.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// Boolean.getBoolean is true only when the property reads "true", ignoring case; the
		// network state must be set before setup so the check at start sees it.
		if (Boolean.getBoolean("offline")) {
			ConnectivityManager cm = (ConnectivityManager) controller.get()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
				shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
			}
		}
		// setup runs the lifecycle through to a resumed, visible activity.
		Activity activity = controller.setup().get();
		List<Intent> started = new ArrayList<Intent>();
		// Without -Dtaps, splitting "" yields one empty name, so the loop still runs once: nothing
		// is tapped, but started activities are still collected.
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (!tap.isEmpty()) {
				tap(activity, tap);
				// Ten steps give about one second of real and looper time for posted work to land
				// before the next tap.
				for (int i = 0; i < 10; i++) {
					step();
				}
			}
			// getNextStartedActivity removes each intent it returns, so each one is collected
			// exactly once.
			for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
				started.add(intent);
				// Implicit intents, such as a view intent, can have no component; only a restart
				// of MainActivity replaces the activity that later taps go to.
				if (intent.getComponent() != null
						&& intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
					System.out.println("MainActivity starts afresh; the screen it replaces:");
					print(activity.findViewById(android.R.id.content));
					activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
				}
			}
		}
		// Stops only when the main looper has nothing scheduled; a task that reschedules itself
		// would keep this loop stepping.
		while (!shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero()) {
			step();
		}
		print(activity.findViewById(android.R.id.content));
		// The latest dialog may already be dismissed, hence the isShowing check.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + shadowOf(dialog).getMessage());
			for (String entry : entries(dialog)) {
				System.out.println("  entry: " + entry);
			}
			for (Button button : buttons(dialog)) {
				System.out.println("  button: " + button.getText());
			}
		}
		for (Intent intent : started) {
			System.out.println("started: " + intent.getAction() + " " + intent.getData() + " "
					+ intent.getType() + " " + intent.getComponent());
		}
	}

	/** Runs the main looper for 100 ms, its clock in step with real time. */
	private static void step() throws InterruptedException {
		// Sleeping lets background threads move forward in real time while the looper clock moves
		// by the same 100 ms.
		Thread.sleep(100);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * A name is tried in this order: "back", a view id in the layout, an entry of the showing
	 * dialog's list, then a dialog button's text. Anything else throws. getIdentifier gives 0 for
	 * an unknown name, which skips the view lookup.
	 */
	private static void tap(Activity activity, String tap) {
		int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
		View view = id == 0 ? null : activity.findViewById(id);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (tap.equals("back")) {
			activity.onBackPressed();
			System.out.println("finishing: " + activity.isFinishing());
		} else if (view != null) {
			// A disabled view is reported, not clicked, so the run goes on.
			if (view.isEnabled()) {
				view.performClick();
			} else {
				System.out.println(tap + " is disabled: not pressed");
			}
		} else if (dialog != null && dialog.isShowing()) {
			// List entries win over a button with the same text.
			int entry = entries(dialog).indexOf(tap);
			if (entry >= 0) {
				shadowOf(dialog).clickOnItem(entry);
				return;
			}
			for (Button button : buttons(dialog)) {
				if (tap.equals(String.valueOf(button.getText()))) {
					button.performClick();
					return;
				}
			}
			throw new IllegalArgumentException("the dialog has no " + tap);
		} else {
			throw new IllegalArgumentException("nothing to tap for " + tap);
		}
	}

	/** The names listed by the open file chooser; none for a dialog without a list. */
	private static List<String> entries(AlertDialog dialog) {
		List<String> entries = new ArrayList<String>();
		// A dialog with no list gives an empty list; items are turned into text with
		// String.valueOf.
		Adapter adapter = dialog.getListView() == null ? null : dialog.getListView().getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			entries.add(String.valueOf(adapter.getItem(i)));
		}
		return entries;
	}

	private static List<Button> buttons(AlertDialog dialog) {
		List<Button> buttons = new ArrayList<Button>();
		// Only the positive and negative buttons, and only visible ones, can be listed or tapped;
		// a neutral button never is.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			Button button = dialog.getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE) {
				buttons.add(button);
			}
		}
		return buttons;
	}

	private static void print(View view) {
		// Views without a positive id print with an empty name.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		// Button extends TextView, so this check must come first or buttons would print as plain
		// text without their enabled state.
		if (view instanceof Button) {
			System.out.println("[" + name + "] " + ((Button) view).getText()
					+ (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof TextView) {
			System.out.println(name + ": " + ((TextView) view).getText());
		} else if (view instanceof ProgressBar) {
			System.out.println(name + ": " + ((ProgressBar) view).getProgress() + " of 100");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else {
			// Other leaf views are named by class and their parent's id, for example the banner
			// prints as "AdView in adView_l".
			System.out.println(view.getClass().getSimpleName() + " in "
					+ view.getResources().getResourceEntryName(((View) view.getParent()).getId()));
		}
	}
}
