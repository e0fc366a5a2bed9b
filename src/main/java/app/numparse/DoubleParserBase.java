/*
 * Declares an abstract ParserBase subclass that adds no members of its own.
 */
package app.numparse;

abstract class DoubleParserBase extends ParserBase {
	
}
