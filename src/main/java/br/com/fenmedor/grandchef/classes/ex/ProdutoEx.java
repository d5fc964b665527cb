/*
 * Adds the ImageLoader interface to Produto. Both constructors defer to Produto's, so JSON parsing
 * and ID-based equality are unchanged.
 */
package br.com.fenmedor.grandchef.classes.ex;

import br.com.fenmedor.grandchef.classes.Produto;
import br.com.fenmedor.grandchef.util.ImageLoader;

import org.json.JSONObject;

public class ProdutoEx extends Produto implements ImageLoader {

	public ProdutoEx() {
	}

	public ProdutoEx(JSONObject objeto) throws Exception {
		super(objeto);
	}
}
