package com.zalmeto.aperturedatastudio.cassandrautil;

public class SaslClientFactory {
    /**
     * @param servicePrincipalName "service/host", e.g. "cassandra/db1"
     * @param loginConfigName      the JAAS configuration entry to log in with
     */
    public static SaslClient create(String servicePrincipalName, String loginConfigName)
            throws CassandraException {
        int slash = servicePrincipalName.indexOf('/');
        if (slash < 0)
            throw new CassandraException("Invalid service principal name: " + servicePrincipalName, null);
        return new SaslClient(servicePrincipalName.substring(0, slash),
                servicePrincipalName.substring(slash + 1), loginConfigName);
    }
}
