/*
 * Maps Cliente objects to rows of the Cliente table and back. load, insert, update and delete each
 * open a connection from the inherited helper, run one statement and close it. fill and getValues
 * carry the column mapping, and the ID that insert stores on the object becomes the key that
 * update and delete match through getUniqueWhere and getUniqueArgs.
 */
package br.com.fenmedor.grandchef.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenmedor.grandchef.classes.Cliente;
import br.com.fenmedor.grandchef.db.DatabaseHelper;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class ClienteDAO extends DAOBase {
    public static final String TABLE_NAME = "Cliente";

    public ClienteDAO(DatabaseHelper dataHelper) {
        super(dataHelper);
    }

    public static String getUniqueWhere() {
        return "ID = ?";
    }

    public static String[] getUniqueArgs(Cliente obj) {
        return new String[] { Integer.toString(obj.getID())};
    }

    public String getOrderBy() {
        return null;
    }


    // Only the first matching row is read. A missing ID ends in a RuntimeException after the
    // cursor and connection are closed, so callers get either a filled object or an exception,
    // never an empty one.
    public Cliente load(int clienteID) {
        Cliente e = new Cliente();
        Cursor c;

        SQLiteDatabase db = getHelper().getReadableDatabase();
        c = db.query(TABLE_NAME, null, getUniqueWhere(), new String[] {Integer.toString(clienteID)}, null, null, getOrderBy());

        if (c.moveToNext()) {
            fill(c, e);
        } else {
            c.close();
            db.close();
            throw new RuntimeException("Cliente não encontrado");
        }

        c.close();
        db.close();

        return e;
    }

    public void insert(Cliente obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = getValues(obj);

        // Foreign key checks in SQLite are off per connection by default, so each write turns them
        // on first on its own connection.
        db.execSQL("PRAGMA foreign_keys = ON");
        // The row id returned by insertOrThrow is cast to int and stored as the object's ID. A
        // failed insert throws an SQLException instead of returning -1.
        obj.setID((int) db.insertOrThrow(TABLE_NAME, null, values));

        db.close();
    }

    public void update(Cliente obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = getValues(obj);

        String where = getUniqueWhere();
        String[] whereArgs = getUniqueArgs(obj);

        db.execSQL("PRAGMA foreign_keys = ON");
        db.update(TABLE_NAME, values, where, whereArgs);

        db.close();
    }

    public void delete(Cliente obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        String where = getUniqueWhere();
        String[] whereArgs = getUniqueArgs(obj);

        db.execSQL("PRAGMA foreign_keys = ON");
        db.delete(TABLE_NAME, where, whereArgs);

        db.close();
    }

    // Copies the current cursor row into the given Cliente, reading each value by column name, so
    // the order of the table's columns does not matter.
    public static void fill(Cursor c, Cliente e) {
        e.setID(c.getInt(c.getColumnIndex("ID")));
        e.setTipo(c.getString(c.getColumnIndex("Tipo")));
        e.setGenero(c.getString(c.getColumnIndex("Genero")));
        e.setNome(c.getString(c.getColumnIndex("Nome")));
        e.setSobrenome(c.getString(c.getColumnIndex("Sobrenome")));
        // The loop runs once, for i = 1. It reads column Fone1 into phone slot 1, and getValues
        // writes the same slot back.
        for (int i = 1; i <= 1; i++) {
            e.setFone(i, c.getString(c.getColumnIndex("Fone" + i)));
        }
    }

    // An ID of 0 means the object has not been saved, so no ID entry is added and the insert
    // carries no ID value.
    public static ContentValues getValues(Cliente e) {
        ContentValues values = new ContentValues();
        if (e.getID() != 0) {
            values.put("ID", e.getID());
        }

        values.put("Tipo", e.getTipo());
        values.put("Genero", e.getGenero());
        values.put("Nome", e.getNome());
        values.put("Sobrenome", e.getSobrenome());
        for (int i = 1; i <= 1; i++) {
            values.put("Fone" + i, e.getFone(i));
        }
        return values;
    }
}
