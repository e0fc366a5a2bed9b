/*
 * Holds the mobile and web app lists that AppsJsonParser.parse fills and sorts.
 */
package app.appmanager;

import java.util.List;

public class AppsParseResult {
    public List<MobileApp> mobileApps;
    public List<WebApp> webApps;
}
