/*
 * Queries and deletes Produto_Pedido rows for one table or one tab, chosen by tipo: "Mesa" filters
 * by MesaID and any other value filters by ComandaID, ignoring the other ID argument. The badge
 * counts add up the item quantities of rows with no ProdutoPedidoID, while getTotal sums price
 * times quantity over all matching rows. Every method opens its own database through the inherited
 * helper and closes it before returning. Row mapping and ordering come from ProdutoPedidoDAO.
 */
package br.com.fenmedor.grandchef.dao.ex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import br.com.fenmedor.grandchef.classes.ex.ProdutoPedidoEx;
import br.com.fenmedor.grandchef.dao.ProdutoPedidoDAO;
import br.com.fenmedor.grandchef.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class ProdutoPedidoDAOEx extends ProdutoPedidoDAO {
    public ProdutoPedidoDAOEx(DatabaseHelper helper) {
        super(helper);
    }


    public List<ProdutoPedidoEx> getAll(String tipo, int mesaID, int comandaID) {
        List<ProdutoPedidoEx> lista = new ArrayList<>();

        String where;
        String[] whereArgs;
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // The tipo value is also bound as the first argument, so a tipo other than "Mesa" must
        // still match the stored Tipo exactly.
        if ("Mesa".equals(tipo)) {
            where = "Tipo = ?" + " AND MesaID = ?";
            whereArgs = new String[] { tipo, Integer.toString(mesaID) };
        } else {
            where = "Tipo = ?" + " AND ComandaID = ?";
            whereArgs = new String[] { tipo, Integer.toString(comandaID) };
        }
        Cursor cursor = db.query("Produto_Pedido", null, where, whereArgs, null, null, getOrderBy());
        while (cursor.moveToNext()) {
            ProdutoPedidoEx item = new ProdutoPedidoEx();
            fill(cursor, item);
            lista.add(item);
        }
        cursor.close();
        db.close();

        return lista;
    }

    public long getBadgeCount(String tipo, int mesaID, int comandaID) {
        String where;
        String[] whereArgs;
        SQLiteDatabase db = getHelper().getReadableDatabase();
        if ("Mesa".equals(tipo)) {
            where = "Tipo = ? AND ProdutoPedidoID IS NULL" + " AND MesaID = ?";
            whereArgs = new String[] { tipo, Integer.toString(mesaID) };
        } else {
            where = "Tipo = ? AND ProdutoPedidoID IS NULL" + " AND ComandaID = ?";
            whereArgs = new String[] { tipo, Integer.toString(comandaID) };
        }
        // Each row counts at least 1, and otherwise its quantity truncated to an integer:
        // quantities 0.5, 1 and 2.7 add up to 1 + 1 + 2 = 4.
        Cursor cursor = db.query("Produto_Pedido", new String[] { "SUM(CASE WHEN Quantidade < 1 THEN 1 ELSE CAST(Quantidade AS INT) END)" }, where, whereArgs, null, null, null);
        cursor.moveToFirst();
        long valor = Math.round(cursor.getDouble(0));
        cursor.close();
        db.close();

        return valor;
    }

    public SparseIntArray getAllBadgeCount(String tipo) {
        SparseIntArray table = new SparseIntArray();

        SQLiteDatabase db = getHelper().getReadableDatabase();
        String where = "Tipo = ? AND ProdutoPedidoID IS NULL";
        String[] whereArgs = new String[] { tipo };
        // Grouping by both IDs makes each result row one MesaID and ComandaID pair with its own
        // count, ordered by the inherited sort order.
        Cursor cursor = db.query("Produto_Pedido", new String[] { "MesaID, ComandaID, SUM(CASE WHEN Quantidade < 1 THEN 1 ELSE CAST(Quantidade AS INT) END) as Quantidade" }, where, whereArgs, "MesaID, ComandaID", null, getOrderBy());
        while (cursor.moveToNext()) {
            int mesaID = cursor.getInt(0);
            int comandaID = cursor.getInt(1);
            int valor = Math.round(cursor.getFloat(2));
            // Only one ID serves as the key, so when two groups share the same MesaID (or
            // ComandaID), put keeps the count of the group read last.
            if ("Mesa".equals(tipo)) {
                table.put(mesaID, valor);
            } else {
                table.put(comandaID, valor);
            }
        }
        cursor.close();
        db.close();

        return table;
    }

    public void delete(String tipo, int mesaID, int comandaID) {
        String where;
        String[] whereArgs;
        SQLiteDatabase db = getHelper().getWritableDatabase();
        if ("Mesa".equals(tipo)) {
            where = "Tipo = ?" + " AND MesaID = ?";
            whereArgs = new String[] { tipo, Integer.toString(mesaID) };
        } else {
            where = "Tipo = ?" + " AND ComandaID = ?";
            whereArgs = new String[] { tipo, Integer.toString(comandaID) };
        }
        // Turns on SQLite foreign-key enforcement for this connection, so constraints declared in
        // the schema apply to the rows being deleted.
        db.execSQL("PRAGMA foreign_keys = ON");
        db.delete("Produto_Pedido", where, whereArgs);
        db.close();
    }

    public double getTotal(String tipo, int mesaID, int comandaID) {
        String where;
        String[] whereArgs;
        SQLiteDatabase db = getHelper().getReadableDatabase();
        if ("Mesa".equals(tipo)) {
            where = "Tipo = ?" + " AND MesaID = ?";
            whereArgs = new String[] { tipo, Integer.toString(mesaID) };
        } else {
            where = "Tipo = ?" + " AND ComandaID = ?";
            whereArgs = new String[] { tipo, Integer.toString(comandaID) };
        }
        Cursor cursor = db.query("Produto_Pedido", new String[] { "SUM(Preco * Quantidade)" }, where, whereArgs, null, null, null);
        cursor.moveToFirst();
        // SUM yields NULL when no row matches, and that case is mapped to 0.0. For example, Preco
        // 10.0 with Quantidade 1.5 contributes 15.0.
        double valor = cursor.isNull(0) ? 0.0 : cursor.getDouble(0);
        cursor.close();
        db.close();

        return valor;
    }

}
