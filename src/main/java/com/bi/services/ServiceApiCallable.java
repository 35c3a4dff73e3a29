package com.bi.services;

import java.net.CookieManager;
import java.util.concurrent.Callable;

/**
 * Base of the API calls run by the service: holds the shared cookie manager, the credential
 * (null before login) and the API root the request URLs are built on.
 */
public abstract class ServiceApiCallable<T> implements Callable<T> {

    protected final CookieManager cookieManager;
    protected final String credentials;
    private final String apiUrlRoot;

    public ServiceApiCallable(CookieManager cookieManager, String apiUrlRoot) {
        this(cookieManager, apiUrlRoot, null);
    }

    public ServiceApiCallable(CookieManager cookieManager, String apiUrlRoot, String credentials) {
        this.cookieManager = cookieManager;
        this.apiUrlRoot = apiUrlRoot;
        this.credentials = credentials;
    }

    /**
     * @return a new builder holding the API root, "/" and the given path, e.g. ".../api/visit/"
     */
    protected StringBuilder baseUrlBuilder(String path) {
        // No slashes are trimmed, so a root that ends in "/" gives "//" before the path. Callers
        // append query text to the builder that is returned.
        return new StringBuilder(apiUrlRoot + "/" + path);
    }
}
