/*
 * Declares a driver that joins the PhoenixDriver framework under the name "Snowflake" and answers
 * that framework's hooks with fixed data. A static initializer registers one instance, with its
 * factory and two template singletons, as soon as the class is initialized, so loading the class
 * is what makes the driver known. The overridden methods return constant arrays and strings: one
 * of two dependency coordinate lists, chosen by the Caller asking; a catalog query; the file names
 * of bundled UI resources; the secret property names; and the connection property names. main
 * starts a ServletDriver for this class, and because main is a static method of this class,
 * registration has already run by the time its body begins.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter.SnowflakeConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter.SnowflakeFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter.SnowflakeSessionTemplate;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.command.ServletDriver;

/**
 * Supplies Snowflake-specific values by overriding PhoenixDriver hooks and keeps no per-instance
 * state, so the single instance created in the static block serves every caller. Every getter
 * returns a constant, and no method here opens a connection or reads configuration itself.
 */
public class SnowflakeDriver extends PhoenixDriver
{
    static {
        // Runs once, when the JVM first initializes this class, and passes a fresh driver
        // instance, a new factory, the two template singletons and two nulls to the inherited
        // registerDriver. Java runs static initializers in textual order, so the arrays declared
        // below are still null while this call executes and are assigned only after it returns.
        // Anything reached from registration must not rely on getThirdPartyComponents,
        // getSecretPropertyNames or getConnectionPropertyNames. The alternative is to move this
        // block below the array fields.
        registerDriver("Snowflake", new SnowflakeDriver(), new SnowflakeFactory(), SnowflakeSessionTemplate.INSTANCE, SnowflakeConfigTemplate.INSTANCE, null, null);
    }

    private static final String[] jdbcThirdPartyComponents = new String[]{
            "gav://com.amazonaws:aws-java-sdk-core:1.12.713",
            "gav://com.amazonaws:aws-java-sdk-kms:1.12.713",
            "gav://com.amazonaws:aws-java-sdk-s3:1.12.713",
            "gav://com.amazonaws:jmespath-java:1.12.713",
            "gav://com.fasterxml.jackson.core:jackson-annotations:2.15.2",
            "gav://com.fasterxml.jackson.core:jackson-core:2.15.2",
            "gav://com.fasterxml.jackson.core:jackson-databind:2.15.2",
            "gav://com.fasterxml.jackson.dataformat:jackson-dataformat-cbor:2.18.1",
            "gav://com.fasterxml.jackson.dataformat:jackson-dataformat-toml:2.18.1",
            "gav://com.fasterxml.jackson.dataformat:jackson-dataformat-xml:2.15.2",
            "gav://com.fasterxml.jackson.datatype:jackson-datatype-jsr310:2.18.1",
            "gav://com.fasterxml:aalto-xml:1.3.1",
            "gav://com.github.luben:zstd-jni:1.5.6-5",
            "gav://com.github.stephenc.jcip:jcip-annotations:1.0-1",
            "gav://com.google.android:annotations:4.1.1.4",
            "gav://com.google.api-client:google-api-client:2.7.0",
            "gav://com.google.api.grpc:gapic-google-cloud-storage-v2:2.47.0",
            "gav://com.google.api.grpc:grpc-google-cloud-storage-v2:2.47.0",
            "gav://com.google.api.grpc:proto-google-cloud-monitoring-v3:3.31.0",
            "gav://com.google.api.grpc:proto-google-cloud-storage-v2:2.47.0",
            "gav://com.google.api.grpc:proto-google-common-protos:2.48.0",
            "gav://com.google.api.grpc:proto-google-iam-v1:1.43.0",
            "gav://com.google.api:api-common:2.40.0",
            "gav://com.google.api:gax-grpc:2.57.0",
            "gav://com.google.api:gax-httpjson:2.57.0",
            "gav://com.google.api:gax:2.57.0",
            "gav://com.google.apis:google-api-services-storage:v1-rev20241008-2.0.0",
            "gav://com.google.auth:google-auth-library-credentials:1.29.0",
            "gav://com.google.auth:google-auth-library-oauth2-http:1.29.0",
            "gav://com.google.auto.value:auto-value-annotations:1.11.0",
            "gav://com.google.cloud.opentelemetry:detector-resources-support:0.32.0",
            "gav://com.google.cloud.opentelemetry:exporter-metrics:0.31.0",
            "gav://com.google.cloud.opentelemetry:shared-resourcemapping:0.32.0",
            "gav://com.google.cloud:google-cloud-core-grpc:2.47.0",
            "gav://com.google.cloud:google-cloud-core-http:2.47.0",
            "gav://com.google.cloud:google-cloud-core:2.47.0",
            "gav://com.google.cloud:google-cloud-monitoring:3.31.0",
            "gav://com.google.cloud:google-cloud-storage:2.44.1",
            "gav://com.google.code.findbugs:jsr305:3.0.2",
            "gav://com.google.code.gson:gson:2.13.1",
            "gav://com.google.errorprone:error_prone_annotations:2.35.1",
            "gav://com.google.flatbuffers:flatbuffers-java:24.3.25",
            "gav://com.google.guava:failureaccess:1.0.2",
            "gav://com.google.guava:guava:33.3.1-jre",
            "gav://com.google.guava:listenablefuture:9999.0-empty-to-avoid-conflict-with-guava",
            "gav://com.google.http-client:google-http-client-apache-v2:1.45.0",
            "gav://com.google.http-client:google-http-client-appengine:1.45.0",
            "gav://com.google.http-client:google-http-client-gson:1.45.0",
            "gav://com.google.http-client:google-http-client-jackson2:1.45.0",
            "gav://com.google.http-client:google-http-client:1.45.0",
            "gav://com.google.j2objc:j2objc-annotations:3.0.0",
            "gav://com.google.oauth-client:google-oauth-client:1.36.0",
            "gav://com.google.protobuf:protobuf-java-util:4.28.3",
            "gav://com.google.protobuf:protobuf-java:4.28.3",
            "gav://com.google.re2j:re2j:1.7",
            "gav://com.microsoft.azure:azure-keyvault-core:0.8.0",
            "gav://com.microsoft.azure:azure-storage:5.0.0",
            "gav://com.nimbusds:content-type:2.3",
            "gav://com.nimbusds:lang-tag:1.7",
            "gav://com.nimbusds:nimbus-jose-jwt:10.4",
            "gav://com.nimbusds:oauth2-oidc-sdk:11.20.1",
            "gav://com.yammer.metrics:metrics-core:2.2.0",
            "gav://com.yammer.metrics:metrics-servlet:2.2.0",
            "gav://commons-codec:commons-codec:1.16.0",
            "gav://commons-io:commons-io:2.17.0",
            "gav://commons-logging:commons-logging:1.2",
            "gav://io.grpc:grpc-alts:1.68.1",
            "gav://io.grpc:grpc-api:1.68.1",
            "gav://io.grpc:grpc-auth:1.68.1",
            "gav://io.grpc:grpc-context:1.68.1",
            "gav://io.grpc:grpc-core:1.68.1",
            "gav://io.grpc:grpc-googleapis:1.68.1",
            "gav://io.grpc:grpc-grpclb:1.68.1",
            "gav://io.grpc:grpc-inprocess:1.68.1",
            "gav://io.grpc:grpc-netty-shaded:1.68.1",
            "gav://io.grpc:grpc-opentelemetry:1.68.1",
            "gav://io.grpc:grpc-protobuf-lite:1.68.1",
            "gav://io.grpc:grpc-protobuf:1.68.1",
            "gav://io.grpc:grpc-rls:1.68.1",
            "gav://io.grpc:grpc-services:1.68.1",
            "gav://io.grpc:grpc-stub:1.68.1",
            "gav://io.grpc:grpc-util:1.68.1",
            "gav://io.grpc:grpc-xds:1.68.1",
            "gav://io.netty:netty-buffer:4.1.127.Final",
            "gav://io.netty:netty-common:4.1.127.Final",
            "gav://io.opencensus:opencensus-api:0.31.1",
            "gav://io.opencensus:opencensus-contrib-http-util:0.31.1",
            "gav://io.opencensus:opencensus-proto:0.2.0",
            "gav://io.opentelemetry.contrib:opentelemetry-gcp-resources:1.37.0-alpha",
            "gav://io.opentelemetry.semconv:opentelemetry-semconv:1.25.0-alpha",
            "gav://io.opentelemetry:opentelemetry-api-incubator:1.42.1-alpha",
            "gav://io.opentelemetry:opentelemetry-api:1.42.1",
            "gav://io.opentelemetry:opentelemetry-context:1.42.1",
            "gav://io.opentelemetry:opentelemetry-sdk-common:1.42.1",
            "gav://io.opentelemetry:opentelemetry-sdk-extension-autoconfigure-spi:1.42.1",
            "gav://io.opentelemetry:opentelemetry-sdk-logs:1.42.1",
            "gav://io.opentelemetry:opentelemetry-sdk-metrics:1.42.1",
            "gav://io.opentelemetry:opentelemetry-sdk-trace:1.42.1",
            "gav://io.opentelemetry:opentelemetry-sdk:1.42.1",
            "gav://io.perfmark:perfmark-api:0.27.0",
            "gav://javax.annotation:javax.annotation-api:1.3.2",
            "gav://javax.servlet:javax.servlet-api:3.1.0",
            "gav://joda-time:joda-time:2.8.1",
            "gav://net.java.dev.jna:jna-platform:5.13.0",
            "gav://net.java.dev.jna:jna:5.13.0",
            "gav://net.minidev:accessors-smart:2.5.2",
            "gav://net.minidev:json-smart:2.5.2",
            "gav://net.snowflake:snowflake-common:5.1.4",
            "gav://net.snowflake:snowflake-jdbc:3.27.0",
            "gav://org.apache.arrow:arrow-format:17.0.0",
            "gav://org.apache.arrow:arrow-memory-core:17.0.0",
            "gav://org.apache.arrow:arrow-memory-netty-buffer-patch:17.0.0",
            "gav://org.apache.arrow:arrow-memory-unsafe:17.0.0",
            "gav://org.apache.arrow:arrow-vector:17.0.0",
            "gav://org.apache.commons:commons-lang3:3.18.0",
            "gav://org.apache.httpcomponents:httpclient-win:4.5.14",
            "gav://org.apache.httpcomponents:httpclient:4.5.14",
            "gav://org.apache.httpcomponents:httpcore:4.4.16",
            "gav://org.apache.httpcomponents:httpmime:4.5.14",
            "gav://org.apache.tika:tika-core:2.4.1",
            "gav://org.bouncycastle:bcpkix-jdk18on:1.78.1",
            "gav://org.bouncycastle:bcprov-jdk18on:1.78.1",
            "gav://org.bouncycastle:bcutil-jdk18on:1.78.1",
            "gav://org.checkerframework:checker-qual:3.48.2",
            "gav://org.codehaus.mojo:animal-sniffer-annotations:1.24",
            "gav://org.codehaus.woodstox:stax2-api:4.2.1",
            "gav://org.conscrypt:conscrypt-openjdk-uber:2.5.2",
            "gav://org.hsqldb:hsqldb:2.3.0",
            "gav://org.json:json:20231013",
            "gav://org.jsoup:jsoup:1.15.3",
            "gav://org.ow2.asm:asm:9.7.1",
            "gav://org.slf4j:slf4j-api:2.0.13",
            "gav://org.slf4j:slf4j-jdk14:2.0.13",
            "gav://org.threeten:threetenbp:1.7.0",
    };

    private static final String[] otherThirdPartyComponents = new String[]{
            "cpe:2.3:a:icu-project:international_components_for_unicode:74.1:*:*:*:*:*:*:*",
            "cpe:2.3:a:pugixml_project:pugixml:1.8:*:*:*:*:*:*:*",
            "gav://com.amazonaws:aws-java-sdk-core:1.12.713",
            "gav://com.amazonaws:aws-java-sdk-kms:1.12.713",
            "gav://com.amazonaws:aws-java-sdk-s3:1.12.713",
            "gav://com.amazonaws:jmespath-java:1.12.713",
            "gav://com.fasterxml.jackson.core:jackson-annotations:2.15.2",
            "gav://com.fasterxml.jackson.core:jackson-core:2.15.2",
            "gav://com.fasterxml.jackson.core:jackson-databind:2.15.2",
            "gav://com.fasterxml.jackson.dataformat:jackson-dataformat-cbor:2.18.1",
            "gav://com.fasterxml.jackson.dataformat:jackson-dataformat-toml:2.18.1",
            "gav://com.fasterxml.jackson.dataformat:jackson-dataformat-xml:2.15.2",
            "gav://com.fasterxml.jackson.datatype:jackson-datatype-jsr310:2.18.1",
            "gav://com.fasterxml:aalto-xml:1.3.1",
            "gav://com.github.luben:zstd-jni:1.5.6-5",
            "gav://com.github.stephenc.jcip:jcip-annotations:1.0-1",
            "gav://com.google.android:annotations:4.1.1.4",
            "gav://com.google.api-client:google-api-client:2.7.0",
            "gav://com.google.api.grpc:gapic-google-cloud-storage-v2:2.47.0",
            "gav://com.google.api.grpc:grpc-google-cloud-storage-v2:2.47.0",
            "gav://com.google.api.grpc:proto-google-cloud-monitoring-v3:3.31.0",
            "gav://com.google.api.grpc:proto-google-cloud-storage-v2:2.47.0",
            "gav://com.google.api.grpc:proto-google-common-protos:2.48.0",
            "gav://com.google.api.grpc:proto-google-iam-v1:1.43.0",
            "gav://com.google.api:api-common:2.40.0",
            "gav://com.google.api:gax-grpc:2.57.0",
            "gav://com.google.api:gax-httpjson:2.57.0",
            "gav://com.google.api:gax:2.57.0",
            "gav://com.google.apis:google-api-services-storage:v1-rev20241008-2.0.0",
            "gav://com.google.auth:google-auth-library-credentials:1.29.0",
            "gav://com.google.auth:google-auth-library-oauth2-http:1.29.0",
            "gav://com.google.auto.value:auto-value-annotations:1.11.0",
            "gav://com.google.cloud.opentelemetry:detector-resources-support:0.32.0",
            "gav://com.google.cloud.opentelemetry:exporter-metrics:0.31.0",
            "gav://com.google.cloud.opentelemetry:shared-resourcemapping:0.32.0",
            "gav://com.google.cloud:google-cloud-core-grpc:2.47.0",
            "gav://com.google.cloud:google-cloud-core-http:2.47.0",
            "gav://com.google.cloud:google-cloud-core:2.47.0",
            "gav://com.google.cloud:google-cloud-monitoring:3.31.0",
            "gav://com.google.cloud:google-cloud-storage:2.44.1",
            "gav://com.google.code.findbugs:jsr305:3.0.2",
            "gav://com.google.code.gson:gson:2.13.1",
            "gav://com.google.errorprone:error_prone_annotations:2.35.1",
            "gav://com.google.flatbuffers:flatbuffers-java:24.3.25",
            "gav://com.google.guava:failureaccess:1.0.2",
            "gav://com.google.guava:guava:33.3.1-jre",
            "gav://com.google.guava:listenablefuture:9999.0-empty-to-avoid-conflict-with-guava",
            "gav://com.google.http-client:google-http-client-apache-v2:1.45.0",
            "gav://com.google.http-client:google-http-client-appengine:1.45.0",
            "gav://com.google.http-client:google-http-client-gson:1.45.0",
            "gav://com.google.http-client:google-http-client-jackson2:1.45.0",
            "gav://com.google.http-client:google-http-client:1.45.0",
            "gav://com.google.j2objc:j2objc-annotations:3.0.0",
            "gav://com.google.oauth-client:google-oauth-client:1.36.0",
            "gav://com.google.protobuf:protobuf-java-util:4.28.3",
            "gav://com.google.protobuf:protobuf-java:4.28.3",
            "gav://com.google.re2j:re2j:1.7",
            "gav://com.microsoft.azure:azure-keyvault-core:0.8.0",
            "gav://com.microsoft.azure:azure-storage:5.0.0",
            "gav://com.nimbusds:content-type:2.3",
            "gav://com.nimbusds:lang-tag:1.7",
            "gav://com.nimbusds:nimbus-jose-jwt:10.4",
            "gav://com.nimbusds:oauth2-oidc-sdk:11.20.1",
            "gav://com.yammer.metrics:metrics-core:2.2.0",
            "gav://com.yammer.metrics:metrics-servlet:2.2.0",
            "gav://commons-codec:commons-codec:1.16.0",
            "gav://commons-io:commons-io:2.17.0",
            "gav://commons-logging:commons-logging:1.2",
            "gav://io.grpc:grpc-alts:1.68.1",
            "gav://io.grpc:grpc-api:1.68.1",
            "gav://io.grpc:grpc-auth:1.68.1",
            "gav://io.grpc:grpc-context:1.68.1",
            "gav://io.grpc:grpc-core:1.68.1",
            "gav://io.grpc:grpc-googleapis:1.68.1",
            "gav://io.grpc:grpc-grpclb:1.68.1",
            "gav://io.grpc:grpc-inprocess:1.68.1",
            "gav://io.grpc:grpc-netty-shaded:1.68.1",
            "gav://io.grpc:grpc-opentelemetry:1.68.1",
            "gav://io.grpc:grpc-protobuf-lite:1.68.1",
            "gav://io.grpc:grpc-protobuf:1.68.1",
            "gav://io.grpc:grpc-rls:1.68.1",
            "gav://io.grpc:grpc-services:1.68.1",
            "gav://io.grpc:grpc-stub:1.68.1",
            "gav://io.grpc:grpc-util:1.68.1",
            "gav://io.grpc:grpc-xds:1.68.1",
            "gav://io.netty:netty-buffer:4.1.127.Final",
            "gav://io.netty:netty-common:4.1.127.Final",
            "gav://io.opencensus:opencensus-api:0.31.1",
            "gav://io.opencensus:opencensus-contrib-http-util:0.31.1",
            "gav://io.opencensus:opencensus-proto:0.2.0",
            "gav://io.opentelemetry.contrib:opentelemetry-gcp-resources:1.37.0-alpha",
            "gav://io.opentelemetry.semconv:opentelemetry-semconv:1.25.0-alpha",
            "gav://io.opentelemetry:opentelemetry-api-incubator:1.42.1-alpha",
            "gav://io.opentelemetry:opentelemetry-api:1.42.1",
            "gav://io.opentelemetry:opentelemetry-context:1.42.1",
            "gav://io.opentelemetry:opentelemetry-sdk-common:1.42.1",
            "gav://io.opentelemetry:opentelemetry-sdk-extension-autoconfigure-spi:1.42.1",
            "gav://io.opentelemetry:opentelemetry-sdk-logs:1.42.1",
            "gav://io.opentelemetry:opentelemetry-sdk-metrics:1.42.1",
            "gav://io.opentelemetry:opentelemetry-sdk-trace:1.42.1",
            "gav://io.opentelemetry:opentelemetry-sdk:1.42.1",
            "gav://io.perfmark:perfmark-api:0.27.0",
            "gav://javax.annotation:javax.annotation-api:1.3.2",
            "gav://javax.servlet:javax.servlet-api:3.1.0",
            "gav://joda-time:joda-time:2.8.1",
            "gav://net.java.dev.jna:jna-platform:5.13.0",
            "gav://net.java.dev.jna:jna:5.13.0",
            "gav://net.minidev:accessors-smart:2.5.2",
            "gav://net.minidev:json-smart:2.5.2",
            "gav://net.snowflake:snowflake-common:5.1.4",
            "gav://net.snowflake:snowflake-jdbc:3.27.0",
            "gav://org.apache.arrow:arrow-format:17.0.0",
            "gav://org.apache.arrow:arrow-memory-core:17.0.0",
            "gav://org.apache.arrow:arrow-memory-netty-buffer-patch:17.0.0",
            "gav://org.apache.arrow:arrow-memory-unsafe:17.0.0",
            "gav://org.apache.arrow:arrow-vector:17.0.0",
            "gav://org.apache.commons:commons-lang3:3.18.0",
            "gav://org.apache.httpcomponents:httpclient-win:4.5.14",
            "gav://org.apache.httpcomponents:httpclient:4.5.14",
            "gav://org.apache.httpcomponents:httpcore:4.4.16",
            "gav://org.apache.httpcomponents:httpmime:4.5.14",
            "gav://org.apache.tika:tika-core:2.4.1",
            "gav://org.bouncycastle:bcpkix-jdk18on:1.78.1",
            "gav://org.bouncycastle:bcprov-jdk18on:1.78.1",
            "gav://org.bouncycastle:bcutil-jdk18on:1.78.1",
            "gav://org.checkerframework:checker-qual:3.48.2",
            "gav://org.codehaus.mojo:animal-sniffer-annotations:1.24",
            "gav://org.codehaus.woodstox:stax2-api:4.2.1",
            "gav://org.conscrypt:conscrypt-openjdk-uber:2.5.2",
            "gav://org.hsqldb:hsqldb:2.3.0",
            "gav://org.json:json:20231013",
            "gav://org.jsoup:jsoup:1.15.3",
            "gav://org.ow2.asm:asm:9.7.1",
            "gav://org.slf4j:slf4j-api:2.0.13",
            "gav://org.slf4j:slf4j-jdk14:2.0.13",
            "gav://org.threeten:threetenbp:1.7.0",
    };

    /**
     * Names of connection properties the framework is given as secrets through
     * getSecretPropertyNames. The entries are the exact spellings listed here, with mixed
     * capitalization such as "APIKey" and "ClientID". This code does not show whether matching
     * ignores case, so a new secret property should be added with the same spelling it uses
     * elsewhere. The array itself is returned to callers rather than a copy, so callers must treat
     * it as read-only or every later caller will see their change.
     */
    private static final String[] secretPropertyNames = new String[]{
            "_DebugRecordPassword",
            "AccessKey",
            "AccessToken",
            "APIKey",
            "AppSpecifiedOptions",
            "ClientID",
            "ClientSecret",
            "CustomAuthParams",
            "EntraAccessToken",
            "ImpersonateUserPassword",
            "JWTCertPassword",
            "KeyPassword",
            "KeystorePassword",
            "LDAPKeyPassword",
            "LDAPKeyStorePassword",
            "LDAPPassword",
            "LDAPTrustStorePassword",
            "OAuthCode",
            "Password",
            "PrivateKeyContent",
            "PrivateKeyPassphrase",
            "ProxyPassword",
            "RefreshToken",
            "SecretKey",
            "SecurityToken",
            "ServerProxyPassword",
            "TruststorePassword",
            "WebIdentityToken",
    };

    /**
     * Connection property names exposed through getConnectionPropertyNames. Where a property has a
     * short form, both spellings sit on one line as two separate elements, for example "Keystore"
     * and "ks", or "JVMPath" and "jvmp". Others, such as "LoginURL" or "Sample", have no short
     * form. The array is flat, so nothing in it links a short form to its long name; the pairing
     * is visible only in the layout here. Adding a property with a short form means adding two
     * elements. As with the secret list, this exact array is handed out, so callers must not write
     * into it.
     */
    private static final String[] connectionPropertyNames = new String[]{
            "Config",
            "CredentialsWalletPath",
            "CurrentFunctionPath",
            "DDTDBG.JITTraceFile",
            "DebugPlayback", "dbgplayback",
            "DebugRecord", "dbgrecord",
            "HealthURI", "huri",
            "JVMClassPath", "jvmcp",
            "JVMPath", "jvmp",
            "JWTCertStore", "jwtcs",
            "Keystore", "ks",
            "LDAPKeyStore",
            "LDAPTrustStore",
            "LoadLibraryPath", "dll",
            "LogConfigFile", "lgcf",
            "LoginConfigName", "lcn",
            "LoginURL",
            "PrivateKeyFile", "pkf",
            "RESTConfigFile",
            "RESTSamplePath",
            "Sample",
            "SchemaMap", "smp",
            "ServiceAccountPrivateKey",
            "ServiceDiscoveryPath",
            "ServiceRelativePath",
            "Truststore", "ts",
    };

    /**
     * Entry point when the class is launched directly. Calling this static method initializes the
     * class first, so the static block has already registered the driver before ServletDriver is
     * built.
     */
    public static void main(String[] args)
    {
        // Passes the class object rather than an instance, along with the command-line arguments
        // unchanged. What ServletDriver does with them is decided inside ServletDriver.
        new ServletDriver(SnowflakeDriver.class).run(args);
    }

    /**
     * Chooses one of the two shared arrays by comparing the Caller with Caller.JDBC using ==. Only
     * that exact value gets the JDBC list. Every other value, including null, falls through to the
     * longer list with the two CPE entries. For example, passing Caller.JDBC yields 135 entries
     * and any other caller yields 137.
     */
    @Override
    public String[] getThirdPartyComponents(Caller caller)
    {
        // Because this uses reference equality, a Caller that equals JDBC in some other sense but
        // is not the same object would still receive otherComponents. Neither array is copied, so
        // this method allocates nothing and returns the same object on every call.
        return caller == Caller.JDBC ? jdbcThirdPartyComponents : otherThirdPartyComponents;
    }

    /**
     * Supplies a fixed SQL text with no parameters, so it needs no escaping and cannot vary
     * between connections.
     */
    @Override
    public String getUITestConnectQuery()
    {
        // Reads the schema and table name columns from the standard INFORMATION_SCHEMA.TABLES view
        // through the alias t. It orders by column position, first by TABLE_SCHEMA and then by
        // TABLE_NAME, so rows for one schema come together and tables within it are sorted.
        // Changing the select list changes what positions 1 and 2 refer to, so the ORDER BY must
        // be checked whenever the columns are edited.
        return "SELECT t.TABLE_SCHEMA,t.TABLE_NAME FROM INFORMATION_SCHEMA.TABLES t ORDER BY 1,2";
    }

    /**
     * Lists the bare file names of the bundled UI resources. These include SVG and PNG icons, a
     * favicon, a sprite sheet and a gzip-compressed HTML page. The names carry no directory part,
     * so whatever resolves them supplies the location.
     */
    @Override
    public String[] getUIResources()
    {
        // Unlike the other getters, this builds a new array on each call, so a caller may change
        // or sort its copy without affecting later calls. Each call costs one small allocation.
        // Entries must match the resource file names exactly, including the ".gz" suffix on the
        // HTML page, since the strings are used as they stand.
        return new String[]{
                "2-create-table.svg",
                "consolidated.svg",
                "datastore_spritesheet.png",
                "exclamation-triangle.svg",
                "favicon.ico",
                "icon_check-blue.png",
                "icon_check-empty.png",
                "icon_check-light-gray.png",
                "icon_dimensions.svg",
                "icon_help-white.svg",
                "icon_metrics.svg",
                "portal-web.html.gz",
                "progress_logo.svg",
                "question-circle.svg"
        };
    }

    /**
     * Exposes the secret name list to the framework. The list is a static field, so it is the same
     * for every instance and every connection.
     */
    @Override
    public String[] getSecretPropertyNames()
    {
        // Returns the stored array itself, not a copy, so repeated calls return the identical
        // object and any change a caller makes would be seen by all later callers. If called from
        // within registerDriver during class initialization, this would return null, because the
        // field is assigned only after the static block has finished.
        return secretPropertyNames;
    }

    /**
     * Exposes the connection property name list, including both the long names and their short
     * forms, as one flat array.
     */
    @Override
    public String[] getConnectionPropertyNames()
    {
        // Returns the shared static array directly, with the same identity and ordering on every
        // call. As with the secret names, callers must not modify it, and a call made during
        // registration, before the field is assigned, would return null.
        return connectionPropertyNames;
    }
}
