/*
 * Gives this client an identity for the run: a fresh 256-bit EC key, a self-signed certificate
 * valid from 60 s ago for one day, and the lowercase hex SHA-256 of that certificate as its
 * fingerprint. `context` builds a TLS 1.3 context that presents this certificate and accepts a
 * peer only if the peer sends one certificate whose hash equals an expected fingerprint. `wrap`
 * runs that handshake over an existing socket, with the host as TLS server requiring a client
 * certificate, so both sides check each other's fingerprint.
 */
package kr.torrizo.moa;

import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class PeerIdentity {
  private final KeyPair key;
  private final X509Certificate certificate;
  public final String fingerprint;

  public PeerIdentity() throws Exception {
    var generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    key = generator.generateKeyPair();
    var name = new X500Name("CN=Moa ephemeral peer");
    var now = Instant.now();
    // Starting validity 60 s in the past lets a peer whose clock lags by up to a minute still pass
    // `checkValidity`.
    var builder = new JcaX509v3CertificateBuilder(name, new BigInteger(128, new SecureRandom()),
        Date.from(now.minusSeconds(60)), Date.from(now.plusSeconds(86400)), name, key.getPublic());
    certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())));
    fingerprint = digest(certificate);
  }

  static String digest(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
    // The hash covers the DER encoding, and `HexFormat.of()` emits lowercase, which matches the
    // pattern enforced in `context`.
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
  }

  SSLContext context(String expected) throws Exception {
    // A SHA-256 digest is 32 bytes, hence exactly 64 lowercase hex characters; uppercase or other
    // lengths are rejected before any socket work.
    if (!expected.matches("[0-9a-f]{64}")) throw new CertificateException("Invalid peer fingerprint");
    var store = KeyStore.getInstance("PKCS12");
    // Loading with null input creates an empty in-memory store, which must happen before an entry
    // is set.
    store.load(null, null);
    // The same empty password protects the entry and unlocks it in the key manager; the two must
    // match.
    var pass = new char[0];
    store.setKeyEntry("peer", key.getPrivate(), pass, new Certificate[]{certificate});
    var km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    km.init(store, pass);
    // Trust exactly one self-signed certificate whose SHA-256 matches the pinned fingerprint
    X509TrustManager trust = new X509TrustManager() {
      private void check(X509Certificate[] chain) throws CertificateException {
        // Only a lone self-signed certificate is acceptable; any chain of two or more is refused.
        if (chain == null || chain.length != 1) throw new CertificateException("Unexpected peer certificate");
        // This rejects a peer certificate outside its validity window, for example one older than
        // a day.
        chain[0].checkValidity();
        try {
          // The bytes are compared after parsing, with `MessageDigest.isEqual` doing a
          // constant-time comparison.
          if (!MessageDigest.isEqual(HexFormat.of().parseHex(expected), HexFormat.of().parseHex(digest(chain[0]))))
            throw new CertificateException("Peer identity mismatch");
        } catch (NoSuchAlgorithmException e) { throw new CertificateException(e); }
      }
      public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException { check(chain); }
      public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException { check(chain); }
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };
    var context = SSLContext.getInstance("TLSv1.3");
    context.init(km.getKeyManagers(), new TrustManager[]{trust}, new SecureRandom());
    return context;
  }

  public SSLSocket wrap(Socket relay, String expected, boolean host) throws Exception {
    // The TLS layer sits on the relay socket with autoClose true, so closing it closes the relay
    // socket too. The name `moa-peer` is only a label, since trust comes from the fingerprint
    // alone.
    var tls = (SSLSocket) context(expected).getSocketFactory().createSocket(relay, "moa-peer", relay.getPort(), true);
    tls.setUseClientMode(!host);
    tls.setEnabledProtocols(new String[]{"TLSv1.3"});
    // Requiring a client certificate makes the guest present its own certificate, so the host's
    // trust manager checks the guest's fingerprint.
    if (host) tls.setNeedClientAuth(true);
    // The handshake gets 15 s; afterwards reads may wait 90 s.
    tls.setSoTimeout(15000);
    tls.startHandshake();
    tls.setSoTimeout(90000);
    return tls;
  }
}
