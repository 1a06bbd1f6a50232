/*
 * Shares one HttpClient among callers and closes it when it goes unused. acquire creates the
 * holder and starts its thread if needed, counts a user and refreshes the last-use time. release
 * refreshes the time and lowers the count. The thread polls every six seconds. Once the count is
 * zero and a minute has passed since the last use, it clears the instance under LOCK and closes
 * the client. Each acquire needs a matching release.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.portal;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config.ThreadUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class SharedHttpClientHolder extends Thread {
   private static final Object LOCK = new Object();
   private static SharedHttpClientHolder instance = null;
   private static AtomicInteger activeCount = new AtomicInteger(0);
   private final CloseableHttpClient httpClient = HttpClientBuilder.create().build();
   private long since;

   private SharedHttpClientHolder() {
      this.since = System.currentTimeMillis();
   }

   @Override
   public void run() {
      boolean idle = false;
      while(!idle) {
         // Keep the client alive while it is in use and for a minute after its last use.
         while(System.currentTimeMillis() - this.since <= 60000L || activeCount.get() != 0) {
            ThreadUtils.sleep(6000L);
         }

         synchronized(LOCK) {
            // Checked again under LOCK because an acquire may arrive between the loop and the
            // lock. In that case the thread keeps waiting.
            idle = System.currentTimeMillis() - this.since > 60000L && activeCount.get() == 0;
            if (idle) {
               // The next acquire will then create a fresh holder and client.
               instance = null;
            }
         }
      }

      try {
         this.httpClient.close();
      } catch (IOException e) {
         // closing is best effort
      }

   }

   private CloseableHttpClient touchClient() {
      this.since = System.currentTimeMillis();
      return this.httpClient;
   }

   public static CloseableHttpClient acquire() {
      synchronized(LOCK) {
         if (instance == null) {
            instance = new SharedHttpClientHolder();
            instance.start();
         }

         activeCount.incrementAndGet();
         // The count and time are updated inside LOCK, so the idle thread cannot close this client
         // right after it is handed out.
         return instance.touchClient();
      }
   }

   public static void release() {
      synchronized(LOCK) {
         instance.since = System.currentTimeMillis();
         activeCount.decrementAndGet();
      }
   }
}
