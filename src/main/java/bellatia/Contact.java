/*
 * Represents a user account and builds one from an XML pull parser. LoadFromXML walks the event
 * stream to the end of the document and starts a new Contact at a contact start tag. It then fills
 * id, email, password and admin from the text that directly follows each matching element name. An
 * I/O or parse error yields null.
 */
package bellatia;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Contact implements Serializable{
	/**
	 * These defaults remain for any element that is absent or has no text.
	 */
	public boolean  	admin = false;
	public int 			contactid = 0;
	public String  		email = "";
	public String  		password = "";
 
	public static Contact LoadFromXML(XmlPullParser parser) 
	{
		// Stays null until a contact tag is seen, so field tags before it are ignored and a
		// document with no contact gives null.
		Contact ret = null; 
		try {
			// Find the contact data we want
			int eventType = parser.getEventType();

	        while (eventType != XmlPullParser.END_DOCUMENT){

	             String name = parser.getName();
	             // A later contact tag replaces the object, so with several contacts only the last
	             // one is returned.
	             if(eventType == XmlPullParser.START_TAG && name != null && name.equalsIgnoreCase("contact")) {
	                 ret = new Contact();
	             } else if(ret != null && name != null && name.equalsIgnoreCase("id")) {
	                 // An empty element gives END_TAG here instead of TEXT, and the field keeps
	                 // its default. Otherwise nextTag moves onto the closing tag, and the loop's
	                 // next() then steps past it.
	                 if(parser.next() == XmlPullParser.TEXT) {
	                     // Non-numeric text makes parseInt throw NumberFormatException, which
	                     // neither catch handles, so it reaches the caller.
	                     ret.contactid = Integer.parseInt(parser.getText());
	                     parser.nextTag();
	                 }
	             } else if(ret != null && name != null && name.equalsIgnoreCase("email")) {
	                 if(parser.next() == XmlPullParser.TEXT) {
	                     ret.email = parser.getText();
	                     parser.nextTag();
	                 } 
	             } else if(ret != null && name != null && name.equalsIgnoreCase("password")) {
	                 if(parser.next() == XmlPullParser.TEXT) {
	                     ret.password = parser.getText();
	                     parser.nextTag();
	                 } 
	             } else if(ret != null && name != null && name.equalsIgnoreCase("admin")) {
	                 if(parser.next() == XmlPullParser.TEXT) {
	                     // parseBoolean gives true only for "true" in any letter case; any other
	                     // text gives false.
	                     ret.admin = Boolean.parseBoolean(parser.getText());
	                     parser.nextTag();
	                 }
	             }
	             eventType = parser.next(); 
	        } 
		} catch (IOException e) {
			Log.e("TAG", "IOException", e);
			// A half-filled contact is dropped, so callers see either a parsed contact or null.
			ret = null;
		} catch (XmlPullParserException e) {
			Log.e("TAG", "XmlPullParserException", e);
			ret = null;
		}
		return ret;
	}
}
