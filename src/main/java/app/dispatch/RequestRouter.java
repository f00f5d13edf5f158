/*
 * Passes a Request to the Java handler or the native handler, choosing by the type of its kind.
 */
package app.dispatch;

import app.crash.Request;

public class RequestRouter implements RequestHandler {
	private final JavaRequestHandler javaHandler;
	private final NativeRequestHandler nativeHandler;

	public RequestRouter(JavaRequestHandler javaHandler, NativeRequestHandler nativeHandler) {
		this.javaHandler = javaHandler;
		this.nativeHandler = nativeHandler;
	}

	@Override
	public boolean route(Request request, boolean inOnCreate) {
		switch(request.kind.getType()) {
			case JAVA:
				javaHandler.route(request, inOnCreate);
				return true;
			case NATIVE:
				nativeHandler.route(request, inOnCreate);
				return true;
			default:
				return false;
		}
	}

}
