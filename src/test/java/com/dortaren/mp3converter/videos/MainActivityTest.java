/*
 * Tests MainActivity on a simulated device against a temporary folder that serves as external
 * storage. Before each test the folder is set and a fresh activity is built and set up. Videos are
 * copies of the /clip.mp4 test resource. Helpers open the chooser with Select, read entries from
 * the latest AlertDialog's adapter and pick one by its name. The tests cover start state,
 * browsing, picking, converting, progress, abort, play, the offline prompt and back, checking the
 * written MP3's bitrate with JAVE.
 */
package com.dortaren.mp3converter.videos;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import ws.schild.jave.MultimediaObject;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	private MainActivity activity;

	@Before
	public void start() {
		// Must precede building the activity, which reads storage while it starts.
		ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsSelectOnlyAndTheBanner() {
		assertTrue(enabled(R.id.selectbtn));
		assertFalse(enabled(R.id.convbtn));
		assertFalse(enabled(R.id.abort));
		assertFalse(enabled(R.id.play));
		LinearLayout ads = activity.findViewById(R.id.adView_l);
		assertTrue(ads.getChildAt(0) instanceof AdView);
	}

	@Test
	public void browseListsFoldersAndVideosOnlyAndGoesUp() throws Exception {
		video("Movies/inner.mkv");
		video("clip.mp4");
		// None of these may be listed: a non-video, a dot-prefixed hidden file, and a file named
		// only "mkv" with no extension.
		for (String other : new String[] { "notes.txt", ".hidden.mp4", "mkv" }) {
			storage.newFile(other);
		}
		activity.findViewById(R.id.selectbtn).performClick();
		// The chooser appears only after the main looper runs, which is why every listing idles
		// first.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		// Sets, because the order at the root is not asserted.
		assertEquals(new HashSet<String>(Arrays.asList("Movies", "clip.mp4")), new HashSet<String>(entries()));
		choose("Movies");
		// Inside a subfolder, "Up" comes first and the order is asserted.
		assertEquals(Arrays.asList("Up", "inner.mkv"), entries());
		choose("Up");
		assertEquals(new HashSet<String>(Arrays.asList("Movies", "clip.mp4")), new HashSet<String>(entries()));
	}

	@Test
	public void pickShowsBothPathsAndEnablesPlayOnlyForAnExistingMp3() throws Exception {
		File video = video("clip.mp4");
		video("second.mp4");
		select("clip.mp4");
		assertEquals(video.getPath(), text(R.id.sel));
		// The target is the video's name with .mp3 in the same folder: clip.mp4 gives clip.mp3 at
		// the root.
		assertEquals(new File(storage.getRoot(), "clip.mp3").getPath(), text(R.id.tar));
		assertTrue(enabled(R.id.convbtn));
		assertFalse(enabled(R.id.play));
		// Play depends on the MP3 existing when the video is picked, so the same video is picked
		// again.
		storage.newFile("clip.mp3");
		select("clip.mp4");
		assertTrue(enabled(R.id.play));
		select("second.mp4");
		assertFalse(enabled(R.id.play));
	}

	@Test
	public void convertWritesMp3At128KbpsTwiceInTheSameScreen() throws Exception {
		video("clip.mp4");
		video("second.mp4");
		// The second pass checks that one screen can convert twice.
		for (String name : new String[] { "clip", "second" }) {
			select(name + ".mp4");
			activity.findViewById(R.id.convbtn).performClick();
			// Polls up to 600 times 100 ms, that is 60 seconds of real and looper time; if time
			// runs out, the next assertion fails.
			for (int i = 0; i < 600 && !text(R.id.pbTv).equals("Progress: Completed"); i++) {
				Thread.sleep(100);
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			assertEquals("Progress: Completed", text(R.id.pbTv));
			File mp3 = new File(storage.getRoot(), name + ".mp3");
			// 128000 bits per second is 128 kbps.
			assertEquals(128000, new MultimediaObject(mp3).getInfo().getAudio().getBitRate());
			assertTrue(enabled(R.id.play));
			assertTrue(enabled(R.id.selectbtn));
		}
	}

	@Test
	public void progressFractionSetsTheBar() {
		activity.updateprogress(0.375f);
		// 0.375 gives 37, not 38: the fraction is scaled by 100 and truncated.
		assertEquals(37, ((ProgressBar) activity.findViewById(R.id.progconv)).getProgress());
	}

	@Test
	public void abortStopsAndStartsMainActivityAfresh() throws Exception {
		video("clip.mp4");
		select("clip.mp4");
		activity.findViewById(R.id.convbtn).performClick();
		// Clicked straight after convert, without running the looper.
		activity.findViewById(R.id.abort).performClick();
		assertEquals("Progress: aborted", text(R.id.pbTv));
		assertTrue(enabled(R.id.selectbtn));
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playViewsTheMp3AsAudio() throws Exception {
		video("clip.mp4");
		// An empty file is enough; only existence is checked.
		File mp3 = storage.newFile("clip.mp3");
		select("clip.mp4");
		activity.findViewById(R.id.play).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(mp3), intent.getData());
		assertEquals("audio/*", intent.getType());
	}

	@Test
	public void offlinePromptOpensDataRoamingSettingsWithOrWithoutAMobileRadio() {
		// With radio false, the mobile network info is null, as on a device without a mobile
		// radio; both cases must open the same settings screen.
		for (boolean radio : new boolean[] { true, false }) {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
			ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
			for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
				shadowOf(cm).setNetworkInfo(type, !radio && type == ConnectivityManager.TYPE_MOBILE ? null
						: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
								NetworkInfo.State.DISCONNECTED));
			}
			activity = controller.setup().get();
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(prompt.isShowing());
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// A dialog button's click reaches its listener through a posted message, so the looper
			// must idle before the started activity is checked.
			shadowOf(getMainLooper()).idle();
			assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		}
	}

	@Test
	public void backFinishes() {
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Copies the test video under any name, making parent folders for names such as
	 * Movies/inner.mkv; Files.copy throws if the target already exists.
	 */
	private File video(String name) throws Exception {
		File file = new File(storage.getRoot(), name);
		file.getParentFile().mkdirs();
		try (InputStream clip = getClass().getResourceAsStream("/clip.mp4")) {
			Files.copy(clip, file.toPath());
		}
		return file;
	}

	/** Opens the chooser with Select and picks the entry of that name. */
	private void select(String name) {
		activity.findViewById(R.id.selectbtn).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		choose(name);
	}

	private void choose(String name) {
		// Acts on the latest dialog, so a chooser must be showing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entries().indexOf(name));
	}

	private List<String> entries() {
		// Fails if the latest dialog has no list or there is no dialog at all.
		Adapter adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			entries.add(adapter.getItem(i).toString());
		}
		return entries;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}
}
