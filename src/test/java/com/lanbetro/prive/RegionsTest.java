/*
 * Exercises the region chooser under Robolectric. Picking an open region leads to the main screen
 * and its venues, and a region that is not open yet takes a notify request that survives a
 * restart. The main screen's menu reopens the chooser to switch regions, and a device position
 * orders the list. The static helpers read only the RecyclerView's laid-out children through their
 * title label, and deviceIsAt feeds a location fix to the shadowed LocationManager. regionsScreen
 * launches the app and waits for a MANCHESTER row, so each test starts from a loaded list. Tests
 * call AppTest's signedIn, and chooseRegion where needed, before launching.
 */
package com.lanbetro.prive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetro.prive.helpers.Profile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pick a region, request one that is not open, change it from the main screen. */
public class RegionsTest extends AppTest {

    /** The device's last known position, as its location service reports it. */
    static void deviceIsAt(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix carries the current wall-clock time rather than being left at zero.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Robolectric's shadow of the location service takes the fix; this is how the app under
        // test receives a position.
        shadowOf(manager).simulateLocation(location);
    }

    /** The list row whose title reads so, if it is laid out. */
    static View row(RecyclerView list, String title) {
        // Only laid-out children are scanned, not every adapter item, so a row scrolled out of
        // view gives null; when two rows share a title the first one wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.title);
            // Rows without a title view are skipped, and matching is exact and case-sensitive:
            // "London" would not match a row titled "LONDON".
            if (label != null && title.equals(label.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Collects the titles of the laid-out rows in child order, skipping rows with no title view;
     * the result is an empty list when nothing is laid out.
     */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.title);
            if (label != null) {
                titles.add(label.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Fails at once if the launch lands anywhere but the region chooser, for example on the main
     * screen when a region was already chosen.
     */
    private Activity regionsScreen() {
        Activity regions = launch();
        assertEquals(com.lanbetro.prive.regions.Activity.class, regions.getClass());
        RecyclerView list = regions.findViewById(R.id.recycler_view);
        // Later calls to row() depend on this wait: before the list loads they return null, and
        // chained findViewById calls would throw a NullPointerException.
        Host.until("the regions", 10000, () -> row(list, "MANCHESTER") != null);
        return regions;
    }

    @Test
    public void pickARegionAndSeeItsVenues() throws Exception {
        signedIn();
        Activity regions = regionsScreen();
        // Tapping the row's image picks the region; the NullPointerException from a missing row is
        // what fails the test if LONDON is not laid out.
        row(regions.findViewById(R.id.recycler_view), "LONDON").findViewById(R.id.imageView).performClick();

        Activity main = Host.awaitNext(15000);
        assertEquals(com.lanbetro.prive.main.Activity.class, main.getClass());
        // The main screen is told, through this extra, that it was opened from the chooser.
        assertTrue(main.getIntent().getBooleanExtra("showFromRegionsAnimation", false));
        assertTrue(regions.isFinishing());
        // LONDON is region id 1 in the backend's data; the live channel checked below is named
        // after that id.
        assertEquals(Integer.valueOf(1), Profile.getIdRegion());
        Host.until("London's venues", 10000, () -> Host.visibleTexts(main).contains("NINE ARCHES"));
        Host.until("the region's live channel", 10000, () -> backend.hasSubscriber("region-1"));
    }

    @Test
    public void aFixAfterPickingARegionSetsTheMainScreensDistances() throws Exception {
        signedIn();
        Activity regions = regionsScreen();
        row(regions.findViewById(R.id.recycler_view), "LONDON").findViewById(R.id.imageView).performClick();
        Activity main = Host.awaitNext(15000);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        Host.until("London's venues", 15000, () -> row(list, "NINE ARCHES") != null);
        // Android destroys the screen that finished
        new Instrumentation().callActivityOnDestroy(regions);

        // The fix lands right next to NINE ARCHES, so once distances are applied it sorts first,
        // and its label reads in miles with two decimals plus the region name.
        deviceIsAt(LocationManager.GPS_PROVIDER, 51.5035, -0.1140);
        Host.until("the distances", 10000, () -> titles(list).indexOf("NINE ARCHES") == 0);
        assertEquals("0.01 miles - London", ((TextView) row(list, "NINE ARCHES").findViewById(R.id.distanceLabel)).getText().toString());
        // Walks the whole window from the decor view, so any image on the main screen holding a
        // recycled bitmap fails the test.
        assertFalse(drawsARecycledBitmap(main.getWindow().getDecorView()));
    }

    /** Whether the view's next draw would fail: an image of it shows a bitmap already recycled. */
    private static boolean drawsARecycledBitmap(View view) {
        // Only ImageViews whose drawable is a BitmapDrawable are checked; any other drawable
        // counts as drawable.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().isRecycled()) {
            return true;
        }
        // The instanceof test in the loop condition gives leaf views zero iterations; the search
        // is depth-first and stops at the first hit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (drawsARecycledBitmap(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void requestARegionThatIsNotOpenYet() throws Exception {
        signedIn();
        Activity regions = regionsScreen();
        View edinburgh = row(regions.findViewById(R.id.recycler_view), "EDINBURGH");
        edinburgh.findViewById(R.id.imageView).performClick();
        // Gives the tapped row time to reveal its action button before the button's text and
        // visibility are read.
        Host.run(700);
        TextView button = edinburgh.findViewById(R.id.actionButton);
        assertEquals("NOTIFY ME", button.getText().toString());
        assertTrue(button.isShown());

        // The request swaps the row's button for a label, and this is checked on the same row view
        // that was tapped.
        button.performClick();
        TextView requested = edinburgh.findViewById(R.id.postActionLabel);
        Host.until("the request to be shown", 10000, requested::isShown);
        assertEquals("YOU WILL BE NOTIFIED", requested.getText().toString());
        assertFalse(button.isShown());

        // The next start syncs the flags from the server: the request stays shown.
        regions.finish();
        // A second regionsScreen call launches afresh, so the row is looked up again rather than
        // reused from the finished screen.
        View again = row(regionsScreen().findViewById(R.id.recycler_view), "EDINBURGH");
        assertEquals(View.VISIBLE, again.findViewById(R.id.postActionLabel).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.actionButton).getVisibility());
    }

    @Test
    public void changeTheRegionFromTheMainScreen() throws Exception {
        signedIn();
        // With a region already chosen, the launch lands on the main screen rather than the
        // chooser.
        chooseRegion(1);
        Activity main = launch();
        // Waiting for the region-1 subscription first makes the later check that it was dropped
        // meaningful.
        Host.until("the region's live channel", 15000, () -> backend.hasSubscriber("region-1"));

        main.findViewById(R.id.hamburgerButtonView).performClick();
        // Lets the side menu open before its change-region button is tapped.
        Host.run(600);
        main.findViewById(R.id.changeRegionButton).performClick();
        Activity regions = Host.awaitNext(5000);
        assertEquals(com.lanbetro.prive.regions.Activity.class, regions.getClass());
        // When the chooser is opened from the main screen, it shows a close button.
        assertTrue(regions.findViewById(R.id.closeButtonView).isShown());
        RecyclerView list = regions.findViewById(R.id.recycler_view);
        Host.until("the regions", 10000, () -> row(list, "MANCHESTER") != null);
        row(list, "MANCHESTER").findViewById(R.id.imageView).performClick();

        // No new activity is awaited here: the chooser finishes and the same main activity
        // switches its content to the new region.
        Host.until("the regions screen to close", 10000, regions::isFinishing);
        assertEquals(Integer.valueOf(2), Profile.getIdRegion());
        Host.until("Manchester's venues", 10000, () -> Host.visibleTexts(main).contains("MILL HOUSE"));
        assertEquals("Region: MANCHESTER", ((TextView) main.findViewById(R.id.regionLabel)).getText().toString());
        // Switching regions moves the live subscription from region-1 to region-2.
        assertTrue(backend.hasSubscriber("region-2"));
        assertFalse(backend.hasSubscriber("region-1"));
    }

    @Test
    public void regionsNearestTheDeviceComeFirst() throws Exception {
        signedIn();
        // The position is near Manchester, fed through the passive provider before the chooser
        // opens; the expected order puts the nearer LONDON ahead of EDINBURGH.
        deviceIsAt(LocationManager.PASSIVE_PROVIDER, 53.48, -2.24);
        Activity regions = regionsScreen();
        assertEquals(List.of("MANCHESTER", "LONDON", "EDINBURGH"), titles(regions.findViewById(R.id.recycler_view)));
    }
}
