/*
 * Describes a font builder whose family and name setters return a builder, allowing chaining.
 */
package lib;

public interface FontBuilder {
	String describe();

	FontBuilder withFamily(String typefaceName, boolean vertical);

	FontBuilder withName(String family);
}
