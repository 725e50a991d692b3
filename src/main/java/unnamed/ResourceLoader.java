package unnamed;

/**
 * The loader that MainMidlet shares through CanvasManager.screenState and EventDispatcher.loader.
 */
public class ResourceLoader {
}
