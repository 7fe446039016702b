package jp.elrovo.movieplayer.vuforia;

/**
 * Failure of a VuforiaSession step; getString() gives the description.
 */
public class VuforiaException extends Exception {
    private final String mString;

    public VuforiaException(String description) {
        super(description);
        mString = description;
    }

    public String getString() {
        return mString;
    }
}
