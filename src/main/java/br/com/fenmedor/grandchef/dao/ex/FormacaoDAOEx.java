/*
 * Reads the Formacao rows attached to one ProdutoPedidoID, using the sort order and row mapping
 * inherited from FormacaoDAO. Each call opens and closes its own readable database, so the
 * returned objects do not depend on an open cursor.
 */
package br.com.fenmedor.grandchef.dao.ex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenmedor.grandchef.classes.Formacao;
import br.com.fenmedor.grandchef.dao.FormacaoDAO;
import br.com.fenmedor.grandchef.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class FormacaoDAOEx extends FormacaoDAO {
    public FormacaoDAOEx(DatabaseHelper helper) {
        super(helper);
    }


    public List<Formacao> getAll(int produtoPedidoID) {
        List<Formacao> lista = new ArrayList<>();

        SQLiteDatabase db = getHelper().getReadableDatabase();
        // An ID with no matching rows leaves the cursor empty, and an empty list is returned.
        Cursor cursor = db.query("Formacao", null, "ProdutoPedidoID = ?", new String[] { Integer.toString(produtoPedidoID) }, null, null, getOrderBy());
        while (cursor.moveToNext()) {
            Formacao item = new Formacao();
            fill(cursor, item);
            lista.add(item);
        }
        cursor.close();
        db.close();

        return lista;
    }

}
