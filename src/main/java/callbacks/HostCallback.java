/*
 * Declares HostCallback, an empty interface with no methods to implement.
 */
package callbacks;

public interface HostCallback {
}
