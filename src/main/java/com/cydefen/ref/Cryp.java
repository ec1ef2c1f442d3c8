/*
 * Decrypts server-supplied text with one cipher built once in the constructor. Each decrypt call
 * does the Base64 decode, the decryption and the UTF-8 decode in a single doFinal, which leaves
 * the cipher ready for the next call.
 */
package com.cydefen.ref;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes the server's encoded fields: Base64, then AES/ECB/PKCS5Padding with the key's UTF-8
 * bytes. A key that AES refuses throws in the constructor.
 */
public class Cryp {
	private Cipher _cipher;

	public Cryp(String key) throws Exception {
		_cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 byte count must be a valid AES key length (16, 24 or 32 bytes), or init
		// throws.
		_cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
	}

	public String decrypt(String text) throws Exception {
		return new String(_cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
	}
}
