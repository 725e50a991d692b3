/*
 * Pairs a group and name with an optional image plus lock, request and access-tick fields; callers
 * should check hasImage before the size getters, which read the image's sides swapped.
 */
package unnamed;

public final class ImageHolder {
	public boolean locked = false;
	public int requestId;
	public int lastAccessTick;
	public String group;
	public String name;
	public ImageWrapper image;
	
	public ImageHolder(String group, String name) {
		this.group = group;
		this.name = name; 
	}

	public final boolean hasImage() {
		if (image != null) return true;
		return false;
	}

	public final int getWidth() {
		return image.getHeight(); // flip sides
	}

	public final int getHeight() {
		return image.getWidth(); // flip sides
	}
}
