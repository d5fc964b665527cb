/*
 * Maps Formacao objects to rows of the Formacao table and back. Each row links a product order
 * entry to either a package or a composition reference, plus a quantity. Each of load, insert,
 * update and delete opens its own connection, runs one statement and closes it. fill and getValues
 * treat PacoteID and ComposicaoID as nullable, so a missing reference stays null in both
 * directions.
 */
package br.com.fenmedor.grandchef.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenmedor.grandchef.classes.Formacao;
import br.com.fenmedor.grandchef.db.DatabaseHelper;

@SuppressWarnings("WeakerAccess")
public class FormacaoDAO extends DAOBase {
    public static final String TABLE_NAME = "Formacao";

    public FormacaoDAO(DatabaseHelper dataHelper) {
        super(dataHelper);
    }

    public static String getUniqueWhere() {
        return "ID = ?";
    }

    public static String[] getUniqueArgs(Formacao obj) {
        return new String[] { Integer.toString(obj.getID())};
    }

    public String getOrderBy() {
        return null;
    }


    /**
     * Throws a RuntimeException when no row has the given ID, after closing the cursor and the
     * connection.
     */
    public Formacao load(int formacaoID) {
        Formacao obj = new Formacao();
        Cursor c;

        SQLiteDatabase db = getHelper().getReadableDatabase();
        c = db.query(TABLE_NAME, null, getUniqueWhere(), new String[] {Integer.toString(formacaoID)}, null, null, getOrderBy());

        if (c.moveToNext()) {
            fill(c, obj);
        } else {
            c.close();
            db.close();
            throw new RuntimeException("Formacao não encontrado");
        }

        c.close();
        db.close();

        return obj;
    }

    public void insert(Formacao obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = getValues(obj);

        db.execSQL("PRAGMA foreign_keys = ON");
        // The returned row id is written back as the object's ID.
        obj.setID((int) db.insertOrThrow(TABLE_NAME, null, values));

        db.close();
    }

    public void update(Formacao obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = getValues(obj);

        String where = getUniqueWhere();
        String[] whereArgs = getUniqueArgs(obj);

        db.execSQL("PRAGMA foreign_keys = ON");
        db.update(TABLE_NAME, values, where, whereArgs);

        db.close();
    }

    public void delete(Formacao obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        String where = getUniqueWhere();
        String[] whereArgs = getUniqueArgs(obj);

        db.execSQL("PRAGMA foreign_keys = ON");
        db.delete(TABLE_NAME, where, whereArgs);

        db.close();
    }

    public static void fill(Cursor c, Formacao obj) {
        obj.setID(c.getInt(c.getColumnIndex("ID")));
        obj.setProdutoPedidoID(c.getInt(c.getColumnIndex("ProdutoPedidoID")));
        obj.setTipo(c.getString(c.getColumnIndex("Tipo")));
        // A column is checked with isNull before getInt, so a NULL reference becomes a null value
        // on the object instead of a number.
        if (c.isNull(c.getColumnIndex("PacoteID"))) {
            obj.setPacoteID(null);
        } else {
            obj.setPacoteID(c.getInt(c.getColumnIndex("PacoteID")));
        }
        if (c.isNull(c.getColumnIndex("ComposicaoID"))) {
            obj.setComposicaoID(null);
        } else {
            obj.setComposicaoID(c.getInt(c.getColumnIndex("ComposicaoID")));
        }
        obj.setQuantidade(c.getDouble(c.getColumnIndex("Quantidade")));
    }

    /**
     * ID is left out while it is 0, the value an unsaved object carries.
     */
    public static ContentValues getValues(Formacao obj) {
        ContentValues values = new ContentValues();
        if (obj.getID() != 0) {
            values.put("ID", obj.getID());
        }
        values.put("ProdutoPedidoID", obj.getProdutoPedidoID());
        values.put("Tipo", obj.getTipo());
        // A null PacoteID or ComposicaoID is put as a null value, which stores NULL. This mirrors
        // the isNull checks in fill.
        values.put("PacoteID", obj.getPacoteID());
        values.put("ComposicaoID", obj.getComposicaoID());
        values.put("Quantidade", obj.getQuantidade());

        return values;
    }
}
