package netbank.firm.model;

/**
 * A notice sent to the customer's listener.
 */
public abstract class Request extends AbstractMessage {
}
