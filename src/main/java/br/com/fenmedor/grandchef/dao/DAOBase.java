package br.com.fenmedor.grandchef.dao;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.fenmedor.grandchef.db.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared base for the DAOs; it holds the database helper and keeps each table's last sync time in
 * shared preferences.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess", "unused"})
public class DAOBase {
    public static final String SYNC_CONFIG = "SyncConfig";
    // Objeto responsável pelo controle e acesso ao banco de dados
    private DatabaseHelper dbHelper;

    public DAOBase(DatabaseHelper db) {
        setHelper(db);
    }

    // Método responsável por prover o helper
    public DatabaseHelper getHelper() {
        return dbHelper;
    }

    // Método responsável por definir o helper para acesso ao banco de dados SQLite
    private void setHelper(DatabaseHelper helper) {
        this.dbHelper = helper;
    }

    // Returns the stored "yyyy-MM-dd HH:mm:ss" text for the table, or null if it was never set or
    // was cleared.
    public static String getLastTimestamp(Context context, String table) {
        return context.getSharedPreferences(SYNC_CONFIG, Context.MODE_PRIVATE).getString(table, null);
    }

    public static void setLastTimestamp(Context context, String table, Date date) {
        SharedPreferences gp = context.getSharedPreferences(SYNC_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = gp.edit();

        String at;
        // A null date stores null, which clears the table's timestamp so getLastTimestamp returns
        // null again.
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            at = sdf.format(date);
        } else {
            at = null;
        }
        editor.putString(table, at);
        // apply writes to disk in the background; an immediate read still sees the new value from
        // memory.
        editor.apply(); // gravamos os dados no arquivo
    }

}
