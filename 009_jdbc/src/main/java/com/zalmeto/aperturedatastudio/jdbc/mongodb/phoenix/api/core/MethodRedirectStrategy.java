package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import org.apache.http.impl.client.DefaultRedirectStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * The redirect handling of the HTTP client: redirects are followed for the HTTP methods listed in
 * the RedirectMethods option (separated by commas, semicolons or spaces, any case). toString
 * gives the list, "[]" when it is empty.
 */
public class MethodRedirectStrategy extends DefaultRedirectStrategy {

    private final List<String> methods;

    public MethodRedirectStrategy(String methodList) {
        this(parse(methodList));
    }

    private MethodRedirectStrategy(List<String> methods) {
        super(methods.toArray(new String[0]));
        this.methods = methods;
    }

    private static List<String> parse(String methodList) {
        List<String> methods = new ArrayList<>();
        if (methodList != null) {
            for (String method : methodList.split("[,;\\s]+")) {
                if (!method.isEmpty() && !methods.contains(method.toUpperCase())) {
                    methods.add(method.toUpperCase());
                }
            }
        }
        return methods;
    }

    @Override
    public String toString() {
        return methods.toString();
    }
}
