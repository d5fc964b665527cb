/*
 * Adds a checked flag and ImageLoader to Composicao. An empty instance starts checked.
 */
package br.com.fenmedor.grandchef.classes.ex;

import br.com.fenmedor.grandchef.classes.Composicao;
import br.com.fenmedor.grandchef.util.ImageLoader;

import org.json.JSONObject;

public class ComposicaoEx extends Composicao implements ImageLoader {
	private boolean checked;

	public ComposicaoEx() {
		this.setChecked(true);
	}

	public ComposicaoEx(JSONObject objeto) throws Exception {
		super(objeto);
		// Only a tipo of "Adicional" starts unchecked. A null tipo gives true, because the literal
		// is on the left of equals.
		this.setChecked(!"Adicional".equals(this.getTipo()));
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
