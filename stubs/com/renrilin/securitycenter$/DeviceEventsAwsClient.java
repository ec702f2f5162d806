package com.renrilin.securitycenter$;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renrilin.bulletins.AwsClientErrors;
import com.renrilin.bulletins.SecurityCenterMessages;
import com.renrilin.domain.primitives.Result;
import com.renrilin.domain.primitives.Unit;
import com.renrilin.rest.jackson.JacksonUtil;
import com.renrilin.securitycenter.DeviceEvents;
import com.renrilin.securitycenter.stream.DeviceEventReport;
import com.renrilin.securitycenter.stream.LostDeviceEventReport;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.function.Consumer;

/*
 * Stand-in for the company's security-center client library (not published anywhere; its compiled
 * package name holds a '$'): the data ingest service's HTTP client. It posts a device's report as
 * JSON to <address>/v1/devices/<guid>/events (lost events to .../lost-events), signed with AWS
 * Signature V4 (service execute-api, the given region) from the IAM credentials, unless they are
 * anonymous. 2xx is success; 409 EventAlreadySent, 422 InvalidClientData, 400 BadRequest, any
 * other status an HttpServiceError; no answer at all a TransportError.
 */
public class DeviceEventsAwsClient implements DeviceEvents {

	private static final ObjectMapper json = JacksonUtil.getJsonMapper().registerModule(new SecurityCenterJacksonModule());

	private final URI address;
	private final String region;
	private final AWSCredentialsProvider credentials;
	private final CloseableHttpClient http;

	private DeviceEventsAwsClient(URI address, String region, AWSCredentialsProvider credentials, CloseableHttpClient http) {
		this.address = address;
		this.region = region;
		this.credentials = credentials;
		this.http = http;
	}

	public static Builder builder(String address, String region) {
		return new Builder(address, region);
	}

	public static final class Builder {
		private final String address;
		private final String region;
		private Consumer<HttpClientBuilder> clientConfigurator = b -> { };
		private AWSCredentialsProvider credentials;

		private Builder(String address, String region) {
			this.address = address;
			this.region = region;
		}

		public Builder clientConfigurator(Consumer<HttpClientBuilder> clientConfigurator) {
			this.clientConfigurator = clientConfigurator;
			return this;
		}

		public Builder iamCredentials(AWSCredentialsProvider credentials) {
			this.credentials = credentials;
			return this;
		}

		public DeviceEventsAwsClient build() {
			if (address == null || address.trim().isEmpty()) {
				throw new IllegalArgumentException("No data ingest service address");
			}
			HttpClientBuilder hcb = HttpClientBuilder.create();
			clientConfigurator.accept(hcb);
			return new DeviceEventsAwsClient(URI.create(address.trim()), region, credentials, hcb.build());
		}
	}

	@Override
	public Result<Unit> report(String deviceGuid, Date sentAt, DeviceEventReport report) {
		return post("/v1/devices/" + deviceGuid + "/events", sentAt, report);
	}

	@Override
	public Result<Unit> reportLost(String deviceGuid, Date sentAt, LostDeviceEventReport report) {
		return post("/v1/devices/" + deviceGuid + "/lost-events", sentAt, report);
	}

	private Result<Unit> post(String path, Date sentAt, Object body) {
		byte[] bytes;
		try {
			bytes = json.writeValueAsBytes(body);
		} catch (IOException e) {
			return Result.failure(new SecurityCenterMessages.InvalidClientData(e.getMessage()));
		}
		URI uri = address.resolve(address.getPath().replaceAll("/$", "") + path);
		DefaultRequest<Void> signed = new DefaultRequest<>("execute-api");
		signed.setHttpMethod(HttpMethodName.POST);
		signed.setEndpoint(URI.create(uri.getScheme() + "://" + uri.getRawAuthority()));
		signed.setResourcePath(uri.getRawPath());
		signed.addHeader("Content-Type", "application/json");
		signed.addHeader("X-Sent-At", Long.toString(sentAt.getTime()));
		signed.setContent(new ByteArrayInputStream(bytes));
		if (credentials != null) {
			AWS4Signer signer = new AWS4Signer();
			signer.setServiceName("execute-api");
			signer.setRegionName(region);
			signer.sign(signed, credentials.getCredentials());
		}
		HttpPost post = new HttpPost(uri);
		signed.getHeaders().forEach((name, value) -> {
			if (!"Host".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
				post.setHeader(name, value);
			}
		});
		post.setEntity(new ByteArrayEntity(bytes, ContentType.APPLICATION_JSON));
		try {
			HttpResponse response = http.execute(post);
			int status = response.getStatusLine().getStatusCode();
			String answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (status >= 200 && status < 300) {
				return Result.success(Unit.INSTANCE);
			} else if (status == 409) {
				return Result.failure(new SecurityCenterMessages.EventAlreadySent(answer));
			} else if (status == 422) {
				return Result.failure(new SecurityCenterMessages.InvalidClientData(answer));
			} else if (status == 400) {
				return Result.failure(new SecurityCenterMessages.BadRequest(answer));
			}
			return Result.failure(new AwsClientErrors.HttpServiceError(status, answer));
		} catch (IOException e) {
			return Result.failure(new AwsClientErrors.TransportError(e.toString()));
		}
	}
}
