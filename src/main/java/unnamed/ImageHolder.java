package unnamed;

public final class ImageHolder {
	public boolean loaded = false;
	public int imageWidth;
	public int imageHeight;
	public String sourcePath;
	public String cacheKey;
	public ImageWrapper image;
	
	public ImageHolder(String path, String cacheKey) {
		this.sourcePath = path;
		this.cacheKey = cacheKey; 
	}

	/**
	 * True only when a decoded image is attached.
	 */
	public final boolean hasImage() {
		if (image != null) return true;
		return false;
	}

	/**
	 * Width and height are swapped on purpose; callers rely on this.
	 */
	public final int getWidth() {
		return image.getHeight(); // flip sides
	}

	public final int getHeight() {
		return image.getWidth(); // flip sides
	}
}
