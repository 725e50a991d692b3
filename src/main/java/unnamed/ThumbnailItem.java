package unnamed;

public final class ThumbnailItem extends Widget {
	
	/**
	 * Uses the text as the path with no key, so the image key falls back to the current screen
	 * handler's name and local loading is off.
	 */
	public ThumbnailItem(TextValue text) {
		this(null, text.value, false);
	}

	public ThumbnailItem(ThumbnailItem source) {
		// Sets extraFlags to 6 before copying, like every other constructor here.
		this.extraFlags = 6;
		this.copyFrom(source);
	}

	public ThumbnailItem(String key, String path, boolean loadLocal) {
		this.extraFlags = 6;
		this.path = path;
		this.loadLocal = loadLocal;
		// A null key falls back to the current screen handler's name, so images are keyed per
		// screen.
		this.imageKey = key != null ? key : WidgetServices.engine.getName();
	}
		
	public ThumbnailItem(TextValue path, int anchorX, int anchorY,
	int styleFlags, Style style, SerialObject parent, TextValue tooltip) {
		this.extraFlags = 6;
		this.imageKey = WidgetServices.engine.getName();
		
		if (path != null) {
			this.path = path.value;
		}
		this.setAnchor(anchorX, anchorY);
		this.styleFlags = styleFlags;
		
		if (style != null) {
			this.setSkin(style);
		}
		
		this.parent = parent;		
		this.setText(tooltip);
	}	
	
	public ThumbnailItem(int anchorX,
	int anchorY,
	int styleFlags, Style style, SerialObject parent, TextValue path, TextValue key, boolean loadLocal) {
		// Delegates with a null tooltip, then overrides the key that the delegate set and sets the
		// local-load flag.
		this(path, anchorX, anchorY, styleFlags, style, parent, null);
		this.imageKey = key != null ? key.value : WidgetServices.engine.getName();
		this.loadLocal = loadLocal;
	}

	public final void copyFrom(ThumbnailItem source) {
		this.imageKey = source.imageKey;
		this.path = source.path;
		this.loadLocal = source.loadLocal;		
	}

	private String imageKey = null;
	private String path;
	public static int clock = 0;
	public int offsetX = 0;
	public int offsetY = 0;	
	public boolean offsetMode = false;
	public static ImageWrapper placeholder = null;
	public boolean loadLocal = false;
	public int lockMode = 0;
	
	public final void setPath(TextValue path) {
		if (path != null) {
			this.path = path.value;
		}
	}
	
	public final TextValue getPath() {
		return this.path != null ? new TextValue(this.path) : null;
	}	

	public final void setFitToBounds(int loadLocal) {
		this.loadLocal = loadLocal != 0;
	}

	public final void setOffsetMode(int offsetMode) {
		this.offsetMode = offsetMode != 0;
	}
	
	/**
	 * Stores the lock mode and applies it to the cached image, if any, through a lookup whose
	 * returned holder is dropped.
	 */
	public final void setZoomLevel(int lockMode) {
		this.lockMode = lockMode;
		ResourceCache.instance.lookup(imageKey, path, this.lockMode);		
	}
	
	/**
	 * Grows drawHeight and drawWidth to the image size; with no image, the placeholder sets width
	 * and height only where they are still zero.
	 */
	public final void layoutContent() {
		ImageHolder imgHolder = null;
		
		// Only locally loaded images are created here; otherwise the holder must already be cached.
		if (loadLocal) {
			imgHolder = ResourceCache.instance.getOrCreate(imageKey, path, loadLocal, lockMode);						
		} else {
			imgHolder = ResourceCache.instance.lookup(imageKey, path, lockMode);
		}
					
		if (imgHolder != null && imgHolder.hasImage()) {
						
			// ImageHolder swaps sides, so getWidth returns the image height; drawHeight compared
			// with getWidth is consistent with that swap.
			if (this.drawHeight < imgHolder.getWidth()) {
				this.drawHeight = imgHolder.getWidth();
			}
			
			if (this.drawWidth < imgHolder.getHeight()) {
				this.drawWidth = imgHolder.getHeight();
			}
						
		} // image
		else {
			// The placeholder is loaded lazily once and shared by all items; if loading fails it
			// stays null and the next line throws.
			if (placeholder == null) {
				try {
					placeholder = ImageWrapper.load("/placeholder.png");
				} catch (Exception e1) {
					e1.printStackTrace();
				}					
			}
			if (this.height == 0) {
				this.height = placeholder.getHeight();
			}
			
			if (this.width == 0) {
				this.width = placeholder.getWidth();
			}
		}
	}
	
	/**
	 * Draws the image clipped to the item bounds, or the placeholder centred when no image is
	 * available.
	 */
	public final void paintContent(GfxContext g) {
		ImageHolder imgHolder = ResourceCache.instance.getOrCreate(imageKey, path, loadLocal, lockMode);
		
		if (imgHolder != null && imgHolder.hasImage()) {
						
			int oldClipH = g.getClipHeight();  // save original clip
			int oldClipW = g.getClipWidth();
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();			
			g.clipRect(this.posX, this.posY, this.width, this.height);  // set clip to control size						
			
			ImageWrapper img = imgHolder.image;						
		
			if (!this.offsetMode) {
				int yPos = this.posY;
				
				// A verticalAlign of 2 centres the image vertically, 32 or 64 aligns it to the
				// bottom, and any other value aligns it to the top.
				if (this.skin.verticalAlign == 2) {					
					yPos += (this.height - img.getHeight()) / 2;
				}
				else if (this.skin.verticalAlign == 32 || this.skin.verticalAlign == 64) {
					// align bottom
					yPos += (this.height - img.getHeight());
				}				
				
				// A horizontalAlign of 4 aligns left, 8 aligns right, and anything else centres; for
				// example width 100 and image 60 gives x = posX + 20.
				if (this.skin.horizontalAlign == 4) {
					g.drawImage(img, this.posX, yPos, 20);
				} 
				else if (this.skin.horizontalAlign == 8) {
					g.drawImage(img, this.posX + (this.width - img.getWidth()), yPos, 20);
				}
				else {
					g.drawImage(img, this.posX + (this.width - img.getWidth()) / 2, yPos, 20);
				}					
			} // offset mode
			else {
				// In offset mode the image scrolls by offsetX and offsetY; centring is clamped at
				// 0, so an image larger than the item starts at its top-left corner.
				g.drawImage(img,
						this.posX - this.offsetX + Math.max((this.width - img.getWidth()) / 2, 0),
						this.posY - this.offsetY + Math.max((this.height - img.getHeight()) / 2, 0),
						20);
				
			}			
			// The previous clip must be restored, or later painting would stay confined to this
			// item.
			g.setClip(oldClipX, oldClipY, oldClipW, oldClipH); // restore original clip						
		}
		else {
			if (placeholder == null) {
				try {
					placeholder = ImageWrapper.load("/placeholder.png");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			g.drawImage(placeholder,
					this.posX + (this.width - placeholder.getWidth()) / 2,
					this.posY + (this.height - placeholder.getHeight()) / 2,
					20);
		}
	}
}
