/*
 * Decides whether this plugin is licensed by checking a license code held by the app-store license
 * manager. status() is the entry point and wraps readStatus(), which fetches the code and hands it
 * to verify(). verify() expects three Base64 parts joined by dashes: the licensed data, its
 * SHA256withRSA signature, and a DER or PEM certificate. createCertificate() accepts that
 * certificate only if a PKIX path can be built and validated from it to the embedded root
 * certificate. Only then is the signature checked with its public key.
 */
package run.halo.doc;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import run.halo.appstore.license.LicenseManager;
import run.halo.appstore.license.Licenses;

@Slf4j
public enum CheckLicense {
    /**
     * The enum has no constants, so it cannot be instantiated and serves only as a holder for
     * static methods.
     */
    ;

    /**
     * PEM text of the root certificate, the sole trust anchor for certificate paths; it is parsed
     * again on every call to createCertificate().
     */
    private static final String ROOT_CERT = """
        -----BEGIN CERTIFICATE-----
        MIIF7TCCA9WgAwIBAgIJANHhVlHMJZiHMA0GCSqGSIb3DQEBDAUAMIGSMQswCQYD
        VQQGEwJDTjESMBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEu
        MCwGA1UEChMlTGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEY
        MBYGA1UECxMPTGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwIBcN
        MjQwMjE5MDMyNDQwWhgPMjEyNDAxMjYwMzI0NDBaMIGSMQswCQYDVQQGEwJDTjES
        MBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEuMCwGA1UEChMl
        TGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEYMBYGA1UECxMP
        TGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwggIiMA0GCSqGSIb3
        DQEBAQUAA4ICDwAwggIKAoICAQCz7O1hh3wzg+qnEGRTj8IT2QKln01RrdII3qjV
        g5jCgT1sbH/PSBJbKCk335Feycp11bF7+ot5MP4yaFiZrbJidRrI3O2y6paV50n5
        GMWP14mtiYMYyG6IUUCxlaYJpj3Ma891CsBnP3aPQTxmqQ0kZBBgmyCh0Z2eGC54
        lrK4IRbkNtnIe5k3K96h3d8D5zfkQJ63heYzpFW3LZpH/zz2mE9XkmTzqnfd9w36
        SFmDU172BbkRFuOVMe4A0VK8B+T8fmhgUeDtcIp1PLELCeuKvzwNFnSjJio1NQqM
        rQejO2Rc1anQoM+jJLhVyW3OIciOlQHRe+XuL4OYeF3KWUZ1RrPbOdH2VjIxbWwF
        hRbcmXgqU24NMGfzLm9uqSmUYH/VOl+kdeF8NLlgAyyJBP3b1gELl4k8J422gTzs
        FsM5ADVSbTICBVxjRyiPYkFxe/96TAl1BD9G/46l6zorLCeCoMa1vG+V6Gh52z2V
        Np9rF+LhWGe+5vNWiG8zO8r5GEz5t0z7s4sI85AE8h3Abl1ekqSr5FJeywOvi95L
        0xjjfVZ2UUgZVWVsYkdDGh4+5ElvuvkkA4mUZMylSacBdId+VaeU59Cn3Zfc+lWU
        WaUD1L6ue7BtOspCmC/bE9NiisnlR4d/k8wD1PgDytxFCHGqoKrvYtaQ4EzNZ0Ea
        Jt2EQQIDAQABo0IwQDAdBgNVHQ4EFgQUBiLVtht/p6FePmKEm9RJwywR1SgwDgYD
        VR0PAQH/BAQDAgIEMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQEMBQADggIB
        AFE8yyKiqnWhIQMDX4Gy66sQj9QC/l/Pr5kkIISRvsUmrpt4Go0+5Yn6KyHYBBcP
        UgEH0CcaShOivKzn0hdsCYHuiXKgrbDeRSn+4+NvS/do3GOf14v3+pDUSahyvWwD
        BVhBTl0wue0n6T6tLnmWZNlD3IRgC1+E9sKoRSd5YkVqFDF+9u9khdDcZkYXFbKn
        KXa19H+qpuILD/GHxzVuCsrSQgGKqCMsfO044gry8UUnL7b+hiw2DHf7vf0CmOSF
        Gmsoan6TBKaGLsog1Feu0fvABOZgo9lcD2XYDNlUR4Iutr8qOiuHrui80wCj2OQP
        KRXO6kneUOD3MrRUAif7r+QIAJzLFuz4JQ9nbCPmuzlRLTVlT4qgwIspl4bCoTUn
        c7hutnJz5HYvJcU1WnnNNdv3Nms76GdQy62SGLdgetJNz53L4tG5dmDhTvuOBe2p
        uMi6wrdLwkH1eHzYz7stkN1sEO9/CUXshkY7BfVfa8wFlKemKQcZb7vOf99sFybC
        UnX7NZy1kCE1uVhZNW2hDsTV0vMj8KnT4SQysqkoueNlndHPRJM3I64+Bm5IF5ZN
        5uloJAvnD+t7Lxkv5LUa+btoqCSs4WCoY/5sq9ZkAWTmcRDWBjNv8A0OUMxI2I0r
        fc+jspdsZUBjYdsopgINnmGzfwzI4Oeod3woTJUjMD/K
        -----END CERTIFICATE-----""";

    /**
     * Never throws; an unchecked exception anywhere in the lookup or verification is logged and
     * reported as UNAVAILABLE rather than FREE, so callers can tell a failed check from a missing
     * license.
     */
    public static Status status() {
        try {
            return readStatus();
        } catch (RuntimeException e) {
            log.warn("License provider is unavailable");
            return Status.UNAVAILABLE;
        }
    }

    private static Status readStatus() {
        LicenseManager licenseManager = Licenses.getLicenseManager();
        if (licenseManager == null) {
            log.debug("License manager was not ready.");
            return Status.UNAVAILABLE;
        }
        // An absent code becomes null, which verify() treats as blank, so a missing license yields
        // FREE rather than UNAVAILABLE.
        var licenseCode = licenseManager.getLicenseCode("app-yffxw").orElse(null);
        return verify(licenseCode) ? Status.LICENSED : Status.FREE;
    }

    /**
     * Returns false for blank input, a wrong part count, bad Base64, an untrusted certificate or a
     * signature mismatch; it returns true only when all three parts decode and the signature
     * checks.
     */
    static boolean verify(String licenseCode) {
        if (StringUtils.isBlank(licenseCode)) {
            return false;
        }
        // The limit of -1 keeps trailing empty strings, so "a-b-" gives three parts and "a-b-c-d"
        // gives four and is rejected; an empty part then fails later in decoding or verification.
        var parts = licenseCode.split("-", -1);
        if (parts.length != 3) {
            return false;
        }
        try {
            var decoder = Base64.getDecoder();
            var licenseDataBytes = decoder.decode(parts[0]);
            var signatureBytes = decoder.decode(parts[1]);
            // The certificate is checked against the root before its key is used, so a self-made
            // key pair with any valid signature is rejected.
            var cert = createCertificate(decoder.decode(parts[2]));
            var signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(cert);
            signature.update(licenseDataBytes);
            return signature.verify(signatureBytes);
        } catch (CertificateException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                 | CertPathBuilderException | CertPathValidatorException | SignatureException | InvalidKeyException
                 | IllegalArgumentException e) {
            // ignore this exception
            log.debug("License verification failed");
        }
        return false;
    }

    /**
     * Builds and validates a PKIX path from the supplied certificate to ROOT_CERT; any failure
     * surfaces as one of the declared exceptions or an unchecked one, never as a null return.
     */
    private static Certificate createCertificate(byte[] certBytes)
        throws CertificateException, InvalidAlgorithmParameterException,
        NoSuchAlgorithmException, CertPathBuilderException, CertPathValidatorException {
        var certFactory = CertificateFactory.getInstance("X.509");
        var cert =
            (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
        var rootCert = (X509Certificate) certFactory.generateCertificate(
            new ByteArrayInputStream(ROOT_CERT.getBytes(StandardCharsets.UTF_8))
        );

        // Set.of throws IllegalArgumentException on duplicates, so a supplied certificate equal to
        // the root fails here and verify() returns false.
        Set<X509Certificate> allCerts = Set.of(rootCert, cert);

        // The root is the only trust anchor and carries no name constraints.
        var trustAnchor = new TrustAnchor(rootCert, null);
        var trustAnchors = new HashSet<TrustAnchor>();
        trustAnchors.add(trustAnchor);
        // The selector pins the path's target to the supplied certificate, so the builder cannot
        // return a path that ends at the root itself.
        var selector = new X509CertSelector();
        selector.setCertificate(cert);
        var params = new PKIXBuilderParameters(trustAnchors, selector);

        // disable revocation checks
        params.setRevocationEnabled(false);
        // set validation date to the certificate's validity period
        params.setDate(cert.getNotBefore());
        // add certificate store
        var certStoreParameters = new CollectionCertStoreParameters(allCerts);
        // The in-memory store holds just these two certificates, so only a chain issued directly
        // by the root can be built; no intermediates are available.
        params.addCertStore(CertStore.getInstance("Collection", certStoreParameters));

        // build() throws CertPathBuilderException when no chain to the root exists.
        var certPath = CertPathBuilder.getInstance("PKIX").build(params).getCertPath();
        if (certPath != null) {
            // Validation reuses the same parameters, so it likewise skips revocation and checks
            // validity at the certificate's notBefore date.
            CertPathValidator.getInstance("PKIX").validate(certPath, params);
            return cert;
        }
        // This RuntimeException is not caught by verify(); it propagates and status() reports
        // UNAVAILABLE.
        throw new RuntimeException("Certificate was invalid.");
    }

    /**
     * FREE means no valid license, LICENSED means the signature verified, UNAVAILABLE means the
     * manager was missing or an unchecked error occurred.
     */
    public enum Status {
        FREE, LICENSED, UNAVAILABLE
    }
}
