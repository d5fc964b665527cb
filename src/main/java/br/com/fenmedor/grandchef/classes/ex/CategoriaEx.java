/*
 * Adds the ImageLoader interface to Categoria. The constructor only hands the JSON object to
 * Categoria's.
 */
package br.com.fenmedor.grandchef.classes.ex;

import br.com.fenmedor.grandchef.classes.Categoria;
import br.com.fenmedor.grandchef.util.ImageLoader;

import org.json.JSONObject;

public class CategoriaEx extends Categoria implements ImageLoader {

	public CategoriaEx(JSONObject objeto) throws Exception {
		super(objeto);
	}
}
