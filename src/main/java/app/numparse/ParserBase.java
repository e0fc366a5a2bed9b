/*
 * Abstract layer over CharDigitUtil that adds no members itself.
 */
package app.numparse;

abstract class ParserBase extends CharDigitUtil {
	
}
