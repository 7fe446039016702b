/*
 * GL-thread renderer. onSurfaceCreated uploads any textures set beforehand, and onSurfaceChanged
 * records the size and marks the viewport for reset. onDrawFrame applies that viewport on the next
 * active frame and uses the session's latest tracking state to start or stop the finder through
 * the helper. setActive and updateRenderingPrimitives may be called from other threads, which is
 * why their flags are volatile.
 */
package jp.elrovo.movieplayer.vuforia;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.vuforia.State;
import com.vuforia.Vuforia;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.elrovo.movieplayer.vuforia.utils.Texture;

/**
 * Renderer of the cloud recognition view. The camera picture is not drawn; each frame it stops
 * cloud recognition while a target is tracked and restarts it otherwise.
 */
public class CloudRecoRenderer implements GLSurfaceView.Renderer {

    public interface RendererHelper {
        void startFinderIfStopped();

        void stopFinderIfStarted();

        void checkForRelocalization(int status);
    }

    private final VuforiaSession vuforiaAppSession;
    private final RendererHelper mHelper;
    private Vector<Texture> mTextures;
    /**
     * While false, onDrawFrame returns before any GL call, so the surface keeps its last frame and
     * the finder is left as it was.
     */
    private volatile boolean mIsActive = false;
    private volatile boolean mViewportDirty = true;
    private int mViewWidth;
    private int mViewHeight;

    public CloudRecoRenderer(VuforiaSession session, RendererHelper helper) {
        vuforiaAppSession = session;
        mHelper = helper;
    }

    /**
     * Textures are uploaded only when initRendering runs, so set them before the surface is
     * created.
     */
    public void setTextures(Vector<Texture> textures) {
        mTextures = textures;
    }

    public void setActive(boolean active) {
        mIsActive = active;
    }

    /** Uploads the textures; needs the GL thread. */
    public void initRendering() {
        // Alpha is 0 when Vuforia requires it, so the cleared surface is transparent; otherwise it
        // is opaque black.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, Vuforia.requiresAlpha() ? 0.0f : 1.0f);
        if (mTextures == null) {
            return;
        }
        for (Texture t : mTextures) {
            if (t == null) {
                continue;
            }
            // Writes the new texture name into mTextureID[0], which the following calls bind and
            // fill.
            GLES20.glGenTextures(1, t.mTextureID, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t.mTextureID[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, t.mWidth, t.mHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, t.mData);
        }
    }

    /** The viewport is set again on the next drawn frame. */
    public void updateRenderingPrimitives() {
        mViewportDirty = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        initRendering();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        updateRenderingPrimitives();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!mIsActive) {
            return;
        }
        if (mViewportDirty) {
            // The size recorded in onSurfaceChanged is applied here, on the GL thread, and not
            // again until it is marked dirty.
            GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
            mViewportDirty = false;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        State state = vuforiaAppSession.getState();
        // Null before the first camera frame and after the camera stops; the finder is then left
        // unchanged.
        if (state == null) {
            return;
        }
        // 追跡中はクラウド認識を止め、見失ったら再開する
        if (state.getNumTrackableResults() > 0) {
            // Called every frame, so both helper methods must be harmless when the finder is
            // already in the wanted state.
            mHelper.stopFinderIfStarted();
        } else {
            mHelper.startFinderIfStopped();
        }
    }
}
