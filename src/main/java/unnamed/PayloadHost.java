/*
 * Contract for a host that has payloads attached and detached and reports whether one is modal.
 */
package unnamed;

/**
 * Shows the payload of its layers (e.g. the busy dialog of the top layer) while the layer is present.
 */
public interface PayloadHost {

	/** A payload takes the input. */
	boolean isModal();

	void attachPayload(Object payload);

	void detachPayload(Object payload);
}
