package netbank.firm.model;

/**
 * Heartbeat, answered by a HeartbeatResponse.
 */
public class HeartbeatRequest extends AbstractMessage {
}
