/**
 * A WML event binding (ontimer, onenterforward, onpick ...) and the request it runs.
 */
public final class Binding {
public String type;
public Request request;

public
Binding(final String type) {
	this.type = type;
	}
}
