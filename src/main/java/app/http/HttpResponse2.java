/*
 * Holds a snapshot of an HTTP reply taken by fromResponse: the status code, the body read fully as
 * a string, and the headers. A missing body becomes a null message.
 */
package app.http;

import app.net.HeaderMap;
import app.net.HttpResponse;

public class HttpResponse2 {
	private int code;
	private String message;
	private HeaderMap headers;

	HttpResponse2(int code, String message, HeaderMap headers) {
		this.code = code;
		this.message = message;
		this.headers = headers;
	}

	static HttpResponse2 fromResponse(HttpResponse response) {
		return new HttpResponse2(
			response.code(),
			response.body() == null ? null : response.body().string(),
			response.headers()
		);
	}

	public String getMessage() {
		return message;
	}

	public int getCode() {
		return code;
	}

	public String getHeader(String headerName) {
		return headers.get(headerName);
	}
}
