/*
 * Gives each drawn item one number that places it in the draw order.
 */
package unnamed;

/**
 * Something drawn in a stack; a higher z-order is drawn later, over lower ones.
 */
public interface Drawable {

	int zOrder();
}
