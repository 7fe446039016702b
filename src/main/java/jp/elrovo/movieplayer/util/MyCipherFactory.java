// Decrypts downloaded movies with the download cipher (AES/CTR/NoPadding, crypt_key hex-decoded,
// zero initial counter block).
package jp.elrovo.movieplayer.util;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import fr.maxcom.http.CipherFactory;

/**
 * ダウンロード済み動画の復号用 Cipher を作る (LocalSingleHttpServer に渡す)
 */
public class MyCipherFactory implements CipherFactory {

    /**
     * CTR mode makes AES a stream cipher, so no padding is needed and decryption can start at any
     * 16-byte block given that block's counter value.
     */
    private static final String TRANSFORMATION = "AES/CTR/NoPadding";

    private final String mCryptKey;

    public MyCipherFactory(String cryptKey) {
        mCryptKey = cryptKey;
    }

    @Override
    public Cipher getCipher() throws GeneralSecurityException {
        // Decrypts from the first byte of the data, using the same path as rebaseCipher.
        return rebaseCipher(new byte[16]);
    }

    @Override
    public Cipher rebaseCipher(byte[] iv) throws GeneralSecurityException {
        // Each call returns its own Cipher, so separate streams do not share counter state.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decodeKey(), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private byte[] decodeKey() throws InvalidKeyException {
        // Exactly 32 hex characters give a 16-byte AES-128 key; null or any other length is
        // rejected before parsing.
        if (mCryptKey == null || mCryptKey.length() != 32) {
            throw new InvalidKeyException("crypt key must be 32 hex characters");
        }
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            int hi = Character.digit(mCryptKey.charAt(i * 2), 16);
            int lo = Character.digit(mCryptKey.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new InvalidKeyException("crypt key must be 32 hex characters");
            }
            // Two hex digits make one byte. For example, "a" and "b" give 10 << 4 | 11 = 0xAB.
            key[i] = (byte) (hi << 4 | lo);
        }
        return key;
    }
}
