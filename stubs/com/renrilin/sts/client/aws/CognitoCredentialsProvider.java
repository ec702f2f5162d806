package com.renrilin.sts.client.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentity;
import com.amazonaws.services.cognitoidentity.model.Credentials;
import com.amazonaws.services.cognitoidentity.model.GetCredentialsForIdentityRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;

/*
 * Stand-in for the company's STS client library (not published anywhere): AWS session credentials
 * of the device's Cognito identity, got from Cognito with the identity's token and renewed a
 * minute before they expire (the identity is asked for again when Cognito refuses its token).
 */
public class CognitoCredentialsProvider implements AWSCredentialsProvider {

	static final String COGNITO_LOGIN_PROVIDER = "cognito-identity.amazonaws.com";
	private static final long RENEW_BEFORE_MS = 60_000L;

	private final EndpointAWSIdentityProvider identityProvider;
	private final AmazonCognitoIdentity identityClient;
	private BasicSessionCredentials credentials;
	private Date expiration;

	public CognitoCredentialsProvider(EndpointAWSIdentityProvider identityProvider, AmazonCognitoIdentity identityClient) {
		this.identityProvider = identityProvider;
		this.identityClient = identityClient;
	}

	@Override
	public synchronized AWSCredentials getCredentials() {
		if (credentials == null || expiration == null || expiration.getTime() - RENEW_BEFORE_MS < System.currentTimeMillis()) {
			fetch();
		}
		return credentials;
	}

	@Override
	public synchronized void refresh() {
		credentials = null;
		expiration = null;
	}

	private void fetch() {
		Credentials c;
		try {
			c = request();
		} catch (com.amazonaws.services.cognitoidentity.model.NotAuthorizedException e) {
			try {
				identityProvider.refresh();
			} catch (IOException ioe) {
				throw e;
			}
			c = request();
		}
		credentials = new BasicSessionCredentials(c.getAccessKeyId(), c.getSecretKey(), c.getSessionToken());
		expiration = c.getExpiration();
	}

	private Credentials request() {
		return identityClient.getCredentialsForIdentity(new GetCredentialsForIdentityRequest()
				.withIdentityId(identityProvider.getIdentityId())
				.withLogins(Collections.singletonMap(COGNITO_LOGIN_PROVIDER, identityProvider.getToken())))
				.getCredentials();
	}
}
