package netbank.firm.server.dto;

/**
 * Envelope of a reply; named by ObjectFactory only.
 */
public class ResponseBean<T> {
}
