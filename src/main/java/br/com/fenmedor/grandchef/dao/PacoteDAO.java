/*
 * Maps Pacote objects to and from rows of the Pacote SQLite table, keyed by the ID column. load,
 * insert, update and delete each work on a database opened from the helper kept by DAOBase for
 * that one call. fill turns a cursor row into a Pacote and getValues does the reverse, so the two
 * must agree on the encodings: decimals as plain text, the Selecionado flag as "Y" or "N", and the
 * date as "yyyy-MM-dd HH:mm:ss" text. getUniqueWhere and getUniqueArgs together build the
 * single-row ID match used when reading, changing and deleting.
 */
package br.com.fenmedor.grandchef.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenmedor.grandchef.classes.Pacote;
import br.com.fenmedor.grandchef.db.DatabaseHelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PacoteDAO extends DAOBase {

	public static final String TABLE_NAME = "Pacote";

	public PacoteDAO(DatabaseHelper helper) {
		super(helper);
	}

	/**
	 * Looks up one row by ID. getOrderBy returns null, so SQLite's default order applies and only
	 * the first row is used. When no row matches, the cursor and database are closed before the
	 * RuntimeException is thrown, so the caller gets no object rather than an empty Pacote.
	 */
	public Pacote load(int id) {
		Pacote obj = new Pacote();
		SQLiteDatabase db = this.getHelper().getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, getUniqueWhere(),
				new String[] { Integer.toString(id) }, null, null, getOrderBy());
		if (cursor.moveToNext()) {
			fill(cursor, obj);
		} else {
			cursor.close();
			db.close();
			throw new RuntimeException("Pacote não encontrado");
		}
		cursor.close();
		db.close();
		return obj;
	}

	public void insert(Pacote obj) {
		SQLiteDatabase db = this.getHelper().getWritableDatabase();
		ContentValues values = getValues(obj);
		db.execSQL("PRAGMA foreign_keys = ON");
		try {
			// insertOrThrow returns the new rowid, which is written back into obj. Because
			// getValues leaves ID out when it is 0, a fresh Pacote gets an ID chosen by SQLite,
			// while a nonzero ID is inserted as given. A constraint failure throws, and the
			// finally block still closes the database.
			obj.setID((int) db.insertOrThrow(TABLE_NAME, null, values));
		} finally {
			db.close();
		}
	}

	public void update(Pacote obj) {
		SQLiteDatabase db = this.getHelper().getWritableDatabase();
		ContentValues values = getValues(obj);
		String where = getUniqueWhere();
		String[] whereArgs = getUniqueArgs(obj);
		db.execSQL("PRAGMA foreign_keys = ON");
		// Matches by obj's ID; if no row has that ID, nothing changes and no error is raised.
		db.update(TABLE_NAME, values, where, whereArgs);
		db.close();
	}

	public void delete(Pacote obj) {
		SQLiteDatabase db = this.getHelper().getWritableDatabase();
		String where = getUniqueWhere();
		String[] whereArgs = getUniqueArgs(obj);
		db.execSQL("PRAGMA foreign_keys = ON");
		// Removes at most the one row whose ID matches obj, under the foreign key rules switched
		// on just above.
		db.delete(TABLE_NAME, where, whereArgs);
		db.close();
	}

	public static String getUniqueWhere() {
		return "ID = ?";
	}

	public static String[] getUniqueArgs(Pacote obj) {
		return new String[] { Integer.toString(obj.getID()) };
	}

	public String getOrderBy() {
		return null;
	}

	/**
	 * Columns are looked up by name, so their order in the table does not matter here.
	 */
	public static void fill(Cursor cursor, Pacote obj) {
		obj.setID(cursor.getInt(cursor.getColumnIndex("ID")));
		obj.setPacoteID(cursor.getInt(cursor.getColumnIndex("PacoteID")));
		obj.setGrupoID(cursor.getInt(cursor.getColumnIndex("GrupoID")));
		// The nullable integer columns are checked with isNull first, because getInt returns a
		// primitive and has no way to report a missing value.
		if (cursor.isNull(cursor.getColumnIndex("ProdutoID"))) {
			obj.setProdutoID(null);
		} else {
			obj.setProdutoID(cursor.getInt(cursor.getColumnIndex("ProdutoID")));
		}
		if (cursor.isNull(cursor.getColumnIndex("PropriedadeID"))) {
			obj.setPropriedadeID(null);
		} else {
			obj.setPropriedadeID(cursor.getInt(cursor.getColumnIndex("PropriedadeID")));
		}
		obj.setDescricao(cursor.getString(cursor.getColumnIndex("Descricao")));
		obj.setAbreviacao(cursor.getString(cursor.getColumnIndex("Abreviacao")));
		obj.setDetalhes(cursor.getString(cursor.getColumnIndex("Detalhes")));
		if (cursor.isNull(cursor.getColumnIndex("AssociacaoID"))) {
			obj.setAssociacaoID(null);
		} else {
			obj.setAssociacaoID(cursor.getInt(cursor.getColumnIndex("AssociacaoID")));
		}
		obj.setQuantidadeMinima(cursor.getInt(cursor.getColumnIndex("QuantidadeMinima")));
		obj.setQuantidadeMaxima(cursor.getInt(cursor.getColumnIndex("QuantidadeMaxima")));
		// Money columns are stored as text and rebuilt with BigDecimal, keeping the exact digits;
		// for example, "12.50" comes back with scale 2.
		obj.setValor(new BigDecimal(cursor.getString(cursor.getColumnIndex("Valor"))));
		obj.setPrecoBase(new BigDecimal(cursor.getString(cursor.getColumnIndex("PrecoBase"))));
		// "Y" maps to true and "N" to false, the two values getValues writes.
		obj.setSelecionado(cursor.getString(cursor.getColumnIndex("Selecionado")).contains("Y"));
		obj.setProdutoTipo(cursor.getString(cursor.getColumnIndex("ProdutoTipo")));
		if (cursor.isNull(cursor.getColumnIndex("ProdutoConteudo"))) {
			obj.setProdutoConteudo(null);
		} else {
			obj.setProdutoConteudo(cursor.getDouble(cursor.getColumnIndex("ProdutoConteudo")));
		}
		obj.setUnidadeSigla(cursor.getString(cursor.getColumnIndex("UnidadeSigla")));
		obj.setImagemURL(cursor.getString(cursor.getColumnIndex("ImagemURL")));
		// Date text that does not match the pattern leaves DataAtualizacao null instead of failing
		// the whole row.
		try {
			String date = cursor.getString(cursor.getColumnIndex("DataAtualizacao"));
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Date parsed = format.parse(date);
			obj.setDataAtualizacao(parsed);
		} catch (ParseException e) {
			e.printStackTrace();
			obj.setDataAtualizacao(null);
		}
	}

	public static ContentValues getValues(Pacote obj) {
		ContentValues values = new ContentValues();
		// ID is left out when it is 0, so that an insert receives a generated rowid.
		if (obj.getID() != 0) values.put("ID", obj.getID());
		values.put("PacoteID", obj.getPacoteID());
		values.put("GrupoID", obj.getGrupoID());
		values.put("ProdutoID", obj.getProdutoID());
		values.put("PropriedadeID", obj.getPropriedadeID());
		values.put("Descricao", obj.getDescricao());
		values.put("Abreviacao", obj.getAbreviacao());
		values.put("Detalhes", obj.getDetalhes());
		values.put("AssociacaoID", obj.getAssociacaoID());
		values.put("QuantidadeMinima", obj.getQuantidadeMinima());
		values.put("QuantidadeMaxima", obj.getQuantidadeMaxima());
		// toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is stored as "1000",
		// which fill parses back.
		values.put("Valor", obj.getValor().toPlainString());
		values.put("PrecoBase", obj.getPrecoBase().toPlainString());
		values.put("Selecionado", obj.isSelecionado() ? "Y" : "N");
		values.put("ProdutoTipo", obj.getProdutoTipo());
		values.put("ProdutoConteudo", obj.getProdutoConteudo());
		values.put("UnidadeSigla", obj.getUnidadeSigla());
		values.put("ImagemURL", obj.getImagemURL());
		SimpleDateFormat dataAtualizacaoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Uses the same pattern and Locale.US that fill parses with, so the stored text reads back
		// to the same second.
		values.put("DataAtualizacao", dataAtualizacaoFormat.format(obj.getDataAtualizacao()));
		return values;
	}
}
