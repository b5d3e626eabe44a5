/*
 * Wraps a remote XML web service behind static calls that fetch and update contacts and posts.
 * Each method without a leading underscore calls its underscored counterpart up to ten times and
 * stops at the first non-null result. Each underscored method builds a GET URL from BASE_URL, an
 * action and query parameters, then opens an HttpURLConnection with five-second timeouts. It feeds
 * the response stream to an XmlPullParser and hands that parser to a Post or Contact loader. A
 * caught I/O or XML parse error is logged and leaves the result null, which makes the caller try
 * again. The class keeps no state beyond its constants.
 */
package bellatia;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TruckService {
	/**
	 * Milliseconds, as setConnectTimeout and setReadTimeout expect, so each attempt waits up to
	 * five seconds to connect and five seconds between reads.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 5000;
	private static final String TAG = "SuggestTask";
	// A setting, so that a run or a test can point the app at a replacement service on this machine.
	private static final String BASE_URL = System.getProperty("bellatia.service_url", "http://service.example/webservices/api1.aspx?cu=demo_user&ck=x&");
	
	/**
	 * The loop tests for null before each try, so it makes at most ten attempts with no pause
	 * between them. If attempts one to three fail and the fourth returns a Post, exactly four
	 * requests are sent. If all ten fail, null is returned.
	 */
	public static Post GetPostFromContact(Contact contact) {
		int totalTries = 10;
		Post ret = null;
		for (int tries = 0; (ret == null) && (tries < totalTries); tries++) {
			ret = _GetPostFromContact(contact);
		}
		return ret;
	}
	
	private static Post _GetPostFromContact(Contact contact) {
		Post ret = null;
		HttpURLConnection con = null;

		// A null contact or a contactid of 0 skips the request and returns null, so the wrapper
		// repeats this check ten times without any network traffic and then returns null.
		if (contact != null && contact.contactid != 0) {
			try {
				String urlStr = BASE_URL;
				urlStr += "action=get_contact_post";
				urlStr += "&contactid=";
				// contactid is an int, so its decimal text is URL-safe without encoding.
				urlStr += Integer.toString(contact.contactid);
				URL url = new URL(urlStr);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestProperty("Accept-Charset", "UTF-8");
				con.setReadTimeout(READ_TIMEOUT);
				con.setConnectTimeout(CONNECTION_TIMEOUT);
				// With GET, every value travels in the query string and no request body is
				// written.
				con.setRequestMethod("GET");
				con.addRequestProperty("Referer", "http://service.example");
				con.setDoInput(true);
				
				con.connect();
				
				XmlPullParser parser = Xml.newPullParser();
				// Passing a null encoding lets the parser take the encoding from the XML
				// declaration or its own default.
				parser.setInput(con.getInputStream(), null);
				
				// Whether the loader returns null here decides if the wrapper retries.
				ret = Post.LoadPostFromXML(parser);
				
			} catch (IOException e) {
				Log.e("TAG", "IOException", e);
			} catch (XmlPullParserException e) {
				Log.e("TAG", "XmlPullParserException", e);
			} finally {
				// Disconnecting in finally releases the connection after success, after a caught
				// exception, and after any other exception that escapes.
				if (con != null) {
					con.disconnect();
				}
			}			
		}

		return ret;
	}
	
	public static Contact CreateContact(String email, String password) {
		int totalTries = 10;
		Contact ret = null;
		for (int tries = 0; (ret == null) && (tries < totalTries); tries++) {
			ret = _CreateContact(email, password);
		}
		return ret;
	}
		
	private static Contact _CreateContact(String email, String password) {
		Contact ret = null;
		HttpURLConnection con = null;
		
		// A null or empty email or password returns null without a request, so the wrapper gives
		// up after ten empty passes.
		if (email != null && !email.isEmpty() && password != null && !password.isEmpty()) {
			try {
				String urlStr = BASE_URL;
				urlStr += "action=create_account";
				urlStr += "&e=";
				urlStr += URLEncoder.encode(email, "UTF-8");
				
				urlStr += "&p=";
				urlStr += URLEncoder.encode(password, "UTF-8");
				
				URL url = new URL(urlStr);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestProperty("Accept-Charset", "UTF-8");
				con.setReadTimeout(READ_TIMEOUT);
				con.setConnectTimeout(CONNECTION_TIMEOUT);
				con.setRequestMethod("GET");
				con.addRequestProperty("Referer", "http://service.example");
				con.setDoInput(true);
				
				con.connect();
				
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(con.getInputStream(), null);
				
				ret = Contact.LoadFromXML(parser);
				
			} catch (IOException e) {
				Log.e("TAG", "IOException", e);
			} catch (XmlPullParserException e) {
				Log.e("TAG", "XmlPullParserException", e);
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
		}
		
		return ret;
	}
	
	public static Contact GetContactFromLogin(String email, String password) {
		int totalTries = 10;
		Contact ret = null;
		for (int tries = 0; (ret == null) && (tries < totalTries); tries++) {
			ret = _GetContactFromLogin(email, password);
		}
		return ret;
	}
		
	private static Contact _GetContactFromLogin(String email, String password) {
		Contact ret = null;
		HttpURLConnection con = null;
		
		if (email != null && !email.isEmpty() && password != null && !password.isEmpty()) {
			try {
				String urlStr = BASE_URL;
				// Login sends the email under "u", whereas account creation sends it under "e".
				urlStr += "action=login";
				urlStr += "&u=";
				urlStr += URLEncoder.encode(email, "UTF-8");
				
				urlStr += "&p=";
				urlStr += URLEncoder.encode(password, "UTF-8");
				
				URL url = new URL(urlStr);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestProperty("Accept-Charset", "UTF-8");
				con.setReadTimeout(READ_TIMEOUT);
				con.setConnectTimeout(CONNECTION_TIMEOUT);
				con.setRequestMethod("GET");
				con.addRequestProperty("Referer", "http://service.example");
				con.setDoInput(true);
				
				con.connect();
				
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(con.getInputStream(), null);
				
				ret = Contact.LoadFromXML(parser);
				
			} catch (IOException e) {
				Log.e("TAG", "IOException", e);
			} catch (XmlPullParserException e) {
				Log.e("TAG", "XmlPullParserException", e);
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
		}		
	
		return ret;
	}
	public static Contact UpdateContactEmail(Contact contact) {
		int totalTries = 10;
		Contact ret = null;
		for (int tries = 0; (ret == null) && (tries < totalTries); tries++) {
			ret = _UpdateContactEmail(contact);
		}
		return ret;
	}
		
	private static Contact _UpdateContactEmail(Contact contact) {
		Contact ret = null;
		HttpURLConnection con = null;
		
		// No guard precedes the request here, so contact and contact.email must be non-null.
		// Otherwise a NullPointerException is thrown while the URL is built, and it is not caught
		// by either handler or by the retry loop.
		try {
				String urlStr = BASE_URL;
				urlStr += "action=update_email";
				urlStr += "&contactid=";
				urlStr += Integer.toString(contact.contactid);
				
				urlStr += "&email=";
				urlStr += URLEncoder.encode(contact.email, "UTF-8");
				
				URL url = new URL(urlStr);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestProperty("Accept-Charset", "UTF-8");
				con.setReadTimeout(READ_TIMEOUT);
				con.setConnectTimeout(CONNECTION_TIMEOUT);
				con.setRequestMethod("GET");
				con.addRequestProperty("Referer", "http://service.example");
				con.setDoInput(true);
				
				con.connect();
				
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(con.getInputStream(), null);
				
				ret = Contact.LoadFromXML(parser);
				
			} catch (IOException e) {
				Log.e("TAG", "IOException", e);
			} catch (XmlPullParserException e) {
				Log.e("TAG", "XmlPullParserException", e);
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
		
		return ret;
	}
	
	public static Contact UpdateContactPassword(Contact contact) {
		int totalTries = 10;
		Contact ret = null;
		for (int tries = 0; (ret == null) && (tries < totalTries); tries++) {
			ret = _UpdateContactPassword(contact);
		}
		return ret;
	}
		
	/**
	 * Unlike the other underscored methods this one is public, so callers can make a single
	 * attempt directly without the ten-try wrapper.
	 */
	public static Contact _UpdateContactPassword(Contact contact) {
		Contact ret = null;
		HttpURLConnection con = null;
		
		try {
				String urlStr = BASE_URL;
				urlStr += "action=update_password";
				urlStr += "&contactid=";
				// contact.password must be non-null for the encode call below to succeed.
				urlStr += Integer.toString(contact.contactid);
				
				urlStr += "&password=";
				urlStr += URLEncoder.encode(contact.password, "UTF-8");
				
				URL url = new URL(urlStr);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestProperty("Accept-Charset", "UTF-8");
				con.setReadTimeout(READ_TIMEOUT);
				con.setConnectTimeout(CONNECTION_TIMEOUT);
				con.setRequestMethod("GET");
				con.addRequestProperty("Referer", "http://service.example");
				con.setDoInput(true);
				
				con.connect();
				
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(con.getInputStream(), null);
				
				ret = Contact.LoadFromXML(parser);
				
			} catch (IOException e) {
				Log.e("TAG", "IOException", e);
			} catch (XmlPullParserException e) {
				Log.e("TAG", "XmlPullParserException", e);
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
		
		return ret;
	}
	
	public static Post UpdatePost(Post post) {
		int totalTries = 10;
		Post ret = null;
		for (int tries = 0; (ret == null) && (tries < totalTries); tries++) {
			ret = _UpdatePost(post);
		}
		return ret;
	}
	
	/**
	 * Every text field encoded below (description, description_long, title) must be non-null,
	 * because URLEncoder.encode fails on null before any request is sent.
	 */
	private static Post _UpdatePost(Post post) {
		Post ret = null;
		HttpURLConnection con = null;
		
		try {
				String urlStr = BASE_URL;
				urlStr += "action=update_post";
				
				urlStr += "&postid=";
				urlStr += Integer.toString(post.postid);
				
				urlStr += "&description=";
				urlStr += URLEncoder.encode(post.description, "UTF-8");

				urlStr += "&description_long=";
				urlStr += URLEncoder.encode(post.description_long, "UTF-8");
				
				urlStr += "&title=";
				urlStr += URLEncoder.encode(post.title, "UTF-8");

				urlStr += "&visible=";
				// The boolean is sent as the literal text "true" or "false".
				if (post.visible) {
					urlStr += "true";
				} else {
					urlStr += "false";
				}
				
				urlStr += "&lat=";
				// Double.toString uses plain decimals such as "45.5" for ordinary magnitudes, but
				// switches to exponent form below 0.001. For example, 0.0001 becomes "1.0E-4", and
				// the server then receives that form.
				urlStr += Double.toString(post.latitude);

				urlStr += "&long=";
				urlStr += Double.toString(post.longitude);
				
				
				URL url = new URL(urlStr);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestProperty("Accept-Charset", "UTF-8");
				con.setReadTimeout(READ_TIMEOUT);
				con.setConnectTimeout(CONNECTION_TIMEOUT);
				con.setRequestMethod("GET");
				con.addRequestProperty("Referer", "http://service.example");
				con.setDoInput(true);
				
				con.connect();
				
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(con.getInputStream(), null);
				
				ret = Post.LoadPostFromXML(parser);
				
			} catch (IOException e) {
				Log.e("TAG", "IOException", e);
			} catch (XmlPullParserException e) {
				Log.e("TAG", "XmlPullParserException", e);
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
		
		return ret;
	}	


	/**
	 * Retries only while the list is null. A non-null list, including an empty one if the loader
	 * produces it, ends the loop at once. Null after ten tries means every attempt failed.
	 */
	public static ArrayList<Post> GetVisibleTrucks(double latitude, double longitude, double radius) {
		int totalTries = 10;
		ArrayList<Post> ret = null;
		for (int tries = 0; (ret == null) && (tries < totalTries); tries++) {
			ret = _GetVisibleTrucks(latitude, longitude, radius);
		}
		return ret;
	}
	
	
	private static ArrayList<Post> _GetVisibleTrucks(double latitude, double longitude, double radius) {
		ArrayList<Post> ret = null;
		HttpURLConnection con = null;

		try {
			String urlStr = BASE_URL;
			urlStr += "action=posts_get_location";
			// Coordinates and radius are appended unencoded, because Double.toString produces only
			// digits, a sign, a point, "E", "Infinity" or "NaN".
			urlStr += "&lat=" + Double.toString(latitude);
			urlStr += "&long=" + Double.toString(longitude);
			urlStr += "&radius=" + Double.toString(radius);

			URL url = new URL(urlStr);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("Accept-Charset", "UTF-8");
			con.setReadTimeout(READ_TIMEOUT);
			con.setConnectTimeout(CONNECTION_TIMEOUT);
			con.setRequestMethod("GET");
			con.addRequestProperty("Referer", "http://service.example");
			con.setDoInput(true);

			con.connect();
		
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(con.getInputStream(), null);
		
			// LoadPostsFromXML reads a list of posts from the same stream format, rather than the
			// single post read by LoadPostFromXML.
			ret = Post.LoadPostsFromXML(parser);
			
	} catch (IOException e) {
			Log.e("TAG", "IOException", e);
	} catch (XmlPullParserException e) {
			// This branch logs the wrapped cause from getDetail instead of the exception itself,
			// so the stack trace shown is that cause's, or none if the cause is null.
			Log.e("TAG", "XmlPullParserException", e.getDetail());
	} finally {
			if (con != null) {
					con.disconnect();
			}
	}
	return ret;
}
	
  	
}
