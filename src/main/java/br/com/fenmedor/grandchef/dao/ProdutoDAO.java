/*
 * Maps Produto objects to and from rows of the Produto SQLite table by ID, in the same shape as
 * PacoteDAO: load, insert, update and delete each use a database opened from the DAOBase helper
 * for that call. fill and getValues mirror each other. PrecoVenda is stored as plain decimal text,
 * Divisivel as "Y" or "N", and DataAtualizacao as "yyyy-MM-dd HH:mm:ss" text.
 */
package br.com.fenmedor.grandchef.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenmedor.grandchef.classes.Produto;
import br.com.fenmedor.grandchef.db.DatabaseHelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProdutoDAO extends DAOBase {

	public static final String TABLE_NAME = "Produto";

	public ProdutoDAO(DatabaseHelper helper) {
		super(helper);
	}

	/**
	 * Closes the cursor and the database, then throws a RuntimeException, when no row has the
	 * given ID.
	 */
	public Produto load(int id) {
		Produto obj = new Produto();
		SQLiteDatabase db = this.getHelper().getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, getUniqueWhere(),
				new String[] { Integer.toString(id) }, null, null, getOrderBy());
		if (cursor.moveToNext()) {
			fill(cursor, obj);
		} else {
			cursor.close();
			db.close();
			throw new RuntimeException("Produto não encontrado");
		}
		cursor.close();
		db.close();
		return obj;
	}

	public void insert(Produto obj) {
		SQLiteDatabase db = this.getHelper().getWritableDatabase();
		ContentValues values = getValues(obj);
		// Turns on SQLite foreign key enforcement for this connection before the insert, since it
		// is off unless set.
		db.execSQL("PRAGMA foreign_keys = ON");
		// The rowid returned by insertOrThrow becomes obj's ID. A 0 ID was left out by getValues,
		// so SQLite picks the value.
		obj.setID((int) db.insertOrThrow(TABLE_NAME, null, values));
		db.close();
	}

	public void update(Produto obj) {
		SQLiteDatabase db = this.getHelper().getWritableDatabase();
		ContentValues values = getValues(obj);
		String where = getUniqueWhere();
		String[] whereArgs = getUniqueArgs(obj);
		db.execSQL("PRAGMA foreign_keys = ON");
		// If no row matches, the table is left unchanged and no error is raised.
		db.update(TABLE_NAME, values, where, whereArgs);
		db.close();
	}

	public void delete(Produto obj) {
		SQLiteDatabase db = this.getHelper().getWritableDatabase();
		String where = getUniqueWhere();
		String[] whereArgs = getUniqueArgs(obj);
		db.execSQL("PRAGMA foreign_keys = ON");
		db.delete(TABLE_NAME, where, whereArgs);
		db.close();
	}

	public static String getUniqueWhere() {
		return "ID = ?";
	}

	public static String[] getUniqueArgs(Produto obj) {
		return new String[] { Integer.toString(obj.getID()) };
	}

	public String getOrderBy() {
		return null;
	}

	public static void fill(Cursor cursor, Produto obj) {
		obj.setID(cursor.getInt(cursor.getColumnIndex("ID")));
		obj.setDescricao(cursor.getString(cursor.getColumnIndex("Descricao")));
		obj.setDetalhes(cursor.getString(cursor.getColumnIndex("Detalhes")));
		// PrecoVenda is text in the table; new BigDecimal keeps its exact digits, so "7.90" comes
		// back with scale 2.
		obj.setPrecoVenda(new BigDecimal(cursor.getString(cursor.getColumnIndex("PrecoVenda"))));
		obj.setTipo(cursor.getString(cursor.getColumnIndex("Tipo")));
		// Divisivel is true only when the stored text holds "Y", which is what getValues writes
		// for true.
		obj.setDivisivel(cursor.getString(cursor.getColumnIndex("Divisivel")).contains("Y"));
		try {
			String date = cursor.getString(cursor.getColumnIndex("DataAtualizacao"));
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Date parsed = format.parse(date);
			obj.setDataAtualizacao(parsed);
		} catch (ParseException e) {
			e.printStackTrace();
			obj.setDataAtualizacao(null);
		}
		// Conteudo and Estoque are read straight as doubles, without an isNull check.
		obj.setConteudo(cursor.getDouble(cursor.getColumnIndex("Conteudo")));
		obj.setEstoque(cursor.getDouble(cursor.getColumnIndex("Estoque")));
		obj.setUnidade(cursor.getString(cursor.getColumnIndex("Unidade")));
		obj.setImagemURL(cursor.getString(cursor.getColumnIndex("ImagemURL")));
	}

	public static ContentValues getValues(Produto obj) {
		ContentValues values = new ContentValues();
		// ID is left out when it is 0, so that an insert gets a generated rowid.
		if (obj.getID() != 0) values.put("ID", obj.getID());
		values.put("Descricao", obj.getDescricao());
		values.put("Detalhes", obj.getDetalhes());
		// toPlainString writes, for example, 1E+2 as "100", a form fill can parse back.
		values.put("PrecoVenda", obj.getPrecoVenda().toPlainString());
		values.put("Tipo", obj.getTipo());
		values.put("Divisivel", obj.isDivisivel() ? "Y" : "N");
		SimpleDateFormat dataAtualizacaoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Formatted with the same pattern and locale that fill parses with.
		values.put("DataAtualizacao", dataAtualizacaoFormat.format(obj.getDataAtualizacao()));
		values.put("Conteudo", obj.getConteudo());
		values.put("Estoque", obj.getEstoque());
		values.put("Unidade", obj.getUnidade());
		values.put("ImagemURL", obj.getImagemURL());
		return values;
	}
}
