package app.status;

/**
 * Outcome of a container app operation; each key maps to the string resource that the app
 * details screen shows for it.
 */
public enum AppIdentifier {
    AppDownloading,
    AppInstalled,
    AppUninstalled,
    AppUpdated,
    AppNotExists,
    Others
}
