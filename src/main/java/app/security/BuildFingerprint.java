/*
 * Holds an expected incremental build version and product name, and reports whether the running
 * device's Build values equal both, ignoring case, after logging the current values at debug
 * level.
 */
package app.security;

import android.os.Build;

import app.log.LogUtil;

public final class BuildFingerprint {
    private String expectedIncremental;
    private String expectedProduct;
    public BuildFingerprint(String incremental,String product){
        expectedIncremental = incremental;
        expectedProduct = product;
    }

    public boolean matchesBuild(){
        String buildIncremental = Build.VERSION.INCREMENTAL;
        String buildProduct = Build.PRODUCT;
        LogUtil.debug("SafeV3Obj", "current incremental version:" + buildIncremental);
        LogUtil.debug("SafeV3Obj", "current product:"+  buildProduct);
        // The expected values are passed to equalsIgnoreCase, so a null expected value never
        // matches.
        return buildIncremental.equalsIgnoreCase(expectedIncremental) && buildProduct.equalsIgnoreCase(expectedProduct);
    }
}
