/*
 * Plain mutable holder for three public string fields, with no behavior.
 */
package app.vpn.model;

public class PackageInfo2 {
    public String packageName;
    public String displayName;
    public String version;
}
