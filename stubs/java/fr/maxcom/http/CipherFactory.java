// Stand-in for the unserved fr.maxcom library: the cipher source LocalSingleHttpServer decrypts
// with (implemented by the app's MyCipherFactory).
package fr.maxcom.http;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public interface CipherFactory {
    /** A cipher in DECRYPT_MODE for a read from the start of the file. */
    Cipher getCipher() throws GeneralSecurityException;

    /** The same key with the given counter block, for a read from a block boundary. */
    Cipher rebaseCipher(byte[] iv) throws GeneralSecurityException;
}
