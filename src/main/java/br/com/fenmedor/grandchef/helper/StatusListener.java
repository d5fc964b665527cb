/*
 * Receives a status check result: an error message or the parsed Acesso.
 */
package br.com.fenmedor.grandchef.helper;

import br.com.fenmedor.grandchef.classes.util.Acesso;

public interface StatusListener {
	public void onStatusError(String message);
	public void onStatusAcesso(Acesso acesso);
}
