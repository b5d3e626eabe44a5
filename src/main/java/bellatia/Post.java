/*
 * Models a truck post and parses posts from an XML pull parser. LoadPostFromXML and
 * LoadPostsFromXML share the same field parsing. A post start tag begins a new Post, and each
 * known child element copies the text that follows it into the matching field. LoadPostFromXML
 * reads to the end of the document and returns the post started last. LoadPostsFromXML adds each
 * post to a list when that post's end tag is reached. On an I/O or parse error, both return null
 * instead of a partial result.
 */
package bellatia;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Post implements Serializable{
	/**
	 * These defaults remain for any element that is missing; numeric and boolean fields also keep
	 * them when their element is empty.
	 */
	public int 		postid = 0;
	public String  	title = "";
	public String  	description = "";
	public boolean 	visible = false;
	public int 		contactid = 0;
	public double 	latitude = 0;
	public double 	longitude = 0;
	public String  	description_long = "";
	public double 	distance = 0;
	public String 	icon_file = "";
 
	public static Post LoadPostFromXML(XmlPullParser parser) 
	{
		// Null until a post start tag appears, so a document without one gives null.
		Post ret = null; 
		try {
			// Find the first post data we get
			int eventType = parser.getEventType();
			
	        while (eventType != XmlPullParser.END_DOCUMENT){

	             String name = parser.getName();
	             // Only start tags are examined; text and end tags are skipped by the loop's
	             // next().
	             switch(eventType) {
	                case XmlPullParser.START_DOCUMENT:
	                    break;
	                case XmlPullParser.START_TAG:

	                	// A second post tag starts over, so with several posts the last one is
	                	// returned.
	                	if(name != null && name.equalsIgnoreCase("post")) {
	                		ret = new Post();
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("id")) {
	                		// next() reads the element's content. nextTag then lands on its end
	                		// tag, and the loop's next() moves past it.
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.postid = Integer.parseInt(parser.getText());
	                			parser.nextTag();
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("latitude")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			// parseDouble accepts text such as "38.04" or "-84.49". Other text
	                			// throws NumberFormatException, which neither catch handles.
	                			ret.latitude = Double.parseDouble(parser.getText());
	                			parser.nextTag();
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("longitude")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.longitude = Double.parseDouble(parser.getText());
	                			parser.nextTag();
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("distance")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.distance = Double.parseDouble(parser.getText());
	                			parser.nextTag();
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("title")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.title = parser.getText();
	                			parser.nextTag();
	                		} else {
	                			// An empty element gives END_TAG here, so the title is set to
	                			// empty and the parser is left on that end tag.
	                			ret.title = "";
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("icon_file")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.icon_file = parser.getText();
	                			parser.nextTag();
	                		} else {
	                			ret.icon_file = "";
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("description")) {
		                	if(parser.next() == XmlPullParser.TEXT) {
	                			ret.description = parser.getText();
	                			parser.nextTag();
	                		} else {
	                			ret.description = "";
	                		}
		                } else if(ret != null && name != null && name.equalsIgnoreCase("visible")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			// Only "true", in any letter case, gives true; any other text
	                			// gives false.
	                			ret.visible = Boolean.parseBoolean(parser.getText());
	                			parser.nextTag();
	                		} else {
	                			ret.visible = false;
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("contactid")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.contactid = Integer.parseInt(parser.getText());
	                			parser.nextTag();
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("description_long")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			// With no nextTag here, the parser stays on the text, and the
	                			// loop's next() reaches the end tag, which the switch ignores.
	                			ret.description_long = parser.getText();
	                		} else {
	                			ret.description_long = "";
	                		}
	                	}
	            		
	                 break;
	             }
	             eventType = parser.next(); 
	        } 
		} catch (IOException e) {
			Log.e("TAG", "IOException", e);
			// Any partly parsed post is discarded.
			ret = null;
		} catch (XmlPullParserException e) {
			Log.e("TAG", "XmlPullParserException", e);
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Gathers post elements into a list in document order. A document without posts gives an empty
	 * list, not null.
	 */
	public static ArrayList<Post> LoadPostsFromXML(XmlPullParser parser) 
	{
		ArrayList<Post> posts = new ArrayList<Post>(); 
		Post ret = null; 
		
		try {
			// Collect every post in the document
			int eventType = parser.getEventType();
			
	        while (eventType != XmlPullParser.END_DOCUMENT){

	             String name = parser.getName();
	             switch(eventType) {
	                case XmlPullParser.START_DOCUMENT:
	                    break;
	                case XmlPullParser.START_TAG:

	                	if(name != null && name.equalsIgnoreCase("post")) {
	                		// A post left open when another post tag starts is dropped; only posts
	                		// that reach their end tag are added.
	                		ret = new Post();
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("id")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.postid = Integer.parseInt(parser.getText());
	                			parser.nextTag();
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("latitude")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.latitude = Double.parseDouble(parser.getText());
	                			parser.nextTag();
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("longitude")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.longitude = Double.parseDouble(parser.getText());
	                			parser.nextTag();
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("distance")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.distance = Double.parseDouble(parser.getText());
	                			parser.nextTag();
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("title")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.title = parser.getText();
	                			parser.nextTag();
	                		} else {
	                			ret.title = "";
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("icon_file")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.icon_file = parser.getText();
	                			parser.nextTag();
	                		} else {
	                			ret.icon_file = "";
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("description")) {
		                	if(parser.next() == XmlPullParser.TEXT) {
	                			ret.description = parser.getText();
	                			parser.nextTag();
	                		} else {
	                			ret.description = "";
	                		}
		                } else if(ret != null && name != null && name.equalsIgnoreCase("visible")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.visible = Boolean.parseBoolean(parser.getText());
	                			parser.nextTag();
	                		} else {
	                			ret.visible = false;
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("contactid")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.contactid = Integer.parseInt(parser.getText());
	                			parser.nextTag();
	                		}
	                	} else if(ret != null && name != null && name.equalsIgnoreCase("description_long")) {
	                		if(parser.next() == XmlPullParser.TEXT) {
	                			ret.description_long = parser.getText();
	                		} else {
	                			ret.description_long = "";
	                		}
	                	}
	                	break;
	                	
	                // End tags reach this case through the loop's next(), including after an empty
	                // element or description_long, whose branches do not call nextTag.
	                case XmlPullParser.END_TAG:
	                	if(name.equalsIgnoreCase("post")){
	                		posts.add(ret);
	                		// Clearing ret means field tags between posts are ignored until the
	                		// next post tag.
	                		ret = null;
	                	} 
                }
	             
                eventType = parser.next(); 
	        } 
		} catch (IOException e) {
			Log.e("TAG", "IOException", e);
			// An error partway through drops the posts already parsed; callers get null.
			posts = null;
		} catch (XmlPullParserException e) {
			Log.e("TAG", "XmlPullParserException", e);
			posts = null;
		}
		return posts;
	}
}
