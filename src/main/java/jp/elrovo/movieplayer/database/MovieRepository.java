package jp.elrovo.movieplayer.database;

import android.content.Context;
import android.database.Cursor;

import timber.log.Timber;

public class MovieRepository {
    /**
     * Returns null when no history row matches or when any exception is thrown. Both cursors and
     * the helper are closed on every path.
     */
    public static Movie getMovieInfo(Context context, String targetId, String accessKey) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context, null);
        Cursor historyCursor = null;
        Cursor linkCursor = null;
        Movie movie = null;

        try {
            // データベースアクセス
            dbHelper.openRead();

            HistoryDataModel historyDataModel = null;
            HistoryItemModel historyItemModel = null;
            historyDataModel = new HistoryDataModel(dbHelper);
            historyItemModel = new HistoryItemModel(dbHelper);

            // 履歴データがあれば取得
            historyCursor = historyDataModel.findByTargetIdAndAccessKey(targetId, accessKey);
            // No history row means no Movie. The link query is skipped, and finally still closes
            // historyCursor and the helper.
            if (historyCursor.getCount() == 0) {
                Timber.w("historyDataModelからデータが取得できませんでした");
                return null;
            }
            // Movie reads only the current row of historyCursor, so any further matching rows are ignored.
            historyCursor.moveToFirst();

            // 履歴リンクがあれば取得
            linkCursor = historyItemModel.findByTargetIdAndAccessKey(targetId, accessKey, false);

            movie = new Movie(historyCursor, linkCursor);
            return movie;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (historyCursor != null) historyCursor.close();
            if (linkCursor != null) linkCursor.close();
            dbHelper.close();
        }
        // Reached only after an exception, so movie is still null here.
        return movie;
    }

    public static Movie getMovieInfo(Context context, MovieKey movieKey) {
        return getMovieInfo(context, movieKey.getTargetId(), movieKey.getAccessKey());
    }

}
