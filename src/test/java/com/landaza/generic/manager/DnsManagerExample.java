package com.landaza.generic.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Prints the URL found for each key, as an app asks for it:
 * mvn test -Dtest=DnsManagerExample -Dkeys=serverUrl,supportUrl,nothing [-Ddns.server=127.0.0.1:5353] [-Doffline=true]
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerExample {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("offline"))
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (String key : System.getProperty("keys", DnsManager.SERVER_URL).split(","))
            System.out.println(find(context, key));
    }

    /** Asks DnsManager for the key, waits for its answer and the refresh behind it; gives "KEY -> URL" or "KEY -> error CODE: MESSAGE". */
    static String find(Context context, String key) throws InterruptedException {
        StringBuilder line = new StringBuilder(key + " -> ");
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                line.append(url);
            }

            @Override
            public void onError(String message, int code) {
                line.append("error ").append(code).append(": ").append(message);
            }
        });
        // the refresh runs on AsyncTask's serial executor: once this runs after it, its result waits on the main looper
        CountDownLatch refreshed = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(refreshed::countDown);
        refreshed.await();
        shadowOf(Looper.getMainLooper()).idle();
        return line.toString();
    }
}
