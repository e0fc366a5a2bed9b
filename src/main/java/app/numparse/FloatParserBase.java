/*
 * Declares an abstract ParserBase subclass with an empty body.
 */
package app.numparse;

abstract class FloatParserBase extends ParserBase {	
}
