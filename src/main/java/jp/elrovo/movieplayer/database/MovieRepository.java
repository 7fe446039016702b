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
        Cursor c3 = null;
        Cursor c4 = null;
        Movie movie = null;

        try {
            // データベースアクセス
            dbHelper.openRead();

            HistoryDataModel historyDataModel = null;
            HistoryItemModel historyItemModel = null;
            historyDataModel = new HistoryDataModel(dbHelper);
            historyItemModel = new HistoryItemModel(dbHelper);

            // 履歴データがあれば取得
            c3 = historyDataModel.findByTargetIdAndAccessKey(targetId, accessKey);
            // No history row means no Movie. The link query is skipped, and finally still closes
            // c3 and the helper.
            if (c3.getCount() == 0) {
                Timber.w("historyDataModelからデータが取得できませんでした");
                return null;
            }
            // Movie reads only the current row of c3, so any further matching rows are ignored.
            c3.moveToFirst();

            // 履歴リンクがあれば取得
            c4 = historyItemModel.findByTargetIdAndAccessKey(targetId, accessKey, false);

            movie = new Movie(c3, c4);
            return movie;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c3 != null) c3.close();
            if (c4 != null) c4.close();
            dbHelper.close();
        }
        // Reached only after an exception, so movie is still null here.
        return movie;
    }

    public static Movie getMovieInfo(Context context, MovieKey movieKey) {
        return getMovieInfo(context, movieKey.getTargetId(), movieKey.getAccessKey());
    }

}
