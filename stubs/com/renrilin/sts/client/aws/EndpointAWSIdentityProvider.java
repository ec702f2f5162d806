package com.renrilin.sts.client.aws;

import com.amazonaws.regions.Regions;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;

/*
 * Stand-in for the company's STS client library (not published anywhere): a device's Cognito
 * identity (id, OpenID token, region) as the STS server gives it; refresh() asks again.
 */
public class EndpointAWSIdentityProvider {

	/** The STS server's answer, JSON {"identityId": ..., "token": ..., "region": ...}. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class IdentityIdAndToken {
		public String identityId;
		public String token;
		public String region;
	}

	private final String path;
	private final BasicAuthenticationRestClient client;
	private final String userName;
	private final String password;
	private volatile IdentityIdAndToken identity;

	EndpointAWSIdentityProvider(String path, BasicAuthenticationRestClient client, String userName, String password) {
		this.path = path;
		this.client = client;
		this.userName = userName;
		this.password = password;
	}

	public synchronized void refresh() throws IOException {
		IdentityIdAndToken answer = client.get(path, userName, password, IdentityIdAndToken.class);
		if (answer == null || answer.identityId == null || answer.token == null) {
			throw new IOException("No Cognito identity from the STS server at " + path);
		}
		identity = answer;
	}

	public String getIdentityId() {
		return identity.identityId;
	}

	public String getToken() {
		return identity.token;
	}

	public Regions getRegion() {
		return identity.region == null ? Regions.US_EAST_1 : Regions.fromName(identity.region);
	}
}
