package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Engine services for the screens: timers, trace events, image loading, native screens, pointer
 * support and the name of the front mobilet.
 */
public interface ImageListener {	
	
	public void onDataReady(String owner, String timer, int intervalMs, int count, boolean persistent, Object tag);
	
	public void onDataError(String owner, String timer);
	
	public void onProgress(String namePath, String appName, int source, int message, int extra);
	
	public void onImageReady(ImageHolder holder, String group, String name, boolean loadLocal);
	
	public void onWarning(String group, String name);
	
	public void onStart();
	
	public void onShowScreen(Displayable displayable, boolean back);
	
	public boolean isReady();
	
	public String getName();
	
	public boolean isCancelled();	
}
