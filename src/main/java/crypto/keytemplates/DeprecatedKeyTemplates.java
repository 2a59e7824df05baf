/*
 * Builds three Tink RegistryConfig constants by merging per-primitive configs under a config name:
 * hybrid and signature, plus deterministic AEAD and streaming AEAD from the 1.1.0 set on. Two
 * static methods register five primitive families with Tink's registry.
 */
package crypto.keytemplates;

import com.google.crypto.tink.daead.DeterministicAeadConfig;
import com.google.crypto.tink.hybrid.HybridConfig;
import com.google.crypto.tink.prf.PrfConfig;
import com.google.crypto.tink.proto.RegistryConfig;
import com.google.crypto.tink.signature.SignatureConfig;
import com.google.crypto.tink.streamingaead.StreamingAeadConfig;

import java.security.GeneralSecurityException;

@Deprecated
public final class DeprecatedKeyTemplates {
  @Deprecated
  public static final RegistryConfig templateV100 = RegistryConfig.newBuilder()
      .mergeFrom(HybridConfig.TINK_1_0_0)
      .mergeFrom(SignatureConfig.TINK_1_0_0)
      .setConfigName("TINK_1_0_0").build();

  @Deprecated
  public static final RegistryConfig templateV110 = RegistryConfig.newBuilder()
      .mergeFrom(HybridConfig.TINK_1_1_0)
      .mergeFrom(SignatureConfig.TINK_1_1_0)
      .mergeFrom(DeterministicAeadConfig.TINK_1_1_0)
      .mergeFrom(StreamingAeadConfig.TINK_1_1_0)
      .setConfigName("TINK_1_1_0").build();

  /**
   * Merges each config's LATEST constant rather than a fixed release.
   */
  @Deprecated
  public static final RegistryConfig templateV1 = RegistryConfig.newBuilder()
      .mergeFrom(HybridConfig.LATEST)
      .mergeFrom(SignatureConfig.LATEST)
      .mergeFrom(DeterministicAeadConfig.LATEST)
      .mergeFrom(StreamingAeadConfig.LATEST)
      .setConfigName("TINK").build();

  @Deprecated
  public static void registerLegacy() throws GeneralSecurityException {
    // Delegates with no extra work, so both methods have the same effect.
    registerAll();
  }

  /**
   * Also registers PRF, which none of the constants above merges. Each call may throw
   * GeneralSecurityException, and a failure skips the later calls while earlier registrations stay
   * in effect.
   */
  public static void registerAll() throws GeneralSecurityException {
    DeterministicAeadConfig.register();
    HybridConfig.register();
    PrfConfig.register();
    SignatureConfig.register();
    StreamingAeadConfig.register();
  }
}
