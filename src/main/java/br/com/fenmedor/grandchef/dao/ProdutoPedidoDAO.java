/*
 * Maps ProdutoPedido objects to and from rows of the Produto_Pedido SQLite table by ID. load,
 * insert, update and delete each use a database opened from the DAOBase helper for that call
 * alone, and the writes first turn on foreign key enforcement. fill reads a row into the object
 * and getValues builds the column map back. The two share encodings: Preco and PrecoVenda as plain
 * decimal text, and ProdutoDataAtualizacao and DataHora as "yyyy-MM-dd HH:mm:ss" text. The
 * nullable ProdutoPedidoID, MesaID and ComandaID round-trip as SQL NULL.
 */
package br.com.fenmedor.grandchef.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenmedor.grandchef.classes.ProdutoPedido;
import br.com.fenmedor.grandchef.db.DatabaseHelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProdutoPedidoDAO extends DAOBase {
	
	public static final String TABLE_NAME = "Produto_Pedido";

	public ProdutoPedidoDAO(DatabaseHelper helper) {
		super(helper);
	}

	/**
	 * Queries one row by ID with no ordering. If none matches, the cursor and database are closed
	 * and a RuntimeException is thrown rather than an empty object being returned.
	 */
	public ProdutoPedido load(int id) {
		ProdutoPedido obj = new ProdutoPedido();
		SQLiteDatabase db = this.getHelper().getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, getUniqueWhere(),
				new String[] { Integer.toString(id) }, null, null, getOrderBy());
		if (cursor.moveToNext()) {
			fill(cursor, obj);
		} else {
			cursor.close();
			db.close();
			throw new RuntimeException("Produto_Pedido não encontrado");
		}
		cursor.close();
		db.close();
		return obj;
	}

	public void insert(ProdutoPedido obj) {
		SQLiteDatabase db = this.getHelper().getWritableDatabase();
		ContentValues values = getValues(obj);
		db.execSQL("PRAGMA foreign_keys = ON");
		// The rowid from insertOrThrow is cast to int and stored as obj's ID. A constraint failure
		// throws instead of returning -1.
		obj.setID((int) db.insertOrThrow(TABLE_NAME, null, values));
		db.close();
	}

	public void update(ProdutoPedido obj) {
		SQLiteDatabase db = this.getHelper().getWritableDatabase();
		ContentValues values = getValues(obj);
		String where = getUniqueWhere();
		String[] whereArgs = getUniqueArgs(obj);
		db.execSQL("PRAGMA foreign_keys = ON");
		// Rewrites every column of the row whose ID matches obj; no match means no change and no
		// error.
		db.update(TABLE_NAME, values, where, whereArgs);
		db.close();
	}

	public void delete(ProdutoPedido obj) {
		SQLiteDatabase db = this.getHelper().getWritableDatabase();
		String where = getUniqueWhere();
		String[] whereArgs = getUniqueArgs(obj);
		db.execSQL("PRAGMA foreign_keys = ON");
		// Deletes the single row with obj's ID, under the foreign key rules enabled just above.
		db.delete(TABLE_NAME, where, whereArgs);
		db.close();
	}

	public static String getUniqueWhere() {
		return "ID = ?";
	}

	public static String[] getUniqueArgs(ProdutoPedido obj) {
		return new String[] { Integer.toString(obj.getID()) };
	}

	public String getOrderBy() {
		return null;
	}

	public static void fill(Cursor cursor, ProdutoPedido obj) {
		obj.setID(cursor.getInt(cursor.getColumnIndex("ID")));
		// ProdutoPedidoID, MesaID and ComandaID may be NULL. isNull is checked first because
		// getInt returns a primitive and cannot express a missing value.
		if (cursor.isNull(cursor.getColumnIndex("ProdutoPedidoID"))) {
			obj.setProdutoPedidoID(null);
		} else {
			obj.setProdutoPedidoID(cursor.getInt(cursor.getColumnIndex("ProdutoPedidoID")));
		}
		obj.setTipo(cursor.getString(cursor.getColumnIndex("Tipo")));
		if (cursor.isNull(cursor.getColumnIndex("MesaID"))) {
			obj.setMesaID(null);
		} else {
			obj.setMesaID(cursor.getInt(cursor.getColumnIndex("MesaID")));
		}
		if (cursor.isNull(cursor.getColumnIndex("ComandaID"))) {
			obj.setComandaID(null);
		} else {
			obj.setComandaID(cursor.getInt(cursor.getColumnIndex("ComandaID")));
		}
		obj.setProdutoID(cursor.getInt(cursor.getColumnIndex("ProdutoID")));
		obj.setProdutoTipo(cursor.getString(cursor.getColumnIndex("ProdutoTipo")));
		obj.setProdutoDescricao(cursor.getString(cursor.getColumnIndex("ProdutoDescricao")));
		obj.setProdutoConteudo(cursor.getDouble(cursor.getColumnIndex("ProdutoConteudo")));
		obj.setUnidadeSigla(cursor.getString(cursor.getColumnIndex("UnidadeSigla")));
		// Preco and PrecoVenda come back from text through BigDecimal, so "3.50" keeps its two
		// decimal places.
		obj.setPreco(new BigDecimal(cursor.getString(cursor.getColumnIndex("Preco"))));
		obj.setQuantidade(cursor.getDouble(cursor.getColumnIndex("Quantidade")));
		obj.setPrecoVenda(new BigDecimal(cursor.getString(cursor.getColumnIndex("PrecoVenda"))));
		obj.setPorcentagem(cursor.getDouble(cursor.getColumnIndex("Porcentagem")));
		obj.setDetalhes(cursor.getString(cursor.getColumnIndex("Detalhes")));
		obj.setDescricao(cursor.getString(cursor.getColumnIndex("Descricao")));
		obj.setImagemURL(cursor.getString(cursor.getColumnIndex("ImagemURL")));
		// Each date is parsed in its own try block, so a bad ProdutoDataAtualizacao sets only that
		// field to null, and DataHora is still read.
		try {
			String date = cursor.getString(cursor.getColumnIndex("ProdutoDataAtualizacao"));
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Date parsed = format.parse(date);
			obj.setProdutoDataAtualizacao(parsed);
		} catch (ParseException e) {
			e.printStackTrace();
			obj.setProdutoDataAtualizacao(null);
		}
		try {
			String date = cursor.getString(cursor.getColumnIndex("DataHora"));
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Date parsed = format.parse(date);
			obj.setDataHora(parsed);
		} catch (ParseException e) {
			e.printStackTrace();
			obj.setDataHora(null);
		}
	}

	public static ContentValues getValues(ProdutoPedido obj) {
		ContentValues values = new ContentValues();
		// ID is left out when it is 0, so that an insert receives a rowid from SQLite.
		if (obj.getID() != 0) values.put("ID", obj.getID());
		// A null Integer here is stored as SQL NULL, which fill reads back as null.
		values.put("ProdutoPedidoID", obj.getProdutoPedidoID());
		values.put("Tipo", obj.getTipo());
		values.put("MesaID", obj.getMesaID());
		values.put("ComandaID", obj.getComandaID());
		values.put("ProdutoID", obj.getProdutoID());
		values.put("ProdutoTipo", obj.getProdutoTipo());
		values.put("ProdutoDescricao", obj.getProdutoDescricao());
		values.put("ProdutoConteudo", obj.getProdutoConteudo());
		values.put("UnidadeSigla", obj.getUnidadeSigla());
		// toPlainString keeps exponent notation out of the stored text: a BigDecimal of 5E+1 is
		// written as "50".
		values.put("Preco", obj.getPreco().toPlainString());
		values.put("Quantidade", obj.getQuantidade());
		values.put("PrecoVenda", obj.getPrecoVenda().toPlainString());
		values.put("Porcentagem", obj.getPorcentagem());
		values.put("Detalhes", obj.getDetalhes());
		values.put("Descricao", obj.getDescricao());
		values.put("ImagemURL", obj.getImagemURL());
		SimpleDateFormat produtoDataAtualizacaoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Both dates use the pattern and Locale.US that fill parses with, so the text reads back
		// to the same second.
		values.put("ProdutoDataAtualizacao", produtoDataAtualizacaoFormat.format(obj.getProdutoDataAtualizacao()));
		SimpleDateFormat dataHoraFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		values.put("DataHora", dataHoraFormat.format(obj.getDataHora()));
		return values;
	}
}
