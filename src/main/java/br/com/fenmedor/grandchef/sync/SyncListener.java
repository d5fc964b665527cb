/*
 * Callbacks SyncClient invokes on connection changes and server notifications, with actions given
 * as SyncClient's integer constants.
 */
package br.com.fenmedor.grandchef.sync;

public interface SyncListener {
	void onTableChanged(int id, int action);
	void onCardChanged(int comandaId, int action);
	void onOrderChanged(int id, int mesaId, int comandaId, int estado, int action);
	void onConfirmCommand(int id, int action);
	void onConnectedSync();
	void onDisconnectSync();
}
