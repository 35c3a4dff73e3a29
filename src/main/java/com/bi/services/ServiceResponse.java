package com.bi.services;

/**
 * Outcome of one HTTP call: whether it succeeded (2xx), its result and the HTTP status
 * (-1 when no response was received).
 */
public class ServiceResponse<T> {

    /**
     * success is passed in rather than derived from responseCode. The request classes set it only
     * for a 2xx status.
     */
    private final boolean success;
    private final T result;
    private final int responseCode;

    public ServiceResponse(boolean success, T result, int responseCode) {
        this.success = success;
        this.result = result;
        this.responseCode = responseCode;
    }

    public boolean getSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
