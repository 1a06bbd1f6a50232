package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api;

/** Opens and closes the service request (connection) that a session works through. */
public abstract class RequestPoolBase
{
    protected abstract Request openRequest(BaseSession session);

    protected abstract void closeRequest(BaseSession session);
}
