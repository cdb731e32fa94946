/*
 * Tests DnsManager end to end against real dnsmasq processes: one shared by the whole class on the
 * port taken from dns.server, and one on port 53 for the network test only. Before each test,
 * reflection resets the singleton and the static cache, so every test starts like a newly launched
 * app. Each assertion goes through find, which waits for both the answer and the refresh behind
 * it, so a later call in the same test sees what an earlier refresh cached.
 */
package com.landaza.generic.manager;

import static com.landaza.generic.manager.DnsManagerExample.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs DnsManager against dnsmasq, started on dns.server's port with the records of src/test/resources/dnsmasq.conf. */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    /**
     * The %s takes the key, and the expected line is that key followed by this text, which is how
     * find prints an error with code -2.
     */
    private static final String MISSING = " -> error -2: No URL for %s in the DNS records of config.provider.example";
    private static Process dns;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    @BeforeClass
    public static void startDns() throws Exception {
        // Only the part after the colon is used, so dns.server must be given as host:port.
        dns = dnsmasq(System.getProperty("dns.server").split(":")[1]);
    }

    @AfterClass
    public static void stopDns() {
        dns.destroy();
    }

    private static Process dnsmasq(String port, String... options) throws Exception {
        // The -k flag keeps dnsmasq in the foreground, so destroy stops this very process; the -C
        // path is relative to the working directory.
        List<String> command = new ArrayList<>(List.of("/usr/sbin/dnsmasq", "-k", "-p", port, "-C", "src/test/resources/dnsmasq.conf"));
        // Extra options, such as added TXT records, come after the fixed ones.
        Collections.addAll(command, options);
        Process process = new ProcessBuilder(command).inheritIO().start();
        Thread.sleep(500); // for dnsmasq to start listening
        return process;
    }

    @Before
    public void newlyStartedApp() throws Exception {
        // A null instance makes getInstance build a new manager, and an empty map drops values
        // cached by an earlier test's refresh.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<>());
    }

    @Test
    public void defaultUrlAtOnceThenTheDnsOne() throws Exception {
        // With nothing cached, the first call answers at once with the default, and its refresh
        // fills the cache, so the second call returns the DNS value.
        assertEquals("serverUrl -> http://www.portal.example/", find(context, DnsManager.SERVER_URL));
        assertEquals("serverUrl -> http://dns.portal.example/", find(context, DnsManager.SERVER_URL));
        assertEquals("myAccountUrl -> http://www.portal.example/page.php?id=-200", find(context, DnsManager.MY_ACCOUNT_URL));
    }

    @Test
    public void keyOnlyInDns() throws Exception {
        // A key that has no default still resolves on the first call, from DNS.
        assertEquals("supportUrl -> http://support.portal.example/", find(context, "supportUrl"));
    }

    @Test
    public void keyMissingOrWithoutUrl() throws Exception {
        assertEquals("nothing" + String.format(MISSING, "nothing"), find(context, "nothing"));
        find(context, DnsManager.SERVER_URL); // its refresh caches every record, emptyKey's empty URL too
        // A record that exists but holds an empty URL is reported the same way as a missing key.
        assertEquals("emptyKey" + String.format(MISSING, "emptyKey"), find(context, "emptyKey"));
    }

    @Test
    public void offline() throws Exception {
        // With no active network info, the manager answers with code -1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("nothing -> error -1: No Internet connection", find(context, "nothing"));
    }

    @Test
    public void asksTheDnsServerOfTheNetwork() throws Exception {
        // The active network lists loopback as its only DNS server.
        LinkProperties properties = new LinkProperties();
        properties.addDnsServer(InetAddress.getLoopbackAddress());
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), properties);
        // Only this server holds networkUrl, so getting that URL back shows the network's own
        // server was asked.
        Process network = dnsmasq("53", "--txt-record=config.provider.example,networkUrl|http://network.portal.example/");
        try {
            assertEquals("networkUrl -> http://network.portal.example/", find(context, "networkUrl"));
        } finally {
            // This stops the server even when the assertion fails, which frees port 53.
            network.destroy();
        }
    }
}
