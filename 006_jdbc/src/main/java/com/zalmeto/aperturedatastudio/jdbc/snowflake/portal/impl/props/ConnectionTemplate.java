package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

public class ConnectionTemplate extends DefinitionTemplate {

    public ConnectionTemplate() {
    }

    public ConnectionTemplate(ConnectionTemplate base) {
        super(base);
    }
}
