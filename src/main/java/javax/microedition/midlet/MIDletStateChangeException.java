package javax.microedition.midlet;

/**
 * Thrown by a MIDlet that cannot change its state.
 */
public class MIDletStateChangeException extends Exception {
}
