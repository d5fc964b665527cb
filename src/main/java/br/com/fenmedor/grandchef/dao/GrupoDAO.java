/*
 * Maps Grupo objects to rows of the Grupo table and back. A group belongs to a product, has a
 * minimum and maximum quantity, a multiple-choice flag and an optional associated group. load,
 * insert, update and delete each take a connection from the DAOBase helper, run one statement and
 * close it. fill and getValues keep the Y/N flag format and the nullable GrupoAssociadoID
 * consistent with each other.
 */
package br.com.fenmedor.grandchef.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenmedor.grandchef.classes.Grupo;
import br.com.fenmedor.grandchef.db.DatabaseHelper;

@SuppressWarnings("WeakerAccess")
public class GrupoDAO extends DAOBase {
    public static final String TABLE_NAME = "Grupo";

    public GrupoDAO(DatabaseHelper dataHelper) {
        super(dataHelper);
    }

    public static String getUniqueWhere() {
        return "ID = ?";
    }

    public static String[] getUniqueArgs(Grupo obj) {
        return new String[] { Integer.toString(obj.getID())};
    }

    public String getOrderBy() {
        return null;
    }


    /**
     * Returns the first row matching grupoID. If there is none, it closes the cursor and the
     * connection and throws a RuntimeException.
     */
    public Grupo load(int grupoID) {
        Grupo obj = new Grupo();
        Cursor c;

        SQLiteDatabase db = getHelper().getReadableDatabase();
        c = db.query(TABLE_NAME, null, getUniqueWhere(), new String[] {Integer.toString(grupoID)}, null, null, getOrderBy());

        if (c.moveToNext()) {
            fill(c, obj);
        } else {
            c.close();
            db.close();
            throw new RuntimeException("Grupo não encontrado");
        }

        c.close();
        db.close();

        return obj;
    }

    public void insert(Grupo obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = getValues(obj);

        // Foreign key enforcement is per connection in SQLite, so it is switched on for this new
        // connection before the insert.
        db.execSQL("PRAGMA foreign_keys = ON");
        try {
            // The finally block closes the connection whether insertOrThrow returns a row id,
            // which becomes the ID, or throws.
            obj.setID((int) db.insertOrThrow(TABLE_NAME, null, values));
        } finally {
            db.close();
        }
    }

    public void update(Grupo obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = getValues(obj);

        String where = getUniqueWhere();
        String[] whereArgs = getUniqueArgs(obj);

        db.execSQL("PRAGMA foreign_keys = ON");
        db.update(TABLE_NAME, values, where, whereArgs);

        db.close();
    }

    public void delete(Grupo obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        String where = getUniqueWhere();
        String[] whereArgs = getUniqueArgs(obj);

        db.execSQL("PRAGMA foreign_keys = ON");
        db.delete(TABLE_NAME, where, whereArgs);

        db.close();
    }

    public static void fill(Cursor c, Grupo obj) {
        obj.setID(c.getInt(c.getColumnIndex("ID")));
        obj.setProdutoID(c.getInt(c.getColumnIndex("ProdutoID")));
        obj.setDescricao(c.getString(c.getColumnIndex("Descricao")));
        // Multiplo is stored as "Y" or "N" text; any value containing Y reads as true.
        obj.setMultiplo(c.getString(c.getColumnIndex("Multiplo")).contains("Y"));
        obj.setTipo(c.getString(c.getColumnIndex("Tipo")));
        obj.setQuantidadeMinima(c.getInt(c.getColumnIndex("QuantidadeMinima")));
        obj.setQuantidadeMaxima(c.getInt(c.getColumnIndex("QuantidadeMaxima")));
        obj.setFuncao(c.getString(c.getColumnIndex("Funcao")));
        // GrupoAssociadoID is optional. isNull is checked first so a NULL column yields a null
        // reference rather than a number.
        if (c.isNull(c.getColumnIndex("GrupoAssociadoID"))) {
            obj.setGrupoAssociadoID(null);
        } else {
            obj.setGrupoAssociadoID(c.getInt(c.getColumnIndex("GrupoAssociadoID")));
        }
    }

    public static ContentValues getValues(Grupo obj) {
        ContentValues values = new ContentValues();
        if (obj.getID() != 0) {
            values.put("ID", obj.getID());
        }
        values.put("ProdutoID", obj.getProdutoID());
        values.put("Descricao", obj.getDescricao());
        // The boolean becomes "Y" or "N", the form fill reads back.
        values.put("Multiplo", obj.isMultiplo() ? "Y" : "N");
        values.put("Tipo", obj.getTipo());
        values.put("QuantidadeMinima", obj.getQuantidadeMinima());
        values.put("QuantidadeMaxima", obj.getQuantidadeMaxima());
        values.put("Funcao", obj.getFuncao());
        // A null associated group is stored as NULL, which matches the isNull branch in fill.
        values.put("GrupoAssociadoID", obj.getGrupoAssociadoID());

        return values;
    }
}
