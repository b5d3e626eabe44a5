/*
 * Robolectric tests of the truck owners' screen: logging in, creating an account, editing the
 * truck and logging out. Each test launches the app, opens the truck screen from the menu, types
 * into its fields and clicks its buttons, then checks the shown panel, the alerts, the saved
 * preferences and what the service now holds. All tests share one service instance, so each makes
 * its own owner with a fresh email.
 */
package bellatia;

import static bellatia.Screens.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TruckInfoTest {
    /**
     * Set by openTruckScreen; every view helper below reads from it, so one of the login helpers
     * must run first.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        startService();
    }

    /** Launches the app and opens the truck owners' screen. */
    private void openTruckScreen() {
        // Each call builds a new activity, so a second call in a test acts as a fresh start of the
        // app with the same saved preferences.
        activity = launch();
        select(activity, R.id.action_truck);
    }

    /**
     * Only sets the text; nothing reads it until a button is clicked.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int panel) {
        return activity.findViewById(panel).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs posted main-thread work, such as panel changes and dialogs, before the test
        // asserts.
        idle();
    }

    private static SharedPreferences saved() {
        // Mode 0 is MODE_PRIVATE; this is the preferences file in which the app keeps the login.
        return RuntimeEnvironment.getApplication().getSharedPreferences("FTFT_PREFERENCES", 0);
    }

    private void logIn(Contact contact) {
        openTruckScreen();
        type(R.id.editText, contact.email);
        type(R.id.editText2, contact.password);
        click(R.id.button);
    }

    @Test
    public void loginFillsTheEditPanelAndSavesTheCredentials() {
        Contact contact = owner("secret", "Login Truck", "Pizza", true);
        logIn(contact);
        assertTrue(shown(R.id.truckeditview));
        assertEquals("Login Truck", text(R.id.tev_name));
        assertEquals("Pizza", text(R.id.tev_description));
        assertEquals("Pizza, told at length", text(R.id.tev_description_long));
        assertEquals(contact.email, text(R.id.tev_email));
        assertEquals(contact.email, saved().getString("CONTACT_EMAIL", ""));
        // A successful login stores both the email and the password as plain strings.
        assertEquals("secret", saved().getString("CONTACT_PASSWORD", ""));
    }

    @Test
    public void wrongCredentialsGiveTheLoginError() {
        Contact contact = owner("secret", "Locked Truck", "Soup", true);
        // Only the local copy changes; the service still holds "secret", so the login fails.
        contact.password = "wrong";
        logIn(contact);
        assertEquals("Error retrieving Login Information", alert("Login Error"));
        assertTrue(shown(R.id.loginview));
        // A failed login stores nothing, so the default "" comes back.
        assertEquals("", saved().getString("CONTACT_EMAIL", ""));
    }

    @Test
    public void createAccountMakesTheTruckAndShowsTheEditPanel() {
        openTruckScreen();
        click(R.id.button_create);
        // Only the alert's presence is checked here, not its message.
        assertNotNull(alert("Account Creation"));
        assertTrue(shown(R.id.createaccountview));
        click(R.id.create_cancelbutton);
        assertTrue(shown(R.id.loginview));

        click(R.id.button_create);
        type(R.id.create_truckname, "New Truck");
        type(R.id.create_email, "new.truck@trucks.com");
        type(R.id.create_password, "pw1");
        type(R.id.create_password2, "pw2");
        click(R.id.create_createbutton);
        // The mismatched passwords leave the create panel open, so the second password can be
        // corrected and the same button clicked again.
        assertEquals("passwords do not match", alert("Failed to Create Account"));

        type(R.id.create_password2, "pw1");
        click(R.id.create_createbutton);
        assertEquals("Create Account Succeeded", alert("Create Account"));
        assertTrue(shown(R.id.truckeditview));
        assertEquals("New Truck", text(R.id.tev_name));
        // The new account is real on the service: logging in with it finds a truck with the typed
        // name.
        Contact contact = TruckService.GetContactFromLogin("new.truck@trucks.com", "pw1");
        assertEquals("New Truck", TruckService.GetPostFromContact(contact).title);
    }

    @Test
    public void editSavesTheTruckAndContactOnTheService() {
        // Set before login, so the save picks up the device location; below, the post holds 37.75,
        // -84.25 instead of the owner's 38.05, -84.5.
        locate(37.75, -84.25);
        logIn(owner("old", "Edit Truck", "Old", false));
        type(R.id.tev_description, "Fresh");
        type(R.id.tev_description_long, "Fresh every day");
        ((Switch) activity.findViewById(R.id.tev_visible)).setChecked(true);
        type(R.id.tev_email, "edited@trucks.com");
        type(R.id.tev_password, "new");
        type(R.id.tev_password2, "new");
        click(R.id.tev_updatebutton);
        assertEquals("Truck Information Saved", alert("Truck Saved"));
        Post post = TruckService.GetPostFromContact(TruckService.GetContactFromLogin("edited@trucks.com", "new"));
        assertEquals("Fresh", post.description);
        assertEquals("Fresh every day", post.description_long);
        assertTrue(post.visible);
        assertEquals(37.75, post.latitude, 0);
        assertEquals(-84.25, post.longitude, 0);

        type(R.id.tev_email, "not an email");
        click(R.id.tev_updatebutton);
        assertEquals("email is not valid", alert("Failed to Update Account"));
        // The old login still works, so the rejected email changed nothing on the service.
        assertNotNull(TruckService.GetContactFromLogin("edited@trucks.com", "new"));

        Contact other = owner("pw", "Other Truck", "Tea", true);
        // An email already taken by another owner passes the local checks but the service refuses
        // it, giving the save error; the panel keeps the typed email.
        type(R.id.tev_email, other.email);
        click(R.id.tev_updatebutton);
        assertEquals("There was an Error Saving Truck Information", alert("Truck Save Error"));
        assertTrue(shown(R.id.truckeditview));
        assertEquals(other.email, text(R.id.tev_email));
    }

    @Test
    public void logoutShowsTheLoginPanelAndForgetsTheCredentials() {
        logIn(owner("pw", "Logout Truck", "Fries", true));
        click(R.id.tev_logoutbutton);
        assertTrue(shown(R.id.loginview));
        // Logging out removes the keys rather than storing empty strings.
        assertFalse(saved().contains("CONTACT_EMAIL"));
        assertFalse(saved().contains("CONTACT_PASSWORD"));
    }

    @Test
    public void savedCredentialsLogInAtTheNextStart() {
        logIn(owner("pw", "Returning Truck", "Waffles", true));
        // The second launch finds the credentials saved by the first and logs in without typing.
        openTruckScreen();
        assertTrue(shown(R.id.truckeditview));
        assertEquals("Returning Truck", text(R.id.tev_name));
    }

    @Test
    public void accountChecksRunInOrder() {
        TruckInfoFragment fragment = new TruckInfoFragment();
        assertEquals("truck name is empty", fragment.validateAccountParameters("bad", "a", "b", ""));
        assertEquals("passwords do not match", fragment.validateAccountParameters("bad", "a", "", "Truck"));
        assertEquals("password is not specified", fragment.validateAccountParameters("bad", "", "", "Truck"));
        assertEquals("email is not valid", fragment.validateAccountParameters("a@b", "pw", "pw", "Truck"));
        assertEquals("", fragment.validateAccountParameters("a@b.co", "pw", "pw", "Truck"));
    }
}
