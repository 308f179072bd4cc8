/*
 * Checks how AnalyzerManager chains its analyzers, using small in-memory analyzers, and how
 * GooglePlayAnalyzer treats a page served by a throwaway local HttpServer. Device.start empties
 * both analyzer lists first, so only the analyzers added here take part.
 */
package net.telvavel.android.autoappsort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.telvavel.android.autoappsort.analyzer.AnalyzerManager;
import net.telvavel.android.autoappsort.analyzer.GooglePlayAnalyzer;
import net.telvavel.android.autoappsort.model.PackageAnalyzer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyzerRulesTest {

    @Before
    public void setUp() throws Exception {
        Device.start();
    }

    /** An analyzer answering from pairs of name and category. */
    private static PackageAnalyzer answering(String... pairs) {
        return new PackageAnalyzer() {
            @Override
            public String getCategory(String name) {
                for (int i = 0; i < pairs.length; i += 2) {
                    if (pairs[i].equals(name)) {
                        return pairs[i + 1];
                    }
                }
                return null;
            }

            @Override
            public String getCategory(String name, String lang) {
                return getCategory(name);
            }
        };
    }

    @Test
    public void firstNonEmptyAnswerWinsAndPostAnalyzersChain() {
        AnalyzerManager am = AnalyzerManager.getInstance();
        // For p1 the first analyzer answers "", which is passed over, so Two wins; the post
        // analyzers then map Two to Merged and Merged to Final in order. For p2 the first
        // analyzer's One is kept because no post analyzer knows One. For p3 nobody answers, so the
        // result is null.
        am.addAnalyzer(answering("p1", "", "p2", "One"));
        am.addAnalyzer(answering("p1", "Two", "p2", "Other"));
        am.addPostAnalyzer(answering("Two", "Merged"));
        am.addPostAnalyzer(answering("Merged", "Final"));
        assertEquals("Final", am.getCategory("p1"));
        assertEquals("One", am.getCategory("p2"));
        assertNull(am.getCategory("p3"));
    }

    @Test
    public void storePageWithoutTheGenreLinkGivesNoCategory() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build playstore.url.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The page holds a link, but not one the analyzer takes as a category, so it must
            // return null rather than fail.
            byte[] page = "<html><body><a href=\"/help\">Help</a></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        System.setProperty("playstore.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            assertNull(new GooglePlayAnalyzer().getCategory("com.example.notes", "en_US"));
        } finally {
            // Stops the server with no delay, even when the assertion throws.
            server.stop(0);
        }
    }
}
