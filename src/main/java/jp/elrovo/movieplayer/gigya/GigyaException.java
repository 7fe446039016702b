/*
 * Unchecked exception that carries the GigyaError of a failed SDK call alongside its message,
 * which getGigyaError exposes.
 */
package jp.elrovo.movieplayer.gigya;

import com.gigya.android.sdk.network.GigyaError;

public class GigyaException extends RuntimeException {
    private final GigyaError gigyaError;

    public GigyaException(final String message, final GigyaError gigyaError) {
        super(message);
        this.gigyaError = gigyaError;
    }

    public GigyaError getGigyaError() {
        return gigyaError;
    }
}
