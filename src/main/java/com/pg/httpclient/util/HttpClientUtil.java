package com.pg.httpclient.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * HTTP clients for the calls to EBMS and the storage services; https uses the JVM's trust store.
 */
public final class HttpClientUtil {

	private HttpClientUtil() {
	}

	public static HttpClient getSSlConnection() {
		return HttpClients.createSystem();
	}

	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		return new HttpComponentsClientHttpRequestFactory(HttpClients.createSystem());
	}
}
