package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.portal;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config.ConfigUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds a shared HTTP client and closes it once it has not been used for more than 60 seconds
 * and nobody holds it any more.
 */
public class IdleHttpClientHolder extends Thread {

    private static final Object LOCK = new Object();

    private static IdleHttpClientHolder instance = null;
    private static AtomicInteger activeCount = new AtomicInteger(0);

    private final CloseableHttpClient httpClient;

    // updated by clients.
    private long lastUsed = System.currentTimeMillis();

    private IdleHttpClientHolder() {
        httpClient = HttpClientBuilder.create().build();
    }

    @Override
    public void run() {
        boolean idle = false;
        while (!idle) {
            // Checked every 6 seconds: the client stays open while it was used within the last
            // 60000 ms or any acquire() still lacks its release().
            while (System.currentTimeMillis() - lastUsed <= 60000 || activeCount.get() != 0) {
                ConfigUtils.pause(6000);
            }

            // Checked again and cleared under LOCK, so an acquire() that came in meanwhile keeps
            // this client, and any acquire() after this point starts a new holder and client.
            synchronized (LOCK) {
                idle = System.currentTimeMillis() - lastUsed > 60000 && activeCount.get() == 0;
                if (idle) {
                    instance = null;
                }
            }
        }

        try {
            httpClient.close();
        } catch (IOException e) {
            // ignore
        }
    }

    private CloseableHttpClient touch() {
        lastUsed = System.currentTimeMillis();
        return httpClient;
    }

    public static CloseableHttpClient acquire() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new IdleHttpClientHolder();
                instance.start();
            }
            activeCount.incrementAndGet();
            return instance.touch();
        }
    }

    public static void release() {
        synchronized (LOCK) {
            // Releasing counts as use, so the client lives at least 60 seconds past its last
            // release.
            instance.lastUsed = System.currentTimeMillis();
            activeCount.decrementAndGet();
        }
    }
}
