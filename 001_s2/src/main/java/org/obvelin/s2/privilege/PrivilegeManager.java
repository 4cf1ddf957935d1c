/*
 * Grants developer or custom privilege by reading a two-line authorize file from the plugin
 * bundle: a privilege value, then a Base64 signature of it, checked against the embedded RSA
 * public key. updateAuthorizeFile writes that format, signing with a private key it reads from the
 * bundle's "private" entry. Both files are found by resolving bundle entries to local files
 * through FileLocator. main only exercises key generation and logging.
 */
package org.obvelin.s2.privilege;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.obvelin.s2.ide.Activator;
import org.obvelin.s2.util.Base64;

public class PrivilegeManager {

	/**
	 * 
	 * 写入 authorize 文件第一行的权限值
	 * 
	 */
	public static final String Privilege_Developer = "1";

	/**
	 * checkPrivilege compares the verified first line to these strings exactly, so a line with
	 * extra spaces matches neither.
	 */
	public static final String Privilege_Custom = "-1";

	/**
	 * Bundle entry whose first line must hold the whole Base64 PKCS#8 private key.
	 */
	private static final String Private_Key_File = "private";

	/**
	 * Base64 of an X.509-encoded public key; it has to pair with the bundled private key, or no
	 * file written by updateAuthorizeFile will verify.
	 */
	private static final String verifyKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCDC+1Zdo1WjNXwc6JpikPLgB1a13EQx8RiYy7efEdUIuz06L78ggbN2D466kvyyzN5f0TEXD4BQgxZyrNoy1Xqo5yS+zYzuAgGR+Iuk4bxEyNpZL1kWOINxZtvAf18b8Hz/9/6KgxEtxMm9WwgihXIkbJ1M0UlHlgR03YnvAPyrwIDAQAB";
	/**
	 * Both KeyFactory lookups use this value, so the public and private keys must both be RSA.
	 */
	private static final String keyAlgorithm = "RSA";

	public static final String Authorize_File = "authorize";

	/**
	 * Each call re-reads and re-verifies the file, since nothing is cached.
	 */
	public static boolean isDeveloper() {
		return checkPrivilege(Privilege_Developer);
	}

	public static boolean isCustom() {
		return checkPrivilege(Privilege_Custom);
	}

	static Logger logger = Logger.getLogger(PrivilegeManager.class);

	/**
	 * Returns false on every failure: a missing entry or file, fewer than two lines, bad Base64,
	 * or any key or signature error, because all exceptions are caught. Lines after the second are
	 * ignored.
	 */
	@SuppressWarnings("finally")
	private static boolean checkPrivilege(String targetPrivilege) {
		File _private = findAuthorizeFile();
		if (_private == null || !_private.exists()) {
			return false;
		}

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(_private));
			String privilege = br.readLine();
			if (privilege == null) {
				return false;
			}
			String signBase64 = br.readLine();
			if (signBase64 == null) {
				return false;
			}

			// The public key is rebuilt from the constant on every call.
			KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);
			EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(
					Base64.decode(verifyKey));// 得到公钥
			PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);// 生成公钥
			// 验证签名
			Signature sig = Signature.getInstance("MD5WithRSA");//$NON-NLS-1$
			sig.initVerify(publicKey);
			// getBytes uses the platform default charset, as computeSignature does, so both sides
			// must run with the same charset for a signature to match.
			sig.update(privilege.getBytes());
			// Both tests must pass, so a valid signature over "-1" still yields false from
			// isDeveloper.
			if (sig.verify(Base64.decode(signBase64))
					&& privilege.equals(targetPrivilege)) {
				return true;
			}
		} catch (Exception e) {
			// do nothing
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}

		return false;
	}

	/**
	 * Replaces the file with two lines, the privilege, CRLF, then its signature, which is the
	 * format checkPrivilege reads. If the path is a directory, it is not deleted, createNewFile
	 * returns false, and nothing is written. Only an IOException from createNewFile reaches the
	 * caller.
	 */
	public static void updateAuthorizeFile(File file, String privilege) throws IOException {
		if(file.isFile() && file.exists()) {
			file.delete();
		}
		if(file.createNewFile()) {
			String privateKeyBase64 = readPrivateKey();
			if(privateKeyBase64 == null) {
				return;
			}
			String signature = null;
			try {
				signature = computeSignature(privilege, privateKeyBase64);
			} catch (Exception e) {
			}
			// If no key was read or signing failed, the new file is left empty, and checkPrivilege
			// then returns false at its first readLine.
			if(signature == null) {
				return;
			}
			BufferedWriter bw = null;
			try {
				bw = new BufferedWriter(new FileWriter(file));
				bw.write(privilege);
				// readLine accepts CRLF, so the reader splits here; the signature needs no
				// trailing newline to be read as the second line.
				bw.write("\r\n");
				bw.write(signature);
			} catch (Exception e) {
			} finally {
				if (bw != null) {
					try {
						bw.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Signs with the same MD5WithRSA algorithm that checkPrivilege verifies with, and returns the
	 * signature as Base64 text; any failure is thrown to updateAuthorizeFile, which treats it as
	 * no signature.
	 */
	private static String computeSignature(String privilege, String privateKeyBase64) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException {
		byte[] decode = Base64.decode(privateKeyBase64);
		KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);
		EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(decode);
		PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
		Signature sign = Signature.getInstance("MD5WithRSA");
		sign.initSign(privateKey);
		sign.update(privilege.getBytes());
		String encode = Base64.encode(sign.sign());
		return encode;
	}

	/**
	 * Returns the first line of the private key file, or null when the entry, the file or that
	 * line is missing, or when reading fails.
	 */
	@SuppressWarnings("finally")
	private static String readPrivateKey() {
		File _private = findPrivateKeyFile();
		if (_private != null && _private.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(_private));
				String privateKey = br.readLine();
				if (privateKey == null) {
					return null;
				}
				return privateKey;
			} catch (FileNotFoundException e) {
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns null and logs a warning when the bundle has no such entry or the entry cannot be
	 * turned into a file URL.
	 */
	private static File findPrivateKeyFile() {
		URL entry = Activator.getDefault().getBundle().getEntry(Private_Key_File);
		if (entry == null) {
			logger.warn("privateis not found");
			return null;
		}
		try {
			URL fileURL = FileLocator.toFileURL(entry);
			return new File(fileURL.getFile());
		} catch (IOException e) {
			logger.warn("IO error", e);
		}
		return null;
	}

	/**
	 * Generates a pair of the given algorithm and size, logs both encoding formats, then rebuilds
	 * each key from its encoded bytes (PKCS#8 for private, X.509 for public) and logs whether the
	 * round trip gives equal keys. The pair is discarded. The parameter shadows the RSA field of
	 * the same name.
	 */
	private static void generateKeys(String keyAlgorithm, int numBits) {
		try {
			KeyPairGenerator keyGen = KeyPairGenerator
					.getInstance(keyAlgorithm);
			// An unsupported size raises InvalidParameterException, which the catch clauses below
			// do not handle.
			keyGen.initialize(numBits);
			KeyPair keyPair = keyGen.genKeyPair();
			PrivateKey privateKey = keyPair.getPrivate();
			PublicKey publicKey = keyPair.getPublic();

			logger.info("\nGenerating key/value pair using "
					+ privateKey.getAlgorithm() + " algorithm");

			// Get the encoded bytes and their formats
			byte[] privateKeyBytes = privateKey.getEncoded();
			byte[] publicKeyBytes = publicKey.getEncoded();
			String formatPrivate = privateKey.getFormat();
			String formatPublic = publicKey.getFormat();

			logger.info("  Private Key Format : " + formatPrivate);
			logger.info("  Public Key Format  : " + formatPublic);

			KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);

			// Get keys from the respective byte encodings
			EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(
					privateKeyBytes);
			PrivateKey privateKey2 = keyFactory.generatePrivate(privateKeySpec);
			EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(
					publicKeyBytes);
			PublicKey publicKey2 = keyFactory.generatePublic(publicKeySpec);

			// Are both keys equal?
			logger
					.info("  Are both private keys equal? "
							+ privateKey.equals(privateKey2));
			logger.info("  Are both public keys equal? "
					+ publicKey.equals(publicKey2));

		} catch (InvalidKeySpecException specException) {
			logger.warn("Invalid Key Spec Exception", specException);
		} catch (NoSuchAlgorithmException e) {
			logger.warn("No such algorithm: " + keyAlgorithm, e);
		}
	}

	/**
	 * Same lookup as findPrivateKeyFile, for the authorize entry; a null result makes
	 * checkPrivilege return false.
	 */
	private static File findAuthorizeFile() {
		URL entry = Activator.getDefault().getBundle().getEntry(Authorize_File);
		if (entry == null) {
			logger.warn("privateis not found");
			return null;
		}
		try {
			URL fileURL = FileLocator.toFileURL(entry);
			return new File(fileURL.getFile());
		} catch (IOException e) {
			logger.warn("IO error", e);
		}
		return null;
	}

	/**
	 * Runs the key round trip for DSA at 1024 bits, DH at 576 and RSA at 1024; it only logs and
	 * writes no files.
	 */
	public static void main(String[] args) {
		generateKeys("DSA", 1024);
		generateKeys("DH", 576);
		generateKeys("RSA", 1024);

	}
}
