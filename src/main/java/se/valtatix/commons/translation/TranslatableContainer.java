package se.valtatix.commons.translation;

/**
 * Base class for classes that hold Translatable constants.
 */
public abstract class TranslatableContainer {
}
