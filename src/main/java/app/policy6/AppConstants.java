/*
 * Holds a single shared numeric constant used elsewhere in the package.
 */
package app.policy6;

public final class AppConstants {
	public static final Long CONSTANT = 920531902539L;
}
