package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import java.util.UUID;

/**
 * Class designed to remove debug record files when a session is
 * destroyed.
 */
public class DebugRecordSessionCleanup extends DebugRecordSessionCleanupJx {
	
    /**
     * Constructor.
     *
     * @param id the unique uuid of the debug record.
     * @param loggerName public java logger name.
     */
    public DebugRecordSessionCleanup(UUID id, String loggerName) {
        // All cleanup behaviour is inherited from DebugRecordSessionCleanupJx, so this name binds
        // to the javax servlet types under the externals package.
        super(id, loggerName);
    }

}
