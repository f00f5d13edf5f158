/*
 * Declares a cloneable type whose only method, body, returns a Response.
 */
package app.net;

public interface Payload extends Cloneable {
    Response body();
}
