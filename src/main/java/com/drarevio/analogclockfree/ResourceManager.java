/*
 * Loads a raw resource by id and returns its bytes decrypted with AES, using the static key in
 * offsets. getResource sizes a buffer from the resource's file-descriptor length, reads the
 * resource stream into it, then hands it to getByte, which builds the cipher and decrypts in a
 * single doFinal call. Each checked exception caught here is rethrown as a RuntimeException
 * without message or cause.
 */
package com.drarevio.analogclockfree;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class ResourceManager {
	
	// AES key for the encrypted raw resources
	static byte[] offsets = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	private static byte[] getByte(byte[] data_block, byte[] key_block) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
	    byte[] stringData;
	    
	    // The bare "AES" transformation takes the provider's default mode and padding.
	    Cipher cipher = Cipher.getInstance("AES");
	    SecretKeySpec secretKey = new SecretKeySpec(key_block, "AES");
	    
	    cipher.init(Cipher.DECRYPT_MODE, secretKey);
	    stringData = cipher.doFinal(data_block);
	  
	    return stringData;
	  }
	
	public static byte[] getResource(Resources res, int id) throws RuntimeException {
		
		AssetFileDescriptor afd = res.openRawResourceFd(id);
		// The buffer size comes from the raw resource's declared length.
		byte[] encrypted = new byte[(int) afd.getLength()];
		
		InputStream is = res.openRawResource(id);
		try {
			is.read(encrypted);
		} catch (IOException e1) {
			throw new RuntimeException();
		}
		
		byte[] decrypted;
		try {
			decrypted = getByte(encrypted, offsets);
		} catch (InvalidKeyException e) {
			throw new RuntimeException();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException();
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException();
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException();
		} catch (BadPaddingException e) {
			throw new RuntimeException();
		}
		
		encrypted = null;
		
		return decrypted;
		
	}

}
