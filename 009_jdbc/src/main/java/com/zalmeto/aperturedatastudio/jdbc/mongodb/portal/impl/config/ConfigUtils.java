package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

public class ConfigUtils {

    /** Sleeps for millis; an interrupt ends the pause early and keeps the thread's interrupt flag. */
    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
