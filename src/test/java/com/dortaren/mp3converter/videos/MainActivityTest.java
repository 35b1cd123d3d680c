package com.dortaren.mp3converter.videos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsSelectOnlyAndTheBanner() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.selectbtn).isEnabled());
		assertFalse(activity.findViewById(R.id.convbtn).isEnabled());
		assertFalse(activity.findViewById(R.id.abort).isEnabled());
		assertFalse(activity.findViewById(R.id.play).isEnabled());
		LinearLayout ads = activity.findViewById(R.id.adView_l);
		assertTrue(ads.getChildAt(0) instanceof AdView);
	}
}
