package br.com.fenmedor.grandchef.classes.ex;

import br.com.fenmedor.grandchef.classes.Pacote;
import br.com.fenmedor.grandchef.util.ImageLoader;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Package option with the quantity and note chosen for it. A new instance has id 0, which stands
 * for the whole item.
 */
public class PacoteEx extends Pacote implements ImageLoader {
	private int quantidade;
	private String observacao;

	public PacoteEx() {
	}

	public PacoteEx(JSONObject objeto) throws Exception {
		super(objeto);
	}

	public int getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(int quantidade) {
		this.quantidade = quantidade;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	/**
	 * An option counts as chosen while it has a quantity.
	 */
	public boolean isChecked() {
		return quantidade > 0;
	}

	/**
	 * Unit price that the option adds to the package.
	 */
	public BigDecimal getTotal() {
		return getValor();
	}
}
