/*
 * Adapts the shared cleanup core to the jakarta session-binding callback. When the container
 * unbinds this object from a session, the session id, or null if the event carries no session,
 * goes to the core, which deletes that debug record file.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.DriverServletListener;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.Serializable;
import java.util.UUID;

public class DebugRecordSessionCleanupJk implements DriverServletListener, HttpSessionBindingListener, Serializable {

    private final DebugRecordSessionCleanupCore core2;

    public DebugRecordSessionCleanupJk(UUID id, String loggerName) {
        core2 = new DebugRecordSessionCleanupCore(id, loggerName);
    }

    @Override
    public void valueUnbound(HttpSessionBindingEvent httpSessionBindingEvent) {
        HttpSession session = httpSessionBindingEvent.getSession();
        // The null check lets cleanup still run when the event has no session.
        core2.onUnbound(session != null ? session.getId() : null);
    }

    // Delegate accessor methods to core.
    public UUID getDebugRecordId() {
        return core2.getDebugRecordId();
    }

    public String getLoggerName() {
        return core2.getLoggerName();
    }
}
