package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.ddtek.portal.api.LoggerAPI;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

/**
 * DNS seed lists (as for mongodb+srv): the SRV records of _service._protocol.host give the nodes,
 * a TXT record "replicaSet=name" the replica set.
 */
final class MongoDBDnsLookup {

    private MongoDBDnsLookup() {
    }

    /**
     * The "host:port" of each SRV target, lowest priority value first; null when the name has no
     * SRV records or DNS cannot be asked.
     */
    static String[] lookupService(String service, String protocol, String host, LoggerAPI log) {
        List<String[]> records = new ArrayList<>();
        for (String record : lookup("_" + service + "._" + protocol + "." + host, "SRV", log)) {
            // priority weight port target
            String[] parts = record.trim().split("\\s+");
            if (parts.length == 4) {
                records.add(parts);
            }
        }
        if (records.isEmpty()) {
            return null;
        }
        records.sort((a, b) -> Integer.parseInt(a[0]) - Integer.parseInt(b[0]));
        String[] services = new String[records.size()];
        for (int i = 0; i < services.length; i++) {
            String target = records.get(i)[3];
            if (target.endsWith(".")) {
                target = target.substring(0, target.length() - 1);
            }
            services[i] = target + ":" + records.get(i)[2];
        }
        return services;
    }

    /** The replicaSet named in the host's TXT records, or "" when there is none. */
    static String lookupReplicaSetName(String host, LoggerAPI log) {
        for (String record : lookup(host, "TXT", log)) {
            for (String option : record.replace("\"", "").split("&")) {
                if (option.regionMatches(true, 0, "replicaSet=", 0, 11)) {
                    return option.substring(11).trim();
                }
            }
        }
        return "";
    }

    private static List<String> lookup(String name, String type, LoggerAPI log) {
        List<String> values = new ArrayList<>();
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        try {
            InitialDirContext dns = new InitialDirContext(env);
            try {
                Attribute attribute = dns.getAttributes(name, new String[] {type}).get(type);
                if (attribute != null) {
                    NamingEnumeration<?> all = attribute.getAll();
                    while (all.hasMore()) {
                        values.add(String.valueOf(all.next()));
                    }
                }
            } finally {
                dns.close();
            }
        } catch (NamingException e) {
            if (log != null && log.isLoggable(Level.FINE)) {
                log.startLogMessage();
                log.addLogPair("dnsName", name);
                log.addLogPair("type", type);
                log.addException(e, false);
                log.log(Level.FINE, "MongoDBDnsLookup.lookup");
            }
        }
        return values;
    }
}
