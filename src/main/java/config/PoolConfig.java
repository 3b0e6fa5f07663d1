package config;

/** A connection-pool setting passed to ProviderFallbackInterceptor; the interceptor does not read it. */
public final class PoolConfig {
}
