/*
 * Reply to a heartbeat; with no fields, its body is empty.
 */
package netbank.firm.model;

public class HeartbeatResponse extends AbstractMessage {
}
