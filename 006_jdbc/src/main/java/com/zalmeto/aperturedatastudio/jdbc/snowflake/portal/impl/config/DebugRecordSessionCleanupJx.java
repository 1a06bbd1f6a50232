package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.DriverServletListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import java.io.Serializable;
import java.util.UUID;

/**
 * javax variant of the cleanup listener, built against the servlet types under the externals
 * package. The container calls valueUnbound when this object leaves its session.
 */
public class DebugRecordSessionCleanupJx implements HttpSessionBindingListener, DriverServletListener, Serializable {

    /**
     * All work is delegated to the core so the javax and Jakarta variants behave identically.
     */
    private final DebugRecordSessionCleanupCore core;

    /**
     * Create the listener.
     *
     * @param id         the unique uuid of the debug record.
     * @param loggerName the public java logger name.
     */
    public DebugRecordSessionCleanupJx(UUID id, String loggerName) {
        core = new DebugRecordSessionCleanupCore(id, loggerName);
    }

    @Override
    public void valueUnbound(HttpSessionBindingEvent event) {
        HttpSession session = event.getSession();
        // A missing session becomes a null id, and the record file is still removed.
        core.onUnbound(session != null ? session.getId() : null);
    }

    // Delegate accessor methods to core.
    public UUID getDebugRecordId() {
        return core.getDebugRecordId();
    }

    public String getLoggerName() {
        return core.getLoggerName();
    }
}
