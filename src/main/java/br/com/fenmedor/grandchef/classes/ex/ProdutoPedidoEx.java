/*
 * Adds ImageLoader and display helpers to ProdutoPedido: a location label, a preferred description
 * text and a line total.
 */
package br.com.fenmedor.grandchef.classes.ex;

import br.com.fenmedor.grandchef.classes.ProdutoPedido;
import br.com.fenmedor.grandchef.util.ImageLoader;

import java.math.BigDecimal;

import org.json.JSONObject;

public class ProdutoPedidoEx extends ProdutoPedido implements ImageLoader {

    public ProdutoPedidoEx() {
    }

    public ProdutoPedidoEx(JSONObject objeto) throws Exception {
        super(objeto);
    }

    @Override
    public String toString() {
        // For example, produtoDescricao "Suco" with tipo Mesa and mesaID 4 gives "Suco - Mesa 4".
        return getProdutoDescricao() + " - " + getLocalNome();
    }

    public String getTextDescricao() {
        if (getDescricao() != null) {
            return getDescricao();
        } else {
            return getProdutoDescricao();
        }
    }

    public String getLocalNome() {
        // A null tipo makes this switch throw NullPointerException. A Mesa item with a null mesaID
        // gives "Mesa null".
        switch (getTipo()) {
            case TIPO_MESA:
                return "Mesa " + getMesaID();
            case TIPO_COMANDA:
                return "Comanda " + getComandaID();
            case TIPO_ENTREGA:
                return "Entrega";
            default:
                return "Balcão";
        }
    }

    public double getTotal() {
        // Multiplies the exact BigDecimal price by the quantity and converts the result to double.
        // For example, 12.50 × 2.0 gives 25.0. A null preco throws NullPointerException.
        return getPreco().multiply(new BigDecimal(getQuantidade())).doubleValue();
    }
}
