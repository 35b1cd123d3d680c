/*
 * Lets the user pick a video from external storage in a dialog-based folder browser, then converts
 * it to an MP3 beside it on a background thread while a main-thread poller mirrors progress into
 * the UI. Picking runs through showFileChooser, loadFileList, onCreateDialog and setFilesOnWindow,
 * which fills videoFile and audioFile. The convert button then starts a thread on worker, which
 * calls the native converter. The converter reports through updateprogress into percent and the
 * bar, and worker sets done and failed, which the poller reads to restore the buttons. Abort,
 * back, stop and destroy each remove the poller and stop a live thread.
 */
package com.dortaren.mp3converter.videos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import tmn.mp3converter.ConverterBackendNative;

public class MainActivity extends ActionBarActivity implements
		ConverterBackendNative.progresshandler {
	/**
	 * Native backend; worker clears its abort flag with setAbort(0) before each convert, and
	 * abort, onStop and onDestroy set it with setAbort(1).
	 */
	private ConverterBackendNative converter = new ConverterBackendNative();
	private Button browse, abort, con, play;
	private TextView sel, tar, pbTv;
	private static ProgressBar pb;
	/**
	 * Absolute path of the chosen video and the .mp3 path derived from it by getAudioFile; both
	 * are set only in setFilesOnWindow.
	 */
	private String videoFile, audioFile;
	private Handler handler = new Handler();
	private Runnable poller;
	/**
	 * done, failed and percent are written by the worker thread or by updateprogress and read by
	 * the poller on the main thread; convert resets all three before each run.
	 */
	private boolean done = false;
	private boolean failed = false;
	private float percent = 0;
	private static final int bitRate = 128;
	/**
	 * Created once in onCreate so th is never null when the lifecycle handlers call isAlive, then
	 * replaced on each convert.
	 */
	private Thread th;
	private Runnable worker;
	// Stuff for browser
	private final static String TAG = "F_PATH";
	private ArrayList<String> folders = new ArrayList<String>();
	private String chosenFile;
	private static final int DIALOG_LOAD_FILE = 1000;

	ListAdapter adapter;
	/**
	 * True while listing the storage root; when false, loadFileList puts an Up entry first.
	 */
	private boolean firstLvl = true;
	/**
	 * Rows of the picker dialog, indexed the same as the adapter positions.
	 */
	private Item[] fileList;
	/**
	 * Folder the picker currently lists, starting at the external storage root.
	 */
	private File path = Environment.getExternalStorageDirectory();
	// Stuff for browser
	private Context context;
	private static final String adUnitId = "ca-app-pub-0000000000000000/0000000000"; //Ad unit ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		browse = (Button) findViewById(R.id.selectbtn);
		play = (Button) findViewById(R.id.play);
		// Play stays off until setFilesOnWindow finds an existing mp3 or a run completes.
		play.setEnabled(false);
		con = (Button) findViewById(R.id.convbtn);
		con.setEnabled(false);
		abort = (Button) findViewById(R.id.abort);
		abort.setEnabled(false);
		sel = (TextView) findViewById(R.id.sel);
		tar = (TextView) findViewById(R.id.tar);
		pb = (ProgressBar) findViewById(R.id.progconv);
		pb.setMax(100);
		pbTv = (TextView) findViewById(R.id.pbTv);
		play.setEnabled(false);
		context = getApplicationContext();

		browse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showFileChooser();
			}
		});

		con.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Convert and browse stay off while a run is in progress, so videoFile and
				// audioFile cannot change and no second thread is started.
				con.setEnabled(false);
				browse.setEnabled(false);
				abort.setEnabled(true);
				pbTv.setText("Progress: Started");
				// Clearing done keeps the poller going; a true left from the previous run would
				// make it stop at its first check.
				done = false;
				failed = false;
				percent = 0;
				pb.setProgress(0);
				handler.postDelayed(poller, 500);
				th = new Thread(worker);
				th.start();
			}
		});

		abort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Each cleanup step has its own try so a failure in one does not skip the
					// rest.
					converter.setAbort(1);
				} catch (Exception e) {

				}

				try {
					if (th.isAlive()) {
						th.stop();
					}
				} catch (Exception e) {
				}

				try {
					handler.removeCallbacks(poller);
				} catch (Exception e) {
				}
				percent = 0;
				browse.setEnabled(true);
				play.setEnabled(true);
				con.setEnabled(false);
				abort.setEnabled(false);
				pb.setProgress(0);
				pbTv.setText("Progress: aborted");
				// Restarting the activity clears the UI state for a new conversion.
				Intent i = new Intent(MainActivity.this, MainActivity.class);
				startActivity(i);
				finish();
			}
		});

		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent playAudio = new Intent();
				playAudio.setAction(Intent.ACTION_VIEW);
				// audioFile is the path from getAudioFile; the viewer gets a file URI with a
				// generic audio type.
				playAudio.setDataAndType(Uri.fromFile(new File(audioFile)), "audio/*");
				startActivity(playAudio);
			}
		});

		// Registers this activity so the converter can call updateprogress during convert.
		converter.setProgressHandler(this);

		try {
			poller = new Runnable() {
				@Override
				public void run() {

					// Polls the worker every 800 ms (first check 500 ms after convert is pressed)
					// until done becomes true; convert clears done for each run.
					if (done) {

						// Convert stays off here; choosing a file again through setFilesOnWindow
						// turns it back on.
						play.setEnabled(!failed);
						browse.setEnabled(true);
						abort.setEnabled(false);
						pbTv.setText("Progress: " + (failed ? "Failed" : "Completed"));
						// Once done is seen the poller does not reschedule itself; this branch
						// only stops a thread still alive after setting done.
						if (th.isAlive()) {
							try {
								th.stop();
							} catch (Exception e) {
							}
							try {
								handler.removeCallbacks(poller);
							} catch (Exception e) {
							}
						}
					} else {
						// percent is a float, so a fraction of 0.25 is shown as "Progress: 25.0%".
						pbTv.setText("Progress: " + percent + "%");
						handler.postDelayed(poller, 800);
					}

				}
			};
		} catch (Exception e) {
		}

		// A Thread can only be started once, so convert starts a new one on this worker each time.
		worker = new Runnable() {
			@Override
			@SuppressLint("Wakelock")
			public void run() {
				PowerManager.WakeLock wl = null;
				// Below Honeycomb MR2 a screen-bright wake lock is held for the whole run; wl
				// stays null otherwise, which is why release is guarded by the same check.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
							"Default");

					wl.acquire();
				}
				try {
					converter.setAbort(0);
					// Blocks this background thread until the conversion returns; progress arrives
					// meanwhile through updateprogress.
					converter.convert(videoFile, audioFile, bitRate);
					converter.setAbort(1);
				} catch (Exception e) {
					failed = true;
				}
				// Set even when convert throws, so the poller stops and reports the failure.
				done = true;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
					wl.release();
				}
			}
		};
		th = new Thread(worker);
		// AdMob Code
				try {
					// Builds the banner in code and adds it to the adView_l container; any failure
					// becomes a toast instead of stopping onCreate.
					AdView adView = new AdView(this.getApplicationContext());
					adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId(adUnitId);

					LinearLayout ll;
					ll = (LinearLayout) findViewById(R.id.adView_l);
					ll.addView(adView);

					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				} catch (Exception ep) {
					Toast.makeText(getApplicationContext(),"Error: "+ep.getMessage(), Toast.LENGTH_LONG).show();
				}
				// AdMob Code ends
		if (!isInternetAvailable()) {
			// With neither mobile nor Wi-Fi connected, a non-cancelable dialog opens the data
			// roaming settings on Yes.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent dataEnableIntent = new Intent(
								Settings.ACTION_DATA_ROAMING_SETTINGS);
						startActivity(dataEnableIntent);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// No ends the whole process instead of just finishing the activity.
						System.exit(0);
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(
					"Your data connection is disabled. Are you want to enable data connection ?")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
		}
	}

	private void showFileChooser() {
		// Listing and dialog display are posted 100 ms later on the main thread rather than run
		// inside the click.
		Handler handler = new Handler();
		try {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadFileList();
					// On first use showDialog builds the dialog through onCreateDialog.
					MainActivity.this.showDialog(DIALOG_LOAD_FILE);
				}
			}, 100);
		} catch (Exception e) {
		}
	}

	/**
	 * Called by the picker with an absolute path; null resets the labels, buttons and bar.
	 */
	private void setFilesOnWindow(String file) {
		// Set Files after selection in the Window
		videoFile = file;
		if (videoFile != null) {
			sel.setText(videoFile);
			audioFile = getAudioFile(videoFile);
			// Play is enabled only if an mp3 from an earlier conversion already exists at that
			// path.
			play.setEnabled(new File(audioFile).isFile());
			tar.setText(audioFile);
			con.setEnabled(true);
		} else {
			sel.setText("No video found!");
			tar.setText("No audio created!");
			play.setEnabled(false);
			con.setEnabled(false);
			pbTv.setText("Progress: Not Started");
			pb.setProgress(0);
		}
		// Set Files after selection in the Window
	}

	/**
	 * Replaces everything after the last dot with mp3: /sdcard/Movies/clip.final.mp4 becomes
	 * /sdcard/Movies/clip.final.mp3. The name needs a dot, since index -1 would make substring
	 * throw; the picker filter only offers files with a listed extension.
	 */
	public static String getAudioFile(String videoFile) {
		int lastIndex = videoFile.lastIndexOf(".");
		return videoFile.substring(0, lastIndex) + ".mp3";
	}

	/**
	 * Unlike onStop and onDestroy it does not call setAbort; it only drops the poller and stops
	 * the thread before finishing.
	 */
	@Override
	public void onBackPressed() {
		try {
			// Remove poller for handler
			handler.removeCallbacks(poller);
		} catch (Exception e) {
		}
		try {
			// Stop created thread
			if (th.isAlive()) {

				th.stop();
			}
		} catch (Exception e) {
		}
		finish();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			converter.setAbort(1);
		} catch (Exception e) {
		}
		try {
			handler.removeCallbacks(poller);
		} catch (Exception e) {
		}
		try {
			if (th.isAlive()) {
				th.stop();
			}
		} catch (Exception e) {
		}
	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * Runs the same cleanup as onDestroy each time the activity leaves the screen.
	 */
	public void onStop() {
		super.onStop();
		try {
			converter.setAbort(1);
		} catch (Exception e) {
		}
		try {
			handler.removeCallbacks(poller);
		} catch (Exception e) {
		}
		try {
			if (th.isAlive()) {
				th.stop();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void updateprogress(float fraction) {
		// Scales the fraction by 100: 0.423 gives percent 42.3, which the poller prints, and bar
		// position 42 after truncation.
		percent = fraction * 100;
		pb.setProgress((int) percent);

	}
	// Methods for file selection

	private void loadFileList() {
		try {
			// Creates the current folder if missing; a SecurityException is ignored and the exists
			// check decides.
			path.mkdirs();
		} catch (SecurityException e) {
		}

		// Checks whether path exists
		if (path.exists()) {
			// Keeps directories and files with a listed extension, compared case-insensitively,
			// and drops anything hidden.
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {

					File sel = new File(dir, filename);
					boolean showFile = false;
					// With no dot there is no extension, so "mkv" alone is no video.
					int dotIndex = filename.lastIndexOf(".");
					String extension = dotIndex < 0 ? "" : filename.substring(dotIndex + 1);
					boolean isVideo = false;
					if (extension.equalsIgnoreCase("mp4")||extension.equalsIgnoreCase("m4a")||extension.equalsIgnoreCase("m4v")||extension.equalsIgnoreCase("m4b")||extension.equalsIgnoreCase("mov")||extension.equalsIgnoreCase("ogg")||extension.equalsIgnoreCase("oga")||extension.equalsIgnoreCase("ogv")||extension.equalsIgnoreCase("wmv")||extension.equalsIgnoreCase("wma")||extension.equalsIgnoreCase("3gp")||extension.equalsIgnoreCase("3gp2")||extension.equalsIgnoreCase("3g2")||extension.equalsIgnoreCase("3gpp")||extension.equalsIgnoreCase("flv")||extension.equalsIgnoreCase("webm")||extension.equalsIgnoreCase("MPEG-4")||extension.equalsIgnoreCase("mkv")||extension.equalsIgnoreCase("avi")) {
						isVideo = true;
					}
					// Supports only video formats and Folders
					if ((sel.isFile() && isVideo) || (sel.isDirectory()))
					{

						showFile = true;
					}
					return showFile && !sel.isHidden();
				}
			};

			// list file according to filter
			String[] fList = path.list(filter);
			// path.list returns null on an I/O error; the folder then shows as empty.
			if (fList == null) {
				fList = new String[0];
			}
			// Every entry starts with the video icon; directories are switched to the folder icon
			// below.
			this.fileList = new Item[fList.length];
			for (int i = 0; i < fList.length; i++) {
				// Set Files
				fileList[i] = new Item(fList[i], R.drawable.file_video);

				// Convert into file path
				File sel = new File(path, fList[i]);
				if (sel.isDirectory()) {
					fileList[i].icon = R.drawable.folder_images;

					Log.d("DIRECTORY", fileList[i].file);
				} else {
					Log.d("FILE", fileList[i].file);
				}
			}
			// Below the root, Up takes index 0 and the real entries shift by one, so a dialog
			// position still indexes fileList directly.
			if (!firstLvl) {
				Item temp[] = new Item[fileList.length + 1];
				for (int i = 0; i < fileList.length; i++) {
					temp[i + 1] = fileList[i];
				}
				temp[0] = new Item("Up", R.drawable.up);
				fileList = temp;
			}
		} else {
			// fileList is left as it was, so the adapter below is built from the earlier listing.
			Log.e(TAG, "path does not exist");
		}

		// Row text comes from Item.toString, the entry name; getView adds the icon of the fileList
		// entry at the same position.
		adapter = new ArrayAdapter<Item>(context,
				android.R.layout.select_dialog_item, android.R.id.text1,
				fileList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// creates view
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view
						.findViewById(android.R.id.text1);

				// put the image on the text view
				textView.setCompoundDrawablesWithIntrinsicBounds(
						fileList[position].icon, 0, 0, 0);

				// add margin between image and text (support various screen
				// densities)
				int padding = (int) (2 * getResources().getDisplayMetrics().density + 0.2f);
				// Two density-independent pixels rounded to pixels: at density 1.5 this is
				// (int)(3.0 + 0.2) = 3.
				textView.setCompoundDrawablePadding(padding);
				view.setBackgroundColor(Color.GRAY);
				return view;
			}
		};
	}

	/**
	 * Picker row holding an entry name and a drawable id; toString supplies the text the
	 * ArrayAdapter shows.
	 */
	private class Item {
		public String file;
		public int icon;

		public Item(String file, int icon) {
			this.file = file;
			this.icon = icon;
		}

		@Override
		public String toString() {
			return file;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Without a listing an empty dialog is returned.
		if (fileList == null) {
			Log.e(TAG, "No files loaded");
			return builder.create();
		}

		switch (id) {
		case DIALOG_LOAD_FILE:
			builder.setTitle("Choose your file");
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the row position, matching fileList including Up at index 0.
					chosenFile = fileList[which].file;
					File sel = new File(path + "/" + chosenFile);
					if (sel.isDirectory()) {
						firstLvl = false;
						// Adds chosen directory to list
						folders.add(chosenFile);
						fileList = null;
						path = sel;
						loadFileList();
						removeDialog(DIALOG_LOAD_FILE);
						showDialog(DIALOG_LOAD_FILE);
						Log.d(TAG, path.getAbsolutePath());

					}

					// Go up one directory
					else if (chosenFile.equalsIgnoreCase("up") && !sel.exists()) {
						// folders holds the names of the folders entered, in order; the last one is
						// cut from the path to go up one level. lastIndexOf finds the last
						// occurrence, so a parent folder with the same name as a child still
						// resolves to the child.
						String s = folders.remove(folders.size() - 1);
						// For path /sdcard/Music/Live with s "Live", the cut keeps /sdcard/Music/,
						// which File normalizes to /sdcard/Music.
						path = new File(path.toString().substring(0,
								path.toString().lastIndexOf(s)));
						fileList = null;
						// set firstLvl if list is empty
						if (folders.isEmpty()) {
							firstLvl = true;
						}
						loadFileList();
						removeDialog(DIALOG_LOAD_FILE);
						showDialog(DIALOG_LOAD_FILE);
					}
					// File picked
					else {
						// Set files after selection in the Window
						setFilesOnWindow(sel.getAbsolutePath());
					}
				}
			});
			break;

		}
		return builder.show();
	}

	/**
	 * Used only by onCreate to decide whether to show the data connection dialog.
	 */
	private boolean isInternetAvailable() {
		boolean available = true;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports no connection only when both mobile and Wi-Fi are disconnected. On a device
		// without a mobile radio getNetworkInfo returns null, which counts as disconnected.
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((mobile == null || mobile.getState() != NetworkInfo.State.CONNECTED)
				&& (wifi == null || wifi.getState() != NetworkInfo.State.CONNECTED)) {
			available = false;
		}
		return available;
	}
}
