/*
 * Stateless UI and parsing helpers. They strip HTML to text, measure the display, parse and
 * reformat "yyyy-MM-dd HH:mm:ss" timestamps, build dimmed overlay bitmaps with a transparent
 * rectangle or circle, fade views with an animator, recolor dialog dividers by framework id, and
 * launch the movie-info and photo-book screens with their intent extras.
 */
package jp.elrovo.movieplayer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.elrovo.movieplayer.activity.MovieInfoActivity;
import jp.elrovo.movieplayer.activity.PhotoBookActivity;
import jp.elrovo.movieplayer.database.MovieKey;

import timber.log.Timber;

public class Utils {

    public static String stripTags(String html) {
        String s = html.replaceAll("s/<(.*?)>//g", "");
        // Each tag becomes a space, e.g. "<b>Hi</b>" turns into " Hi ".
        s = s.replaceAll("<(.*?)\\>", " ");
        // An unclosed "<" running to a line break is replaced together with that newline.
        s = s.replaceAll("<(.*?)\\\n", " ");
        // Drops everything up to the first remaining ">" on the first line, which removes a tag
        // fragment cut off at the start of the text.
        s = s.replaceFirst("(.*?)\\>", " ");
        s = s.replaceAll("&nbsp;", " ");
        // Runs after the &nbsp; step, so "&amp;nbsp;" ends as "&nbsp;" rather than a space.
        s = s.replaceAll("&amp;", "&");
        return s;
    }

    public static Point getScreenSize(Activity activity) {
        Point point = new Point();
        WindowManager manager = activity.getWindowManager();

        int width;
        int height;

        // API 13 and above fill the Point through getSize, while older versions use the deprecated
        // width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = manager.getDefaultDisplay();
            display.getSize(point);
            width = point.x;
            height = point.y;
        } else {
            Display display = manager.getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        }
        point = new Point(width, height);
        return point;
    }

    /**
     * Parses dateString as "yyyy-MM-dd HH:mm:ss" and re-formats it with outputPattern. Returns
     * null when dateString does not parse.
     */
    public static String getDate(String dateString, String outputPattern) {
        String src = "yyyy-MM-dd HH:mm:ss";
        Date date;
        String formattedDate = null;
        try {
            // Locale.JAPANESE controls how month and weekday names are written when outputPattern
            // uses them.
            SimpleDateFormat format = new SimpleDateFormat(src, Locale.JAPANESE);
            date = format.parse(dateString);

            SimpleDateFormat format2 = new SimpleDateFormat(outputPattern, Locale.JAPANESE);
            formattedDate = format2.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;

    }

    public static Bitmap makeMaskImageSquare(int width, int height, Rect rect, int strokeWidth) {
        
        Bitmap backgroundBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Alpha 200 of 255 gives a dark, partly see-through backdrop.
        backgroundBmp.eraseColor(Color.argb(200, 0, 0, 0));

        
        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(backgroundBmp, 0, 0, null);

        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // SRC_OUT with a transparent color leaves zero alpha wherever the shape is drawn, which
        // punches a hole through the backdrop.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        paint.setColor(Color.TRANSPARENT);

        // A positive strokeWidth is used as the blur radius, which softens the hole's edge. Zero
        // or less gives a hard edge.
        if (strokeWidth > 0) {
            paint.setMaskFilter(new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.NORMAL)); 
        }
        

        canvas.drawRect(rect, paint);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setXfermode(null);

        return mutableBitmap;
    }

    public static Bitmap makeMaskImageCircle(int width, int height, int radius, int strokeWidth) {
        
        Bitmap backgroundBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        backgroundBmp.eraseColor(Color.argb(200, 0, 0, 0));

        
        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(backgroundBmp, 0, 0, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        paint.setColor(Color.TRANSPARENT);
        if (strokeWidth > 0) {
            paint.setMaskFilter(new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.NORMAL));
        }
        // The circle touches the right edge, sits 4 px below the top and is shrunk by strokeWidth
        // to leave room for the blur. Example: width 100, radius 20 and stroke 5 give center (80,
        // 24) with radius 15.
        canvas.drawCircle(width - radius, radius + 4, radius - strokeWidth, paint);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setXfermode(null);

        return mutableBitmap;
    }

    /**
     * Animates alpha from "to" to "alpha". Only when the target is 0 is the view set to GONE at
     * the end, so it stops taking layout space.
     */
    private static void animeFade(final View view, final float to, final float alpha, int duration) {
                       ObjectAnimator anime =ObjectAnimator.ofFloat(view,
                "alpha",
                new float[]{to, alpha});
        anime.setDuration(duration);
        anime.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (alpha == 0.0f) {
                    view.clearAnimation();
                    view.setVisibility(View.GONE);
                }
            }
        });
        anime.start();
    }

    public static void animeFadeIn(final View view){
        // An 800 ms fade from transparent to opaque, which leaves visibility as it was.
        animeFade(view, 0.0f, 1.0f, 800);
    }

    public static void animeFadeOut(View view){
        // A 250 ms fade to transparent, after which animeFade hides the view.
        animeFade(view, 1.0f, 0.0f, 250);
    }



    /**
     * Looks up the framework divider ids by name, and getIdentifier returns 0 when a name is
     * absent. A view that is not found is skipped, and color is treated as a color resource id.
     */
    public static void alertDialogDividerColor(AlertDialog alertDialog, Context context, int color){
        int variableID;
        final View titleDivider = alertDialog.findViewById(context.getResources().getIdentifier("titleDivider", "id", "android"));
        if (titleDivider != null)
            titleDivider.setBackgroundColor(context.getResources().getColor(color));
        variableID = context.getResources().getIdentifier("titleDividerTop", "id", "android");
        final View textDivider = alertDialog.getWindow().getDecorView().findViewById(variableID);
        if (textDivider != null)
            textDivider.setBackgroundColor(context.getResources().getColor(color));
    }

    public static void startMovieInfoActivity(Context context, String movieId, String accessKey, int referUrl) {
        // The single movie is also passed as a one-item playlist under "PLAYLIST_EXTRA".
        ArrayList<MovieKey> movieArray = new ArrayList<>();
        movieArray.add(new MovieKey(movieId, accessKey));

        Intent intent = new Intent(context , MovieInfoActivity.class);
        // NEW_TASK lets this start from a non-Activity context. CLEAR_TOP brings an existing
        // instance forward and closes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("movie_serial", movieId);
        intent.putExtra("access_key", accessKey);
        intent.putExtra("referer_menu", referUrl);
        intent.putExtra("PLAYLIST_EXTRA", movieArray);

        context.startActivity(intent);
    }

    public static void startPhotoBookActivity(Context context, String photobookId, String accessKey, int referUrl) {
        Intent intent = new Intent(context , PhotoBookActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("photobook_target_id", photobookId);
        intent.putExtra("access_key", accessKey);
        intent.putExtra("referer_menu", referUrl);

        context.startActivity(intent);
    }


    public static Long parseDateToUnixMillis(String dateString) {
        Date date = parseDate(dateString);
        // Milliseconds since the epoch, or null whenever parseDate yields null.
        return (date == null ? null : date.getTime());
    }

    public static Date parseDate(String dateString) {
        return parseDate(dateString, "yyyy-MM-dd HH:mm:ss");
    }

    public static Date parseDate(String dateString, String dateFormat) {
        // The text "null" in any case means no date. A null reference throws here instead.
        if (dateString.toLowerCase().equals("null")) {
            return null;
        }

        try {
            // The format uses the default locale, and a parse failure is logged and returns null.
            return (new SimpleDateFormat(dateFormat)).parse(dateString);
        } catch (ParseException e) {
            Timber.e("日付文字列をDate形に変換する際にエラーが発生しました");
            e.printStackTrace();
            return null;
        }
    }


    public static void showDebugToast(Context context, String message) {
    }

}
