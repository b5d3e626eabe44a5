/*
 * Robolectric tests of TruckService and of the XML parsing in Contact and Post. The first test
 * makes real calls to the replacement service that Screens starts, covering accounts, logins,
 * updates and the distance search. The others feed hand-written XML to the parsers through
 * Android's pull parser, checking empty elements, entities and roots that are neither a contact
 * nor a post.
 */
package bellatia;

import static org.junit.Assert.*;

import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TruckServiceTest {
    /**
     * Android's pull parser reading from a string, positioned before the start of the document as
     * the Load methods expect.
     */
    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    /**
     * Makes a new owner with password "pw" and returns the post as the service sends it back after
     * the update.
     */
    private static Post truck(String email, String title, boolean visible, double latitude, double longitude) {
        Post post = TruckService.GetPostFromContact(TruckService.CreateContact(email, "pw"));
        post.title = title;
        post.visible = visible;
        post.latitude = latitude;
        post.longitude = longitude;
        return TruckService.UpdatePost(post);
    }

    @Test
    public void serviceCallsReturnWhatTheServiceComputed() throws Exception {
        // Needed here because this class has no setUp; the call does nothing if another test
        // already started the service.
        Screens.startService();
        Contact contact = TruckService.CreateContact("calls@trucks.com", "pw");
        assertTrue(contact.contactid > 0);
        assertEquals("calls@trucks.com", contact.email);
        // A second account with an email already in use gives null, as does a login with the wrong
        // password.
        assertNull(TruckService.CreateContact("calls@trucks.com", "other"));
        assertNull(TruckService.GetContactFromLogin("calls@trucks.com", "wrong"));
        assertEquals(contact.contactid, TruckService.GetContactFromLogin("calls@trucks.com", "pw").contactid);

        Post post = TruckService.GetPostFromContact(contact);
        assertEquals(contact.contactid, post.contactid);
        // A new owner's truck starts hidden.
        assertFalse(post.visible);
        post.title = "Calls & Co";
        post.description = "Short";
        post.description_long = "Long";
        post.visible = true;
        // The "&" in the title survives the round trip to the service and back.
        assertEquals("Calls & Co", TruckService.UpdatePost(post).title);

        contact.email = "moved@trucks.com";
        assertEquals("moved@trucks.com", TruckService.UpdateContactEmail(contact).email);
        contact.password = "pw2";
        assertEquals("pw2", TruckService.UpdateContactPassword(contact).password);
        // After both changes, only the new email and password log in, and they reach the same post
        // with its long description.
        assertEquals("Long", TruckService.GetPostFromContact(TruckService.GetContactFromLogin("moved@trucks.com", "pw2")).description_long);

        truck("far@trucks.com", "Far", true, 13.0, 10.0);
        truck("near@trucks.com", "Near", true, 10.1, 10.0);
        truck("hidden@trucks.com", "Hidden", false, 10.0, 10.0);
        // Hidden is left out for not being visible. Near is 0.1 degree of latitude from the
        // centre, about 0.1 × 69 = 6.9 miles, and Far is 3 degrees, about 207 miles, both inside
        // 300, so distance is in miles and the list runs nearest first. Trucks from other tests
        // sit near 38, -84.5, far outside the radius.
        ArrayList<Post> trucks = TruckService.GetVisibleTrucks(10.0, 10.0, 300);
        assertEquals(2, trucks.size());
        assertEquals("Near", trucks.get(0).title);
        assertEquals(6.9, trucks.get(0).distance, 0.1);
        assertEquals("Far", trucks.get(1).title);
    }

    @Test
    public void anEmptyDescriptionLosesNoFieldNorPost() throws Exception {
        Post post = Post.LoadPostFromXML(parser(
                "<post><id>3</id><description></description><visible>true</visible><title>T</title></post>"));
        // An empty element gives "" and parsing goes on to the fields after it.
        assertEquals("", post.description);
        assertTrue(post.visible);
        assertEquals("T", post.title);

        ArrayList<Post> posts = Post.LoadPostsFromXML(parser(
                "<posts><post><id>1</id><description/></post><post><id>2</id><description>D</description></post></posts>"));
        assertEquals(2, posts.size());
        assertEquals(1, posts.get(0).postid);
        assertEquals("D", posts.get(1).description);
    }

    @Test
    public void parsingReadsEveryFieldAndNullWhenThereIsNone() throws Exception {
        Contact contact = Contact.LoadFromXML(parser(
                "<contact><id>7</id><email>a@b.co</email><password>p&amp;w</password><admin>true</admin></contact>"));
        assertEquals(7, contact.contactid);
        assertEquals("a@b.co", contact.email);
        // The &amp; entity is decoded to "&".
        assertEquals("p&w", contact.password);
        assertTrue(contact.admin);
        // A root element that is neither a contact nor a post gives null rather than an empty
        // object.
        assertNull(Contact.LoadFromXML(parser("<none/>")));
        assertNull(Post.LoadPostFromXML(parser("<none/>")));

        Post post = Post.LoadPostFromXML(parser("<post><id>4</id><title></title><contactid>7</contactid>"
                + "<latitude>38.5</latitude><longitude>-84.25</longitude><distance>1.5</distance>"
                + "<icon_file>t.png</icon_file><description_long>L</description_long></post>"));
        assertEquals(4, post.postid);
        assertEquals("", post.title);
        assertEquals(7, post.contactid);
        assertEquals(38.5, post.latitude, 0);
        assertEquals(-84.25, post.longitude, 0);
        assertEquals(1.5, post.distance, 0);
        assertEquals("t.png", post.icon_file);
        assertEquals("L", post.description_long);
    }
}
