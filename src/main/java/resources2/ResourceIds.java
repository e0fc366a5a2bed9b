/*
 * Holds one fixed integer constant under the name titleResId.
 */
package resources2;

public final class ResourceIds {

 public static final int titleResId = 2131951732;
}
