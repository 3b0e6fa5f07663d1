package app.vpn;

import android.util.Log;

import java.util.concurrent.CancellationException;

public final class SocksWorkerExceptionHandler extends c8.a_2 implements u8.s_2 {
    public final SocksServer server;

    public SocksWorkerExceptionHandler(SocksServer server) {
        super(u8.r_2.u);
        this.server = server;
    }

    @Override
    public final void x(Throwable error) {
        if (error instanceof CancellationException) {
            return;
        }
        // Counts unexpected worker failures; cancellations never reach this line.
        this.server.idCounter.incrementAndGet();
        Log.w("SkyShield/Socks5Server", "SOCKS worker stopped unexpectedly", error);
    }
}
