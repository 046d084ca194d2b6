package lib;

/**
 * An event listener type
 */
public interface ChainedListener extends EventListener {
}
