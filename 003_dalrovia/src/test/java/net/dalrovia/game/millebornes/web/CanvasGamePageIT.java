/*
 * Starts two local platform servers. One is built from a Platform that holds an app and user 901,
 * the other is configured directly with user 902. Each has its callback under the application. The
 * quick game page is then fetched through each server with a cookie for that user.
 * assertGamePageResolves pulls the client id, the script base and the css and js paths out of the
 * page. It resolves each of them against the page URL and requires every fetch to answer 200. The
 * layout call must also return JSON that contains "zone". Both servers are stopped in finally.
 */
package net.dalrovia.game.millebornes.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dalrovia.stubs.bebo.BeboStandIn;
import net.dalrovia.stubs.facebook.FacebookStandIn;
import net.dalrovia.stubs.facebook.Platform;

import org.junit.Test;

/**
 * The canvas game page of the application served by the build (see the jetty-maven-plugin
 * executions), opened through each platform stand-in: its style, script and first JSON call,
 * resolved as the browser resolves them against the canvas page, answer.
 */
public class CanvasGamePageIT {

    private static final String CALLBACK = "http://localhost:18080/jsmb-dev/";

    @Test
    public void canvasGamePageUrlsResolveToMappedUrls() throws Exception {
        Platform platform = new Platform();
        Platform.App app = new Platform.App("dalrovia", "fb-local-key", "fb-local-secret", CALLBACK + "fb/", null);
        platform.addApp(app);
        platform.addUser(901, "Ann", "Lee");
        // Links user 901 to the app; the cookie sent later carries the same id.
        platform.add(901, app);
        FacebookStandIn facebook = new FacebookStandIn(platform);
        facebook.start(18381);
        BeboStandIn bebo = new BeboStandIn(18481, "milliarium", "bebo-local-key", "bebo-local-secret", CALLBACK + "bebo/");
        bebo.start();
        bebo.addUser(902, "Bea", "Ray");
        bebo.addApplication(902);
        try {
            assertGamePageResolves(new URL("http://localhost:18381/dalrovia/quick_game.htm"), "c_user=901");
            assertGamePageResolves(new URL("http://localhost:18481/milliarium/quick_game.htm"), "standin_uid=902");
        } finally {
            facebook.stop();
            bebo.stop();
        }
    }

    private static void assertGamePageResolves(URL page, String cookie) throws Exception {
        String html = get(page, cookie);
        // DOTALL lets .* cross line breaks, so the four groups only need to appear in this order
        // somewhere in the page: client id, base, css href, js src.
        Matcher urls = Pattern.compile("CLIENT_ID = '([^']+)'.*base: '([^']*)'.*href=\"([^\"]*/game\\.css)\".*src=\"([^\"]*/game\\.js)\"",
            Pattern.DOTALL).matcher(html);
        assertTrue(html, urls.find());
        get(new URL(page, urls.group(3)), cookie);
        get(new URL(page, urls.group(4)), cookie);
        // The URL is resolved against the page as a browser would; for example, an empty base
        // gives do_layout.htm in the same directory as quick_game.htm.
        assertTrue(get(new URL(page, urls.group(2) + "do_layout.htm?cid=" + urls.group(1)), cookie).contains("\"zone\""));
    }

    private static String get(URL url, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Cookie", cookie);
        // Any status other than 200 fails, with the URL as the message.
        assertEquals(url.toString(), 200, connection.getResponseCode());
        // With \A as delimiter, next() returns the whole body as one token; an empty body would
        // throw NoSuchElementException.
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
