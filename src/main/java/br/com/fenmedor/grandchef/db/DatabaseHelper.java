/*
 * Creates and upgrades the app's SQLite database from two raw SQL resources: one script defines
 * the tables and the other inserts the starting data. An upgrade to a newer version drops every
 * user table and then reruns creation, so stored data is replaced by the initial data.
 */
package br.com.fenmedor.grandchef.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import br.com.fenmedor.grandchef.R;
import br.com.fenmedor.grandchef.util.FileHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "GrandChef.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases the next
     * time they are opened.
     */
    private static final int VERSION = 8;

    /**
     * Kept so that onCreate can open the raw script resources.
     */
    private Context context;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    public DatabaseHelper(Context context, String name) {
        this(context, name, VERSION);
    }

    public DatabaseHelper(Context context) {
        this(context, DB_NAME, VERSION);
    }

    public DatabaseHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("GrandChef", "criando tabelas");

        InputStream inputStream;
        String[] sqlCreateStatements;

        inputStream = this.context.getResources().openRawResource(R.raw.sqlite_script);
        // Both scripts run in one transaction. If reading either one raises IOException,
        // setTransactionSuccessful is skipped and endTransaction rolls everything back, leaving no
        // tables, while the error is only printed.
        db.beginTransaction();
        try {
            // Cria tabelas
            sqlCreateStatements = FileHelper.parseSqlFile(inputStream);
            for (String statement : sqlCreateStatements) {
                db.execSQL(statement);
            }

            // Insere dados iniciais
            sqlCreateStatements = FileHelper.parseSqlFile(this.context.getResources().openRawResource(R.raw.sqlite_insert));
            for (String statement : sqlCreateStatements) {
                db.execSQL(statement);
            }

            db.setTransactionSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("GrandChef", "atualizando tabelas");

        ArrayList<String> names = new ArrayList<>();
        // Obtém as tabelas
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        // Exclui todas as tabelas
        db.execSQL("PRAGMA foreign_keys = OFF");
        db.beginTransaction();
        try {
            for (String tabela : names) {
                // android_metadata and sqlite_sequence are skipped because Android and SQLite
                // manage them; the scripts do not create them.
                if (!tabela.equals("android_metadata") && !tabela.equals("sqlite_sequence")) {
                    db.execSQL("DROP TABLE IF EXISTS " + tabela);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Recria as tabelas
        onCreate(db);
    }

}
