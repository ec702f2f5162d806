package com.renrilin.sts.client.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;

/*
 * Stand-in for the company's STS client library (not published anywhere): no credentials, so the
 * AWS client sends its requests unsigned (the Cognito calls that take an identity token are).
 */
public class AnonymousAWSCredentialsProvider implements AWSCredentialsProvider {

	@Override
	public AWSCredentials getCredentials() {
		return new AnonymousAWSCredentials();
	}

	@Override
	public void refresh() {
	}
}
