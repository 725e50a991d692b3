/*
 * Presets a Style's text, fill, font, decoration, size and alignment values.
 */
package unnamed;

public final class DefaultStyle extends Style {
	{
		this.textColor = 0;
		this.fillColor = 0xDCDCDCDC;
		this.fontStyle = 1;
		this.decoration = 64;
		this.fontSize = 8;
		this.horizontalAlign = 1;
		this.alignment = 20;
	}
}
