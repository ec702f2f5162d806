package com.renrilin.sts.client.aws;

import java.io.IOException;

/*
 * Stand-in for the company's STS client library (not published anywhere): the REST client with
 * basic authentication that the identity provider asks the STS server through.
 */
public interface BasicAuthenticationRestClient {

	/**
	 * @return the JSON answer read into responseType, or null when there is none
	 */
	<T> T get(String uri, String userName, String password, Class<T> responseType) throws IOException;
}
