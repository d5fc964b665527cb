package br.com.fenmedor.grandchef.util;

import android.view.View;

import br.com.fenmedor.grandchef.classes.ex.ProdutoPedidoEx;

/**
 * Tap on the delete icon of an order line.
 */
public interface OnItemDeleteListener {
	void onItemDeleteClick(View v, ProdutoPedidoEx item, int position);
}
