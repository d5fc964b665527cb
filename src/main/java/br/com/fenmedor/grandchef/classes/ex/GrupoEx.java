/*
 * Adds grupoAssociadoIndex to Grupo. Both constructors set it to -1, so a fresh group holds -1
 * until setGrupoAssociadoIndex is called.
 */
package br.com.fenmedor.grandchef.classes.ex;

import br.com.fenmedor.grandchef.classes.Grupo;

import org.json.JSONObject;

public class GrupoEx extends Grupo {

	private int grupoAssociadoIndex;

	public GrupoEx() {
		this.setGrupoAssociadoIndex(-1);
	}

	public GrupoEx(JSONObject objeto) throws Exception {
		super(objeto);
		this.setGrupoAssociadoIndex(-1);
	}

	public int getGrupoAssociadoIndex() {
		return grupoAssociadoIndex;
	}

	public void setGrupoAssociadoIndex(int grupoAssociadoIndex) {
		this.grupoAssociadoIndex = grupoAssociadoIndex;
	}

}
