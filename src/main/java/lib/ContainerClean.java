package lib;

/**
 * Base of the region sets ({@link SelectionLayerGroup}): the {@link Canvas2} role is served by the
 * interface's own defaults, so nothing is added here.
 */
public abstract class ContainerClean {
}
