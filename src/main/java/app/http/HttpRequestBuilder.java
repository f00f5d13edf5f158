/*
 * Collects a method, URL, query parameters, headers and optional multipart form parts, then turns
 * them into one HTTP request when execute is called. The request goes through a shared static
 * client, and the reply comes back as HttpResponse2. Nothing is built before execute calls
 * buildRequest, so every add made before that call is included.
 */
package app.http;

import app.net.CachePolicy;
import app.net.Url;
import app.net.ContentType;
import app.net.MultipartForm;
import app.net.HttpClient;
import app.net.HttpRequest;
import app.net.HttpResponse;
import app.net.RequestContent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpRequestBuilder {
	/**
	 * Stays null until the first form field or file is added, and while it is null buildRequest
	 * sends no body.
	 */
	private MultipartForm.Builder body;
	private final HttpMethod method;
	/**
	 * Keyed by name, so adding the same header twice keeps only the last value.
	 */
	private final Map<String, String> headers;
	private final String url;
    private final Map<String, String> queryParams;

    /**
     * Shared by every builder, so every request gets the same 10000 ms timeout.
     */
    private static final HttpClient CLIENT = new HttpClient()
            .newBuilder()
            .timeout(10000L, TimeUnit.MILLISECONDS)
            .build();

    public HttpRequestBuilder(HttpMethod method, String url, Map<String, String> queryParams) {
		this.body = null;
		this.method = method;
		this.url = url;
		// Kept by reference and read only in buildRequest, so later changes to the caller's map
		// still take effect; a null map throws there.
		this.queryParams = queryParams;
		this.headers = new HashMap<>();
	}

	private HttpRequest buildRequest() {
		HttpRequest.Builder builder = new HttpRequest.Builder()
				.cachePolicy(new CachePolicy.Builder().noCache().build());
		Url.Builder urlBuilder = Url.parse(url).newBuilder();

        for (Map.Entry<String, String> queryParam : this.queryParams.entrySet()) {
            urlBuilder = urlBuilder.addQueryParameter(queryParam.getKey(), queryParam.getValue());
        }

		builder = builder.url(urlBuilder.build());

		for (Map.Entry<String, String> header : headers.entrySet()) {
			builder = builder.header(header.getKey(), header.getValue());
		}

		// Building the form only here means a request with no added parts carries a null body, not
		// an empty form.
		MultipartForm formData = this.body == null ? null : this.body.build();
		return builder.method(this.method.name(), formData).build();
	}

	private MultipartForm.Builder getOrCreateBody() {
		if (this.body == null) {
			// All fields and files share this one builder, which is set to the form type on first
			// use.
			body = new MultipartForm.Builder().setType(MultipartForm.FORM);
		}

		return this.body;
	}

    public HttpResponse2 execute() {
		HttpRequest request = buildRequest();
        HttpResponse response = CLIENT.newCall(request).execute();
        return HttpResponse2.fromResponse(response);
	}

	public HttpRequestBuilder addHeader(String name, String value) {
		headers.put(name, value);
		return this;
	}

	public HttpRequestBuilder addHeader(Map.Entry<String, String> e) {
		return addHeader(e.getKey(), e.getValue());
	}

	public String getMethodName() {
		return method.name();
	}

	public HttpRequestBuilder addFormField(String key, String value) {
		this.body = getOrCreateBody().addField(key, value);
		return this;
	}

	public HttpRequestBuilder addFormFile(String key, String filename, String mimetype, File file) {
		RequestContent fileBody = RequestContent.create(ContentType.parse(mimetype), file);
		this.body = getOrCreateBody().addFile(key, filename, fileBody);
		return this;
	}
}
