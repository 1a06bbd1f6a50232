package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.TypeRegistry;

/** What a driver gives each of its sessions: its type registry and its pool of service requests. */
public class ConnectionContext
{
    private final TypeRegistry<?> typeFactory;
    private final RequestPoolBase requestPool;

    public ConnectionContext(TypeRegistry<?> typeFactory, RequestPoolBase requestPool)
    {
        this.typeFactory = typeFactory;
        this.requestPool = requestPool;
    }

    public TypeRegistry<?> getTypeFactory()
    {
        return typeFactory;
    }

    public RequestPoolBase getRequestPool()
    {
        return requestPool;
    }

    /** Each session keeps the cookies of its own service conversation. */
    public CookieStore createCookieStore()
    {
        return new BasicCookieStore();
    }
}
