package br.com.fenmedor.grandchef.classes.util;

/**
 * One tile of an icon grid: an action code with its image and title resources.
 */
public class IconOption {
	private int id;
	private int imageId;
	private int titleId;

	public IconOption(int id, int imageId, int titleId) {
		this.id = id;
		this.imageId = imageId;
		this.titleId = titleId;
	}

	public int getId() {
		return id;
	}

	public int getImageId() {
		return imageId;
	}

	public int getTitleId() {
		return titleId;
	}
}
