package com.bi.totalaccess.homevisit.service.apk;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestFile;
import com.bi.services.ServiceResponse;

import java.io.File;
import java.net.CookieManager;

/**
 * Futures task to get zipped up APK package from the API.
 */
public class GetPackageCallable extends ServiceApiCallable<ServiceResponse<File>> {

    /**
     * Used as the last URL segment under "apps/packages/".
     */
    private long appId;

    /**
     * Destination path handed to the file request; the ZIP body is written here, not returned in
     * memory.
     */
    private String packageFile;


    /**
     * Constructor -- init global data and set up Futures task.
     *
     * @param cm             -- Session cookie manager
     * @param apiUrlRoot     -- URL prefix for API calls
     * @param appId          -- app package Id
     * @param packageFile    -- file path for the file where the ZIP content is to be written
     */
    public GetPackageCallable(CookieManager cm, String apiUrlRoot, long appId, String packageFile) {
        super(cm, apiUrlRoot);

        this.appId = appId;
        this.packageFile = packageFile;
    }


    /**
     * Session task
     *
     * @return file provided by GETting the url
     */
    @Override
    public ServiceResponse<File> call() {

        // build URL, zip (binary) responses
        StringBuilder url = super.baseUrlBuilder("apps/packages/");
        // Yields e.g. "apps/packages/42" for id 42.
        url.append(appId);

        // build call strategy
        ServiceRequestFile getter = new ServiceRequestFile(cookieManager, packageFile);

        // actual REST call!!!
        return getter.getFile(url.toString());
    }
}
