/*
 * Six ways a mapping can arise, each flagged explicit or not: PRIMARY, INHERITED, ADDED and
 * APPENDED are explicit, while FIELD and DONT_EVEN_TRY are not.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

enum MappingSource {
    PRIMARY(true),

    INHERITED(true),

    ADDED(true),

    APPENDED(true),

    FIELD(false),

    DONT_EVEN_TRY(false);

    private boolean explicit;

    MappingSource(boolean paramBoolean) {
        this.explicit = paramBoolean;
    }

    boolean isExplicit() {
        return this.explicit;
    }
}
