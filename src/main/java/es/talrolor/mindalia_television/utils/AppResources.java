/*
 * Static helpers that decode the logo_splash drawable into a bitmap and open or upgrade the SQLite
 * database named "BBDD" through DatabaseHelper, building a new helper on each call.
 */
package es.talrolor.mindalia_television.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import es.talrolor.mindalia_television.R;

public class AppResources {

    // Carga el bitmap del logo
    public static Bitmap loadLogoBitmap(Context context) {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            // Any exception while decoding is printed and swallowed, so callers can get null and
            // must check for it.
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_splash, options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    // Helper para abrir la bbdd SQLite
    public static SQLiteDatabase openDatabase(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context, "BBDD", null, 1);
        return dbHelper.getWritableDatabase();
    }

    public static void upgradeDatabase(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseHelper dbHelper = new DatabaseHelper(context, "BBDD", null, 1);
        // The caller supplies both the open database and the version pair, and onUpgrade runs on
        // them directly.
        dbHelper.onUpgrade(db, oldVersion, newVersion);
    }
}
