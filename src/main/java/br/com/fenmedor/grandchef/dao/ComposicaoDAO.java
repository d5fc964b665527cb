/*
 * Maps Composicao objects to rows of the Composicao table and back. The mapping covers the item's
 * own fields and also copies of product data: description, abbreviation, content, update date,
 * unit and image. The load, insert, update and delete methods each run one statement on a
 * connection they open and close themselves. fill and getValues define the text forms for money,
 * flags and dates, and each method reads exactly what the other writes.
 */
package br.com.fenmedor.grandchef.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenmedor.grandchef.classes.Composicao;
import br.com.fenmedor.grandchef.db.DatabaseHelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class ComposicaoDAO extends DAOBase {
    public static final String TABLE_NAME = "Composicao";

    public ComposicaoDAO(DatabaseHelper dataHelper) {
        super(dataHelper);
    }

    public static String getUniqueWhere() {
        return "ID = ?";
    }

    public static String[] getUniqueArgs(Composicao obj) {
        return new String[] { Integer.toString(obj.getID())};
    }

    public String getOrderBy() {
        return null;
    }


    public Composicao load(int composicaoID) {
        Composicao obj = new Composicao();
        Cursor c;

        SQLiteDatabase db = getHelper().getReadableDatabase();
        // Passing null as the column list returns every column. The ID travels as a bound
        // argument, not as part of the SQL text.
        c = db.query(TABLE_NAME, null, getUniqueWhere(), new String[] {Integer.toString(composicaoID)}, null, null, getOrderBy());

        if (c.moveToNext()) {
            fill(c, obj);
        } else {
            c.close();
            db.close();
            throw new RuntimeException("Composicao não encontrado");
        }

        c.close();
        db.close();

        return obj;
    }

    public void insert(Composicao obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = getValues(obj);

        db.execSQL("PRAGMA foreign_keys = ON");
        // The value returned by insertOrThrow, the new row id, becomes the object's ID. That ID is
        // what update and delete later match on.
        obj.setID((int) db.insertOrThrow(TABLE_NAME, null, values));

        db.close();
    }

    public void update(Composicao obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = getValues(obj);

        String where = getUniqueWhere();
        String[] whereArgs = getUniqueArgs(obj);

        db.execSQL("PRAGMA foreign_keys = ON");
        db.update(TABLE_NAME, values, where, whereArgs);

        db.close();
    }

    public void delete(Composicao obj) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        String where = getUniqueWhere();
        String[] whereArgs = getUniqueArgs(obj);

        db.execSQL("PRAGMA foreign_keys = ON");
        db.delete(TABLE_NAME, where, whereArgs);

        db.close();
    }

    /**
     * The caller must have positioned the cursor on a row. Columns are looked up by name.
     */
    public static void fill(Cursor c, Composicao obj) {
        obj.setID(c.getInt(c.getColumnIndex("ID")));
        obj.setComposicaoID(c.getInt(c.getColumnIndex("ComposicaoID")));
        obj.setProdutoID(c.getInt(c.getColumnIndex("ProdutoID")));
        obj.setQuantidade(c.getDouble(c.getColumnIndex("Quantidade")));
        obj.setTipo(c.getString(c.getColumnIndex("Tipo")));
        // Valor is stored as text and rebuilt with new BigDecimal, so the exact decimal digits and
        // scale survive the round trip. For example, the text "12.50" comes back as 12.50 with
        // scale 2, which a double column would not keep.
        obj.setValor(new BigDecimal(c.getString(c.getColumnIndex("Valor"))));
        // getValues writes the flag as "Y" or "N"; any text containing Y reads as true, so "Y"
        // gives true and "N" gives false.
        obj.setAtiva(c.getString(c.getColumnIndex("Ativa")).contains("Y"));
        obj.setProdutoDescricao(c.getString(c.getColumnIndex("ProdutoDescricao")));
        obj.setProdutoAbreviacao(c.getString(c.getColumnIndex("ProdutoAbreviacao")));
        obj.setProdutoConteudo(c.getDouble(c.getColumnIndex("ProdutoConteudo")));
        // The product date is parsed with the same pattern and Locale.US that getValues uses. If
        // the text fails to parse, the error is logged and the date is set to null.
        try {
            String atZ = c.getString(c.getColumnIndex("ProdutoDataAtualizacao"));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            obj.setProdutoDataAtualizacao(dateFormat.parse(atZ));
        } catch (ParseException e) {
            e.printStackTrace();
            obj.setProdutoDataAtualizacao(null);
        }
        obj.setUnidadeSigla(c.getString(c.getColumnIndex("UnidadeSigla")));
        obj.setImagemURL(c.getString(c.getColumnIndex("ImagemURL")));
    }

    public static ContentValues getValues(Composicao obj) {
        ContentValues values = new ContentValues();
        if (obj.getID() != 0) {
            values.put("ID", obj.getID());
        }
        values.put("ComposicaoID", obj.getComposicaoID());
        values.put("ProdutoID", obj.getProdutoID());
        values.put("Quantidade", obj.getQuantidade());
        values.put("Tipo", obj.getTipo());
        // toPlainString writes the value without exponent notation. For example, a BigDecimal
        // equal to 1E+1 is stored as "10", which the BigDecimal constructor in fill reads back as
        // the same number.
        values.put("Valor", obj.getValor().toPlainString());
        // The boolean is stored as the text "Y" or "N", the form that fill tests with
        // contains("Y").
        values.put("Ativa", obj.isAtiva() ? "Y" : "N");
        values.put("ProdutoDescricao", obj.getProdutoDescricao());
        values.put("ProdutoAbreviacao", obj.getProdutoAbreviacao());
        values.put("ProdutoConteudo", obj.getProdutoConteudo());
        SimpleDateFormat sdfz = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        values.put("ProdutoDataAtualizacao", sdfz.format(obj.getProdutoDataAtualizacao()));
        values.put("UnidadeSigla", obj.getUnidadeSigla());
        values.put("ImagemURL", obj.getImagemURL());

        return values;
    }
}
