/*
 * Supplies a () -> Unit whose invoke returns at once and does nothing.
 */
package lorredor.vpn

/** The default callback of MainActivity.disconnectFromVnp: nothing to do once disconnected. */
class MainActivityDisconnectDefault : () -> Unit {
    override fun invoke() {
    }
}
