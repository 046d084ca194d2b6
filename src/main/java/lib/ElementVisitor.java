package lib;

/**
 * Visits the elements of an array (ArrayUtils.visitElements): onEvent(index, component type, element).
 */
public interface ElementVisitor extends EventListener {
}
