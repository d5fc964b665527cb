package br.com.fenmedor.grandchef.util;

import br.com.fenmedor.grandchef.helper.ResourceManager;

/**
 * Host of a fragment that needs the application's resources.
 */
public interface ResourceListener {
	ResourceManager getResourceManager();
}
