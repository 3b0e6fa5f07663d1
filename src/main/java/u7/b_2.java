package u7;

/**
 * The tunnel configuration EasyVpnService.awaitHandshake keeps across suspensions
 * (AwaitHandshakeContinuation.config); probably app.vpn.TunnelConfig. No member is read yet.
 */
public final class b_2 {
}
