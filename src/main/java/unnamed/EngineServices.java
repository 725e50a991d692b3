package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Engine services for the screens: timers, trace events, image loading, native screens, pointer
 * support and the name of the front mobilet.
 */
public interface EngineServices {	
	
	/**
	 * Timers are identified by owner and timer name, the same pair stopTimer takes.
	 */
	public void startTimer(String owner, String timer, int intervalMs, int count, boolean persistent, Object tag);
	
	public void stopTimer(String owner, String timer);
	
	public void trace(String namePath, String appName, int source, int message, int extra);
	
	public void requestImage(ImageHolder holder, String group, String name, boolean loadLocal);
	
	public void cancelImage(String group, String name);
	
	public void loadImages();
	
	public void showScreen(Displayable displayable, boolean back);
	
	public boolean hasPointerEvents();
	
	public String getName();
	
	public boolean isCancelled();	
}
