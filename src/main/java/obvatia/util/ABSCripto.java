package obvatia.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import obvatia.bl.Main;

/**
 * Encryption of the passwords and codes stored in the database (AES, Base64 text). The same text
 * always gives the same encrypted text, so stored values can be looked up by it. The key is made
 * from the settings' CriptoPassphrase.
 */
public class ABSCripto
{
	/**
	 * Used when no settings are loaded or they have no CriptoPassphrase; a different passphrase
	 * gives a different key, and values stored under the old one no longer decrypt.
	 */
	private static final String DEFAULT_PASSPHRASE = "obvatia";

	public static String encryptPassword(String text)
	{
		if (text == null)
			return null;
		try
		{
			// UTF-8 on both sides lets non-ASCII text decrypt back unchanged.
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch ( GeneralSecurityException e)
		{
			throw new IllegalStateException("Cannot encrypt", e);
		}
	}

	public static String decryptPassword(String encrypted)
	{
		if (encrypted == null)
			return null;
		try
		{
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		}
		catch ( GeneralSecurityException | IllegalArgumentException e)
		{
			// Bad Base64 and a wrong key or padding all surface as the same
			// IllegalArgumentException.
			throw new IllegalArgumentException("Not an encrypted value", e);
		}
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException
	{
		PropertiesChecked settings = Main.getSettings();
		String passphrase = settings == null ? DEFAULT_PASSPHRASE : settings.getProperty("CriptoPassphrase", DEFAULT_PASSPHRASE);
		// The key is the first 16 bytes of the SHA-256 of the passphrase (AES-128), so the same
		// passphrase always gives the same key.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8)), 16);
		// ECB uses no IV, which is why equal texts give equal encrypted texts, as the stored-value
		// lookup relies on.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}
}
