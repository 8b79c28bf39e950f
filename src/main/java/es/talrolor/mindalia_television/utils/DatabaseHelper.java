/*
 * SQLiteOpenHelper that creates two tables: favoritos, keyed by id, and recordatorios, keyed by
 * titulo. onCreate and onUpgrade run the same CREATE TABLE IF NOT EXISTS statements, so an upgrade
 * only adds tables that are missing and leaves existing tables, their columns and their rows as
 * they are.
 */
package es.talrolor.mindalia_television.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * El SQLHelper gestiona la versión de la base de datos.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        // The version passed here decides whether SQLiteOpenHelper calls onCreate, when no
        // database exists yet, or onUpgrade, when the stored version is lower.
        super(context, name, factory, version);
    }

    /**
     * Se procede a crear las tablas.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String queryCrearTablaFavoritos = "CREATE TABLE IF NOT EXISTS favoritos (id TEXT PRIMARY KEY, titulo TEXT, tipo TEXT)";
        db.execSQL(queryCrearTablaFavoritos);

        String queryCrearTablaRecordatorios = "CREATE TABLE IF NOT EXISTS recordatorios (titulo TEXT PRIMARY KEY, hora TEXT, fecha DATE, id_conferencia INTEGER, id_youtube TEXT)";
        db.execSQL(queryCrearTablaRecordatorios);
    }

    /**
     * Llamado cuando cambia la versión de la base de datos.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String queryCrearTablaFavoritos = "CREATE TABLE IF NOT EXISTS favoritos (id TEXT PRIMARY KEY, titulo TEXT, tipo TEXT)";
        db.execSQL(queryCrearTablaFavoritos);

        String queryCrearTablaRecordatorios = "CREATE TABLE IF NOT EXISTS recordatorios (titulo TEXT PRIMARY KEY, hora TEXT, fecha DATE, id_conferencia INTEGER, id_youtube TEXT)";
        db.execSQL(queryCrearTablaRecordatorios);
    }
}
