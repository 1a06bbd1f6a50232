/*
 * Declares counters for web service use: a call count whose increment carries a REST flag, running
 * totals of calls and REST calls, a fetch count grown by batch sizes and held as a long, and
 * order-by, skip and limit counts that can each be stepped up, stepped down or set directly.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

public interface WebServiceCounters {

    int getWebServiceCallCount();

    void incrementWebServiceCallCount(boolean rest);

    void setWebServiceCallCount(int webServiceCallCount);

    int getTotalWebServiceCallCount();

    int getTotalRestCallCount();

    long getWebServiceFetchCount();

    void addWebServiceFetchCount(int batchSize);

    void setWebServiceFetchCount(long webServiceFetchCount);

    int getWebServiceOrderByCount();

    void incrementWebServiceOrderByCount();

    void decrementWebServiceOrderByCount();

    void setWebServiceOrderByCount(int webServiceOrderByCount);

    int getWebServiceSkipCount();

    void incrementWebServiceSkipCount();

    void decrementWebServiceSkipCount();

    void setWebServiceSkipCount(int webServiceSkipCount);

    int getWebServiceLimitCount();

    void incrementWebServiceLimitCount();

    void decrementWebServiceLimitCount();

    void setWebServiceLimitCount(int webServiceLimitCount);
}
