package com.renrilin.sts.client.aws;

import com.google.common.io.BaseEncoding;

import java.io.IOException;

/*
 * Stand-in for the company's STS client library (not published anywhere): builds the identity
 * provider of a device, which asks the STS server at the given path for its Cognito identity id
 * and token, authenticating with the device guid and its login key (hex).
 */
public class EndpointAWSIdentityProviderFactory {

	private final String path;
	private final BasicAuthenticationRestClient client;
	private final long deviceGuid;
	private final byte[] loginKey;

	public EndpointAWSIdentityProviderFactory(String path, BasicAuthenticationRestClient client, long deviceGuid, byte[] loginKey) {
		this.path = path;
		this.client = client;
		this.deviceGuid = deviceGuid;
		this.loginKey = loginKey.clone();
	}

	/**
	 * @throws IOException when the STS server gave no identity
	 */
	public EndpointAWSIdentityProvider get() throws IOException {
		EndpointAWSIdentityProvider provider = new EndpointAWSIdentityProvider(path, client, Long.toString(deviceGuid),
				BaseEncoding.base16().lowerCase().encode(loginKey));
		provider.refresh();
		return provider;
	}
}
