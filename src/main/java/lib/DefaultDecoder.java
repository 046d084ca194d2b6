/*
 * Empty package-private subclass of HsbColor; it adds no members or behaviour.
 */
package lib;

class DefaultDecoder extends HsbColor{}
