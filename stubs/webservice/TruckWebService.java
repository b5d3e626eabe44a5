// A small working replacement for the truck web service that TruckService calls (api1.aspx), which can't
// be had here. It keeps contacts and posts in memory, starts empty, listens on 127.0.0.1 and answers the
// request's action in the XML that Contact.LoadFromXML and Post.LoadPostFromXML / LoadPostsFromXML read.
// Where nothing matches, or an email is already another contact's, it answers a document without that element. Distances and radii are in miles.
// Any other path, an icon among them, is a 404.
package webservice;

import bellatia.Contact;
import bellatia.Post;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TruckWebService {
    public static final String PATH = "/webservices/api1.aspx";
    private static final String NONE = "<none/>";
    private static final double EARTH_RADIUS_MILES = 3958.8;

    private final HttpServer server;
    private final List<Contact> contacts = new ArrayList<Contact>();
    private final List<Post> posts = new ArrayList<Post>();

    /** Listens on the given port of 127.0.0.1, or on any free one for 0 (getPort tells which). */
    public TruckWebService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + answer(query(exchange.getRequestURI().getRawQuery()))).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return params;
    }

    private synchronized String answer(Map<String, String> q) {
        String action = q.get("action");
        if ("create_account".equals(action)) {
            for (Contact taken : contacts) {
                if (taken.email.equalsIgnoreCase(q.get("e"))) {
                    return NONE;
                }
            }
            Contact contact = new Contact();
            contact.contactid = contacts.size() + 1;
            contact.email = q.get("e");
            contact.password = q.get("p");
            contacts.add(contact);
            Post post = new Post();
            post.postid = posts.size() + 1;
            post.contactid = contact.contactid;
            posts.add(post);
            return xml(contact);
        } else if ("login".equals(action)) {
            for (Contact contact : contacts) {
                if (contact.email.equalsIgnoreCase(q.get("u")) && contact.password.equals(q.get("p"))) {
                    return xml(contact);
                }
            }
        } else if ("get_contact_post".equals(action)) {
            for (Post post : posts) {
                if (Integer.toString(post.contactid).equals(q.get("contactid"))) {
                    return xml(post);
                }
            }
        } else if ("update_email".equals(action) || "update_password".equals(action)) {
            for (Contact contact : contacts) {
                if (Integer.toString(contact.contactid).equals(q.get("contactid"))) {
                    if (q.containsKey("email")) {
                        for (Contact taken : contacts) {
                            if (taken != contact && taken.email.equalsIgnoreCase(q.get("email"))) {
                                return NONE;
                            }
                        }
                        contact.email = q.get("email");
                    } else {
                        contact.password = q.get("password");
                    }
                    return xml(contact);
                }
            }
        } else if ("update_post".equals(action)) {
            for (Post post : posts) {
                if (Integer.toString(post.postid).equals(q.get("postid"))) {
                    post.description = q.get("description");
                    post.description_long = q.get("description_long");
                    post.title = q.get("title");
                    post.visible = Boolean.parseBoolean(q.get("visible"));
                    post.latitude = Double.parseDouble(q.get("lat"));
                    post.longitude = Double.parseDouble(q.get("long"));
                    return xml(post);
                }
            }
        } else if ("posts_get_location".equals(action)) {
            double latitude = Double.parseDouble(q.get("lat"));
            double longitude = Double.parseDouble(q.get("long"));
            List<Post> near = new ArrayList<Post>();
            for (Post post : posts) {
                post.distance = miles(latitude, longitude, post.latitude, post.longitude);
                if (post.visible && post.distance <= Double.parseDouble(q.get("radius"))) {
                    near.add(post);
                }
            }
            Collections.sort(near, new Comparator<Post>() {
                public int compare(Post a, Post b) {
                    return Double.compare(a.distance, b.distance);
                }
            });
            StringBuilder list = new StringBuilder("<posts>");
            for (Post post : near) {
                list.append(xml(post));
            }
            return list.append("</posts>").toString();
        }
        return NONE;
    }

    /** Great-circle distance in miles (haversine). */
    private static double miles(double lat1, double long1, double lat2, double long2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLong = Math.toRadians(long2 - long1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLong / 2), 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    private static String xml(Contact c) {
        return "<contact>" + element("id", c.contactid) + element("email", c.email) + element("password", c.password)
                + element("admin", c.admin) + "</contact>";
    }

    private static String xml(Post p) {
        return "<post>" + element("id", p.postid) + element("title", p.title) + element("description", p.description)
                + element("description_long", p.description_long) + element("visible", p.visible)
                + element("contactid", p.contactid) + element("latitude", p.latitude)
                + element("longitude", p.longitude) + element("distance", p.distance)
                + element("icon_file", p.icon_file) + "</post>";
    }

    private static String element(String name, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }
}
