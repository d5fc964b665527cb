/*
 * Checked exception that carries only a caller-supplied message and adds no other state.
 */
package br.com.fenmedor.grandchef.exception;

public class SyncClientDisconnectedException extends Exception {
    public SyncClientDisconnectedException(String message) {
        super(message);
    }
}
