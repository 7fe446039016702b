/*
 * Decodes an image asset into a Bitmap and repacks its pixels as packed RGBA bytes in a direct
 * buffer, together with the image size and a slot for the GL texture name, which the renderer
 * fills.
 */
package jp.elrovo.movieplayer.vuforia.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import timber.log.Timber;

/**
 * An image from the APK assets as RGBA bytes, ready for a GL texture.
 */
public class Texture {
    public int mWidth;
    public int mHeight;
    public ByteBuffer mData;
    /**
     * A one-element array, because glGenTextures writes names into an array at an offset.
     */
    public final int[] mTextureID = new int[1];

    /** Returns null when the asset is missing or not an image. */
    public static Texture loadTextureFromApk(String fileName, AssetManager assets) {
        Bitmap bitmap;
        try (InputStream in = assets.open(fileName, AssetManager.ACCESS_BUFFER)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Timber.e("Failed to load texture '%s' from APK", fileName);
            return null;
        }
        if (bitmap == null) {
            Timber.e("Failed to decode texture '%s'", fileName);
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // ARGB → RGBA
        ByteBuffer data = ByteBuffer.allocateDirect(pixels.length * 4).order(ByteOrder.nativeOrder());
        for (int p : pixels) {
            // For example, pixel 0x80FF0000 (A 0x80, R 0xFF) becomes the bytes FF 00 00 80; each
            // byte cast keeps the low eight bits of its shift.
            data.put((byte) (p >>> 16)).put((byte) (p >>> 8)).put((byte) p).put((byte) (p >>> 24));
        }
        // Resets the position to 0 so that the whole buffer is read from the start.
        data.rewind();

        Texture texture = new Texture();
        texture.mWidth = width;
        texture.mHeight = height;
        texture.mData = data;
        return texture;
    }
}
