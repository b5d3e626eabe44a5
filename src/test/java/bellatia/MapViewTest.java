package bellatia;

import static bellatia.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    /**
     * startService starts the service only once per run, so trucks added by earlier tests stay on
     * it; assertions therefore look for their own titles with contains.
     */
    @Before
    public void setUp() throws Exception {
        startService();
    }

    @Test
    public void startShowsTheMapAndTheMenuMovesBetweenScreens() {
        MainActivity activity = launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapViewActivity);
        select(activity, R.id.action_truck);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TruckInfoFragment);
        // Robolectric gives each test fresh preferences, so with no saved login the truck screen
        // opens on its login panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginview).getVisibility());
        select(activity, R.id.action_map);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapViewActivity);
    }

    @Test
    public void visibleTrucksAreMarkersAndTheCameraStartsAtLexington() throws Exception {
        owner("pw", "Shown Truck", "Tacos and more", true);
        owner("pw", "Hidden Truck", "Closed today", false);
        final MainActivity activity = launch();
        // The truck list comes back from the service after launch, so the screen text holds the
        // markers only after some later looper runs.
        idleUntil(() -> screen(activity).contains("Shown Truck"));
        assertTrue(screen(activity).contains("Shown Truck\nTacos and more"));
        // A truck saved with visible false gets no marker.
        assertFalse(screen(activity).contains("Hidden Truck"));
        // With no device location set, the camera goes to this fixed point at zoom 12.
        assertTrue(screen(activity).contains("Map at 38.038106, -84.491724 (zoom 12.0)"));
    }

    @Test
    public void theCameraAndTheTruckListFollowTheDeviceLocation() throws Exception {
        // On the far side of the earth from 0,0: more than the 10000 miles that the map asks for.
        Post post = TruckService.GetPostFromContact(owner("pw", "Pacific Truck", "Poke", true));
        post.latitude = 0;
        post.longitude = 179;
        TruckService.UpdatePost(post);
        // The device at 1, 170 is about 9 degrees, some 600 miles, from the truck at 0, 179, so
        // the truck is listed only if the search is centred on the device; the camera also moves
        // there at zoom 13.
        locate(1, 170);
        final MainActivity activity = launch();
        idleUntil(() -> screen(activity).contains("Map at 1.0, 170.0 (zoom 13.0)") && screen(activity).contains("Pacific Truck"));
    }

    @Test
    public void anUnreachableServiceGivesTheAlert() throws Exception {
        stopService();
        try {
            launch();
            idleUntil(() -> alert("Unable to retrieve Trucks") != null);
        } finally {
            // The service URL sits in a system property with a fixed port, so the service must
            // come back on that port, here empty, for the tests that follow.
            restartService();
        }
    }

    @Test
    public void aMarkerOpensTheTruckDetails() throws Exception {
        owner("pw", "Detail Truck", "Burgers", true);
        final MainActivity activity = launch();
        idleUntil(() -> screen(activity).contains("Detail Truck"));
        // A marker's row reads title, newline, snippet; clicking it fires the map's info window
        // listener.
        row((ViewGroup) activity.findViewById(R.id.container), "Detail Truck\nBurgers").performClick();
        // Robolectric records the started activity instead of launching it, so the test builds
        // TruckDetailsActivity from that intent itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        TruckDetailsActivity details = Robolectric.buildActivity(TruckDetailsActivity.class, intent).setup().get();
        assertEquals("Detail Truck", ((TextView) details.findViewById(R.id.titleview)).getText().toString());
        // The details text joins the short description, a blank line and the long description.
        assertEquals("Burgers\n\nBurgers, told at length", ((TextView) details.findViewById(R.id.textview)).getText().toString());
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text; it gives
     * null when none matches.
     */
    private static View row(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = child instanceof ViewGroup ? row((ViewGroup) child, text)
                    : child instanceof TextView && ((TextView) child).getText().toString().equals(text) ? child : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
