/*
 * Builds a JKS keystore from the command line: reads an RSA private key in PKCS#8 DER form and an
 * X.509 certificate, stores them as one key entry under the given alias, and writes the store to
 * the output file. main checks for five arguments, then calls getPrivateKey and getCertificate;
 * each prints a message and returns null if its file is missing or unreadable.
 */
package com.renrilin.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

public class KeystoreBuilder {
	private PrivateKey getPrivateKey(String filename) throws Exception {
		File keyfile = new File(filename);
		if (!keyfile.exists()) {
			System.err.println("Could not find private key file " + filename);
			return null;
		}
		if (!keyfile.canRead()) {
			System.err.println("Cannot read private key file " + filename);
			return null;
		}

		// Read in the key and make it into a "KEY" of the right type
		byte[] encodedkey = new byte[(int) keyfile.length()];
		FileInputStream keystream = new FileInputStream(keyfile);
		keystream.read(encodedkey);
		keystream.close();
		// Generate the private key entry required for the keystore
		KeyFactory factory = KeyFactory.getInstance("RSA");
		// PKCS8EncodedKeySpec takes raw DER bytes, so a PEM text file makes generatePrivate throw.
		PrivateKey key = factory.generatePrivate(new PKCS8EncodedKeySpec(encodedkey));
		return key;
	}

	private Certificate getCertificate(String filename) throws Exception {
		File keyfile = new File(filename);
		if (!keyfile.exists()) {
			System.err.println("Could not find certificate file " + filename);
			return null;
		}
		if (!keyfile.canRead()) {
			System.err.println("Cannot read certificate file " + filename);
			return null;
		}

		FileInputStream keystream = new FileInputStream(keyfile);

		// Generate the certificate
		CertificateFactory certfactory = CertificateFactory.getInstance("X509");
		// The X.509 factory accepts either DER bytes or Base64 PEM with its header lines.
		Certificate cert = certfactory.generateCertificate(keystream);
		return cert;
	}

	public static void main(String[] args) {
		if (args.length != 5) {
			System.err.println("Usage: KeystoreBuilder <private key file> <cert file> <output keystore> <alias> <storepass>");
			// Exit code 1 marks a usage error, distinct from code 2 for failures while building.
			System.exit(1);
		}

		String keyfile = args[0];
		String certfile = args[1];
		String ksfile = args[2];
		String alias = args[3];
		String storepass = args[4];

		System.out.println("Generating keystore at " + ksfile + " with private key: " + keyfile + ", certificate: "
				+ certfile);

		KeystoreBuilder builder = new KeystoreBuilder();
		try {
			// Create an empty keystore
			KeyStore ks = KeyStore.getInstance("JKS");
			// Loading from null initializes an empty store; setKeyEntry throws on a keystore that
			// was never loaded.
			ks.load(null);

			// Read private key
			PrivateKey key = builder.getPrivateKey(keyfile);
			// A null key from getPrivateKey throws a NullPointerException here, which the catch
			// turns into exit code 2.
			System.out.println("Read private key, algorithm: " + key.getAlgorithm() + ", format: " + key.getFormat());
			// Read certificate
			Certificate cert = builder.getCertificate(certfile);
			// Insert into keystore and save to disk
			ks.setKeyEntry(alias, key, storepass.toCharArray(), new Certificate[] { cert });

			FileOutputStream fout = new FileOutputStream(ksfile);
			// The same password protects both the key entry and the keystore file.
			ks.store(fout, storepass.toCharArray());

		} catch (Exception e) {
			System.err.println("An exception has occured");
			e.printStackTrace();
			System.exit(2);
		}
	}
}
