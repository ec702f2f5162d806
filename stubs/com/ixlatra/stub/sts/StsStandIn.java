package com.ixlatra.stub.sts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.BaseEncoding;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.bouncycastle.x509.X509V1CertificateGenerator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the company STS server and for AWS Cognito Identity, which are not rebuilt. Both listen on 127.0.0.1:
 * <ul>
 * <li>the STS server (HTTP): {@code GET <path>} (the engine's {@code sts.aws.cognito.id.and.token.path}, default
 * {@code /api/v1/awsCognitoIdentityIdAndToken}) with basic authentication, user = a device guid it knows, password =
 * that device's login key in hex; it answers {@code {"identityId", "token", "region"}} (one identity per device, a
 * new token each time), else 401;</li>
 * <li>Cognito Identity (HTTPS, a self-signed certificate made at start): the JSON 1.1 call
 * {@code AWSCognitoIdentityService.GetCredentialsForIdentity}; for an identity id with the last token the STS side
 * gave it (login {@code cognito-identity.amazonaws.com}) it answers new session credentials valid one hour, else
 * {@code NotAuthorizedException}.</li>
 * </ul>
 * The settings that point the service at it: {@code -Dsts.url=}{@link #getStsUrl()}, and for the AWS SDK
 * {@code -Dcom.amazonaws.regions.RegionUtils.fileOverride=}{@link #writeRegionsFile(File)} (region us-east-1's
 * cognito-identity endpoint is this server) with {@code -Dcom.amazonaws.sdk.disableCertChecking=true}.
 * <p>
 * Start: {@code java -cp "$CP" com.ixlatra.stub.sts.StsStandIn [stsPort=4290] [cognitoPort=4291] [guid=42] [loginKey=HEX]
 * [regionsFile=sts-regions.xml]}.
 */
public class StsStandIn {

	static final String REGION = "us-east-1";
	private static final String COGNITO_LOGIN = "cognito-identity.amazonaws.com";

	private final ObjectMapper json = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> loginKeysByGuid = new ConcurrentHashMap<>();
	private final Map<String, String> identitiesByGuid = new ConcurrentHashMap<>();
	private final Map<String, String> tokensByIdentity = new ConcurrentHashMap<>();
	private final Map<String, String> accessKeysByIdentity = new ConcurrentHashMap<>();
	private final HttpServer sts;
	private final HttpsServer cognito;

	public StsStandIn(int stsPort, int cognitoPort, String path) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		sts = HttpServer.create(new InetSocketAddress(loopback, stsPort), 0);
		sts.createContext(path, this::handleSts);
		cognito = HttpsServer.create(new InetSocketAddress(loopback, cognitoPort), 0);
		cognito.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		cognito.createContext("/", this::handleCognito);
		sts.start();
		cognito.start();
	}

	/** Lets the device with this guid authenticate with this login key. */
	public void addDevice(long guid, byte[] loginKey) {
		loginKeysByGuid.put(Long.toString(guid), BaseEncoding.base16().lowerCase().encode(loginKey));
	}

	public String getStsUrl() {
		return "http://127.0.0.1:" + sts.getAddress().getPort();
	}

	/** The access key id of the last credentials given to this identity, or null. */
	public String getAccessKeyId(String identityId) {
		return accessKeysByIdentity.get(identityId);
	}

	/** The identity id the STS side gave this device, or null. */
	public String getIdentityId(long guid) {
		return identitiesByGuid.get(Long.toString(guid));
	}

	/** Writes the AWS SDK's region file that sends cognito-identity of us-east-1 here; returns its path. */
	public String writeRegionsFile(File file) throws IOException {
		String xml = "<XmlResponse><Regions><Region><Name>" + REGION + "</Name><Endpoint><ServiceName>cognito-identity</ServiceName>"
				+ "<Http>false</Http><Https>true</Https><Hostname>127.0.0.1:" + cognito.getAddress().getPort() + "</Hostname>"
				+ "</Endpoint></Region></Regions></XmlResponse>";
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file.getAbsolutePath();
	}

	public void stop() {
		sts.stop(0);
		cognito.stop(0);
	}

	private void handleSts(HttpExchange ex) throws IOException {
		String guid = authenticatedGuid(ex.getRequestHeaders().getFirst("Authorization"));
		if (guid == null) {
			reply(ex, 401, "text/plain", "unauthorized");
			return;
		}
		String identityId = identitiesByGuid.computeIfAbsent(guid, g -> REGION + ":" + UUID.randomUUID());
		String token = newSecret();
		tokensByIdentity.put(identityId, token);
		ObjectNode body = json.createObjectNode().put("identityId", identityId).put("token", token).put("region", REGION);
		reply(ex, 200, "application/json", body.toString());
	}

	private String authenticatedGuid(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String userAndPassword = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = userAndPassword.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String guid = userAndPassword.substring(0, colon);
		String key = loginKeysByGuid.get(guid);
		return key != null && key.equals(userAndPassword.substring(colon + 1)) ? guid : null;
	}

	private void handleCognito(HttpExchange ex) throws IOException {
		String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
		JsonNode request = json.readTree(ex.getRequestBody());
		// Every operation other than GetCredentialsForIdentity gets UnknownOperationException in
		// this stub. That includes GetId and GetOpenIdToken, which Cognito Identity does serve.
		// For the one operation it serves, only IdentityId and the one login are read, and a
		// CustomRoleArn is ignored.
		if (!"AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)) {
			error(ex, "UnknownOperationException", "not served: " + target);
			return;
		}
		String identityId = request.path("IdentityId").asText(null);
		String token = request.path("Logins").path(COGNITO_LOGIN).asText(null);
		// Only the token most recently issued for the identity is accepted, so each earlier token
		// stops working once a newer one is issued. Cognito's OpenID tokens, by contrast, are
		// signed JWTs that stay valid until their own expiry. Here the token is a random hex
		// string, and no expiry is checked.
		if (identityId == null || token == null || !token.equals(tokensByIdentity.get(identityId))) {
			error(ex, "NotAuthorizedException", "Invalid login token.");
			return;
		}
		String accessKeyId = "ASIA" + newSecret().substring(0, 16).toUpperCase();
		accessKeysByIdentity.put(identityId, accessKeyId);
		ObjectNode body = json.createObjectNode().put("IdentityId", identityId);
		// The credentials are random strings bound to no role or policy, so no AWS service will
		// accept them. Cognito's credentials, by contrast, are issued for the identity pool's IAM
		// role. The secret key here is 48 hex characters, where AWS secret keys are 40.
		body.putObject("Credentials").put("AccessKeyId", accessKeyId).put("SecretKey", newSecret())
				.put("SessionToken", newSecret()).put("Expiration", System.currentTimeMillis() / 1000 + 3600);
		reply(ex, 200, "application/x-amz-json-1.1", body.toString());
	}

	private void error(HttpExchange ex, String type, String message) throws IOException {
		ex.getResponseHeaders().set("x-amzn-ErrorType", type);
		reply(ex, 400, "application/x-amz-json-1.1", json.createObjectNode().put("__type", type).put("message", message).toString());
	}

	private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String newSecret() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return BaseEncoding.base16().lowerCase().encode(bytes);
	}

	@SuppressWarnings("deprecation")
	private static SSLContext selfSignedContext() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair pair = kpg.generateKeyPair();
		X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
		X500Principal name = new X500Principal("CN=127.0.0.1");
		gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		gen.setIssuerDN(name);
		gen.setSubjectDN(name);
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(pair.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		char[] pw = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, pw);
		ks.setKeyEntry("standin", pair.getPrivate(), pw, new Certificate[] { gen.generate(pair.getPrivate()) });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new ConcurrentHashMap<>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0) {
				options.put(arg.substring(0, eq), arg.substring(eq + 1));
			}
		}
		StsStandIn standIn = new StsStandIn(Integer.parseInt(options.getOrDefault("stsPort", "4290")),
				Integer.parseInt(options.getOrDefault("cognitoPort", "4291")), "/api/v1/awsCognitoIdentityIdAndToken");
		standIn.addDevice(Long.parseLong(options.getOrDefault("guid", "42")), BaseEncoding.base16().lowerCase().decode(options.getOrDefault("loginKey", "00").toLowerCase()));
		String regions = standIn.writeRegionsFile(new File(options.getOrDefault("regionsFile", "sts-regions.xml")));
		System.out.println("STS stand-in: -Dsts.url=" + standIn.getStsUrl() + " -Dcom.amazonaws.regions.RegionUtils.fileOverride=" + regions
				+ " -Dcom.amazonaws.sdk.disableCertChecking=true");
	}
}
