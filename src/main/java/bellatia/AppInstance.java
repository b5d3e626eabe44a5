/*
 * Holds the state shared by the map screen: admin mode, the logged-in contact, that contact's post
 * and the last known coordinates. Save writes the contact's email and password into private shared
 * preferences. Remove deletes both keys. Load reads them back and, when both are non-empty, asks
 * TruckService for the contact and then for its post. Being Serializable, an instance can travel
 * in a fragment's argument bundle.
 */
package bellatia;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class AppInstance implements Serializable {

   
    /**
     * Preference file name and the two keys for the stored login; Save, Remove and Load must all
     * use the same three values.
     */
    private static String PREFS_NAME = "FTFT_PREFERENCES";
    private static String CONTACT_EMAIL = "CONTACT_EMAIL";
    private static String CONTACT_PASSWORD = "CONTACT_PASSWORD";
	
    public boolean isAdmin = false;
    public Contact contact = null;
    public Post post = null;
    public double location_lat = 0;
    public double location_long = 0;

    
    public AppInstance(boolean mode) 
    {
        this.isAdmin = mode;
    }
    
    public void Save(Context context) 
    {
        // With no contact there is nothing to store, so preferences are left untouched.
        if(this.contact != null) { 
        	// We only care to save on login
        } else {
        	return;
        }
        	
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CONTACT_EMAIL, this.contact.email);  
        editor.putString(CONTACT_PASSWORD, this.contact.password);  
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a Load right after sees the new values.
        editor.apply();
    }
    
    public void Remove(Context context) 
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(CONTACT_EMAIL);  
        editor.remove(CONTACT_PASSWORD);  
        editor.apply();
    }

    public void Load(Context context) 
    {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String email = settings.getString(CONTACT_EMAIL, "");
        String password = settings.getString(CONTACT_PASSWORD, "");
        // A missing key reads as the empty default, so both values must be present before the web
        // service is asked; otherwise contact and post keep their current values.
        if( (!"".equals(email)) && (!"".equals(password)) ) {
        	
        	// GET THE CONTACT FROM WEB SERVICE
        	this.contact = TruckService.GetContactFromLogin(email, password);
        	// When no contact comes back, no post is fetched and post keeps its current value.
        	if(this.contact != null) {
        		// GET THE POST FOR THIS CONTACT
        		this.post = TruckService.GetPostFromContact(this.contact); 
        	}
        }
    }
}
