/*
 * Checked exception that carries only a caller-supplied message and adds no other state.
 */
package br.com.fenmedor.grandchef.exception;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
