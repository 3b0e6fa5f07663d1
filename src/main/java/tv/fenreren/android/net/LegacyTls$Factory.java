/*
 * Trust manager factory engine whose managers come from one of its two init calls;
 * engineGetTrustManagers fails until either one has run. A null key store takes the helper's own
 * trust managers, while a real key store or a set of parameters is passed to a platform factory
 * built for the helper's algorithm and provider. Each init replaces the stored array, and security
 * failures are rewrapped in the exception type that the engine method declares.
 */
package tv.fenreren.android.net;

import app.callback.MediaHelper;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * Trust manager factory: without a key store it uses the helper's trust
 * managers, otherwise it delegates to the helper's algorithm and provider.
 */
public final class LegacyTls$Factory extends TrustManagerFactorySpi {
  public TrustManager[] trustManagers;

  @Override
  public TrustManager[] engineGetTrustManagers() {
    TrustManager[] managers = trustManagers;
    if (managers == null) {
      throw new IllegalStateException("Trust manager not initialized");
    }
    // Returns a copy so that callers cannot replace entries in the stored array.
    return managers.clone();
  }

  @Override
  public void engineInit(KeyStore ks) throws KeyStoreException {
    if (ks == null) {
      try {
        trustManagers = MediaHelper.createTrustManagers();
        return;
      } catch (GeneralSecurityException error) {
        throw new KeyStoreException(error);
      }
    }
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(
          MediaHelper.trustAlgorithm, MediaHelper.provider);
      factory.init(ks);
      trustManagers = factory.getTrustManagers();
    } catch (GeneralSecurityException error) {
      throw new KeyStoreException(error);
    }
  }

  @Override
  public void engineInit(ManagerFactoryParameters parameters)
      throws InvalidAlgorithmParameterException {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(
          MediaHelper.trustAlgorithm, MediaHelper.provider);
      factory.init(parameters);
      trustManagers = factory.getTrustManagers();
    } catch (GeneralSecurityException error) {
      throw new InvalidAlgorithmParameterException(error);
    }
  }
}
