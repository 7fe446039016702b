package jp.elrovo.movieplayer.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * GL view of the AR camera: an OpenGL ES 2.0 surface.
 */
public class VuforiaGLView extends GLSurfaceView {

    public VuforiaGLView(Context context) {
        super(context);
    }

    /**
     * Sets the EGL config and context; call before setRenderer.
     * @param translucent 透過するサーフェスにする(アルファ8bit)
     * @param depth デプスバッファのビット数
     * @param stencil ステンシルバッファのビット数
     */
    public void init(boolean translucent, int depth, int stencil) {
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
        setEGLContextClientVersion(2);
    }
}
