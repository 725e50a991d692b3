package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Callbacks for loading data and images, keyed by request key and name; also reports screen
 * changes and readiness.
 */
public interface ImageListener {	
	
	public void onDataReady(String key, String name, int current, int total, boolean timedOut, Object data);
	
	public void onDataError(String key, String name);
	
	public void onProgress(String key, String name, int downloaded, int expected, int percent);
	
	public void onImageReady(ImageHolder thumb, String key, String name, boolean timedOut);
	
	public void onWarning(String key, String message);
	
	public void onStart();
	
	public void onShowScreen(Displayable disp, boolean replaced);
	
	public boolean isReady();
	
	public String getName();
	
	public boolean isCancelled();	
}
