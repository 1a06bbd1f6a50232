/*
 * Declares bookkeeping for web service traffic: a call count bumped with a boolean argument, a
 * long fetch count grown by int amounts, and order-by, skip and limit counters that go up and
 * down. Each of these can also be set directly. The two total counts can only be read through this
 * interface.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

public interface WebServiceCounters {
    int getWebServiceCallCount();

    void incrementWebServiceCallCount(boolean paramBoolean);

    void setWebServiceCallCount(int paramInt);

    int getTotalWebServiceCallCount();

    int getTotalRestCallCount();

    long getWebServiceFetchCount();

    void addWebServiceFetchCount(int paramInt);

    void setWebServiceFetchCount(long paramLong);

    int getWebServiceOrderByCount();

    void incrementWebServiceOrderByCount();

    void decrementWebServiceOrderByCount();

    void setWebServiceOrderByCount(int paramInt);

    int getWebServiceSkipCount();

    void incrementWebServiceSkipCount();

    void decrementWebServiceSkipCount();

    void setWebServiceSkipCount(int paramInt);

    int getWebServiceLimitCount();

    void incrementWebServiceLimitCount();

    void decrementWebServiceLimitCount();

    void setWebServiceLimitCount(int paramInt);
}
