/**
 * Holds a mutable name and value pair, used as a parameter.
 */
public final class NameValue {
public String name, value;

public
NameValue(final String name2, final String value2) {
	super();
	name = name2;
	value = value2;
	}
}
