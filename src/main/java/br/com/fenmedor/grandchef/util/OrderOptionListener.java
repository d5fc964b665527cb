package br.com.fenmedor.grandchef.util;

import android.view.View;

import br.com.fenmedor.grandchef.classes.util.IconOption;

/**
 * Tap on a tile of the options dialog.
 */
public interface OrderOptionListener {
	void onIconClick(View v, IconOption option);
}
