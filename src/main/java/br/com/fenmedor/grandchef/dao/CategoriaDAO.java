/*
 * Maps Categoria objects to rows of the Categoria table and back. Each of load, insert, update and
 * delete gets a connection from the helper held by DAOBase, runs one statement and closes that
 * connection before returning. The static fill and getValues convert between a row and an object.
 * getUniqueWhere and getUniqueArgs select a row by ID, so the ID that insert writes back into the
 * object is what later update and delete calls use to find the row.
 */
package br.com.fenmedor.grandchef.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenmedor.grandchef.classes.Categoria;
import br.com.fenmedor.grandchef.db.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class CategoriaDAO extends DAOBase {
    public static final String TABLE_NAME = "Categoria";

    public CategoriaDAO(DatabaseHelper dataHelper) {
        super(dataHelper);
    }

    public static String getUniqueWhere() {
        return "ID = ?";
    }

    /**
     * Builds the single bound argument from the object's ID; for example, ID 7 gives {"7"}.
     */
    public static String[] getUniqueArgs(Categoria obj) {
        return new String[] { Integer.toString(obj.getID())};
    }

    public String getOrderBy() {
        return null;
    }


    /**
     * Returns a new Categoria filled from the first row whose ID matches. If no row matches, it
     * throws a RuntimeException, and it closes the cursor and the connection on both paths.
     */
    public Categoria load(int categoriaID) {
        Categoria obj = new Categoria();
        Cursor c;

        SQLiteDatabase db = getHelper().getReadableDatabase();
        c = db.query(TABLE_NAME, null, getUniqueWhere(), new String[] {Integer.toString(categoriaID)}, null, null, getOrderBy());

        if (c.moveToNext()) {
            fill(c, obj);
        } else {
            c.close();
            db.close();
            throw new RuntimeException("Categoria não encontrado");
        }

        c.close();
        db.close();

        return obj;
    }

    public void insert(Categoria obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = getValues(obj);

        db.execSQL("PRAGMA foreign_keys = ON");
        try {
            // insertOrThrow throws on failure; otherwise the new row id it returns becomes the
            // object's ID. The finally block closes the connection in both cases.
            obj.setID((int) db.insertOrThrow(TABLE_NAME, null, values));
        } finally {
            db.close();
        }
    }

    public void update(Categoria obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = getValues(obj);

        String where = getUniqueWhere();
        String[] whereArgs = getUniqueArgs(obj);

        db.execSQL("PRAGMA foreign_keys = ON");
        db.update(TABLE_NAME, values, where, whereArgs);

        db.close();
    }

    public void delete(Categoria obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        String where = getUniqueWhere();
        String[] whereArgs = getUniqueArgs(obj);

        db.execSQL("PRAGMA foreign_keys = ON");
        db.delete(TABLE_NAME, where, whereArgs);

        db.close();
    }

    /**
     * The caller must already have moved the cursor onto a row. DataAtualizacao is text in the
     * same yyyy-MM-dd HH:mm:ss pattern that getValues writes; if it fails to parse, the error is
     * logged and the date is left null.
     */
    public static void fill(Cursor c, Categoria obj) {
        obj.setID(c.getInt(c.getColumnIndex("ID")));
        obj.setDescricao(c.getString(c.getColumnIndex("Descricao")));
        try {
            String value = c.getString(c.getColumnIndex("DataAtualizacao"));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            obj.setDataAtualizacao(dateFormat.parse(value));
        } catch (ParseException e) {
            e.printStackTrace();
            obj.setDataAtualizacao(null);
        }
        obj.setImagemURL(c.getString(c.getColumnIndex("ImagemURL")));
    }

    /**
     * ID is added only when it is nonzero, so an unsaved object with ID 0 sends no ID value on
     * insert. Locale.US keeps the formatted digits independent of the device locale.
     */
    public static ContentValues getValues(Categoria obj) {
        ContentValues values = new ContentValues();
        if (obj.getID() != 0) {
            values.put("ID", obj.getID());
        }
        values.put("Descricao", obj.getDescricao());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        values.put("DataAtualizacao", sdf.format(obj.getDataAtualizacao()));
        values.put("ImagemURL", obj.getImagemURL());

        return values;
    }
}
