package br.com.fenmedor.grandchef.util;

/**
 * An item whose picture is loaded from the server; a null URL means the default picture.
 */
public interface ImageLoader {
	String getImagemURL();
}
