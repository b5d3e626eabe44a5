package bellatia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.concurrent.Callable;

import webservice.TruckWebService;

/** Drives the app as a person would, against the replacement web service on 127.0.0.1. */
final class Screens {
    private static TruckWebService service;
    private static int owners;

    /** Starts the replacement service once and points the app's settings at it. */
    static void startService() throws IOException {
        if (service == null) {
            service = new TruckWebService(0);
            System.setProperty("bellatia.service_url", "http://127.0.0.1:" + service.getPort() + TruckWebService.PATH + "?cu=demo_user&ck=x&");
            System.setProperty("bellatia.icon_url", "http://127.0.0.1:" + service.getPort() + "/icons/");
        }
    }

    static void stopService() {
        service.stop();
    }

    /** Starts it again on the same port, empty. */
    static void restartService() throws IOException {
        service = new TruckWebService(service.getPort());
    }

    /** A new truck owner on the service, with a truck of the given title and short description. */
    static Contact owner(String password, String title, String description, boolean visible) {
        Contact contact = TruckService.CreateContact("owner" + (++owners) + "@trucks.com", password);
        Post post = TruckService.GetPostFromContact(contact);
        post.title = title;
        post.description = description;
        post.description_long = description + ", told at length";
        post.visible = visible;
        post.latitude = 38.05;
        post.longitude = -84.5;
        TruckService.UpdatePost(post);
        return contact;
    }

    /** Gives the device a last known location, as its GPS would. */
    static void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void select(MainActivity activity, int menuItem) {
        activity.onOptionsItemSelected(new RoboMenuItem(menuItem));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /** The texts of the visible text views, one a line. */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    static String screen(MainActivity activity) {
        return texts(activity.findViewById(R.id.container));
    }

    /** The message of the last alert shown with this title, or null. */
    static String alert(String title) {
        String message = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                message = shadowOf((AlertDialog) dialog).getMessage().toString();
            }
        }
        return message;
    }
}
