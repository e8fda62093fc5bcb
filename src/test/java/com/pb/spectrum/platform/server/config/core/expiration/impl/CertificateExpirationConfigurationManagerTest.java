/*
 * Checks the certificate expiration manager, which inspects three keystores (main, index and
 * cache), each set by path, type, encoded password and an optional alias. checkExpirations writes
 * its findings to System.err, which logOf captures as a string. The stores are created with the
 * JDK's keytool, so expired, soon-expiring and valid certificates exist without any fixture files.
 * The test shows that a missing store, an unknown alias or an empty store is reported and the
 * remaining stores are still checked. A second test fixes the rule that maps an expiry date to
 * Expired, Expiring or OK.
 */
package com.pb.spectrum.platform.server.config.core.expiration.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.common.encryption.CommonPasswordEncodingStrategy;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.expiration.impl.CertificateExpirationConfigurationManagerImpl.State;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateExpirationConfigurationManagerTest {
    private final CertificateExpirationConfigurationManagerImpl certificates =
            ServerContext.bean("certificateExpirationConfigurationManager", CertificateExpirationConfigurationManagerImpl.class);

    /**
     * Runs keytool to create a PKCS12 file holding one EC key pair, aliased and named after the
     * store. Its certificate starts at the relative startDate and is valid for validityDays. With
     * "-20d" and 10 days it ended about 10 days ago. With "-1d" and 11 days it ends about 10 days
     * from now, which matches the "will expire in 10 day(s)" line. A non-zero keytool exit fails
     * the test.
     */
    private static String keyStore(Path dir, String name, String startDate, int validityDays) throws Exception {
        String file = dir.resolve(name + ".p12").toString();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", name, "-keyalg", "EC", "-dname", "CN=" + name, "-startdate", startDate, "-validity", String.valueOf(validityDays),
                "-keystore", file, "-storetype", "PKCS12", "-storepass", "secret123", "-keypass", "secret123").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return file;
    }

    @Test
    void theThreeKeyStoresAreCheckedAndAMissingOneIsReportedWithoutStoppingTheRest(@TempDir Path dir) throws Exception {
        // The setters take the encoded form of the password that keytool used for the stores.
        String password = new CommonPasswordEncodingStrategy("SHA-256").encode("secret123");
        // This path is never created, so the main store is the missing one.
        certificates.setKeystore(dir.resolve("missing.p12").toString());
        certificates.setKeystoreType("PKCS12");
        certificates.setKeystorePassword(password);
        certificates.setIndexkeystore(keyStore(dir, "expired", "-20d", 10));
        certificates.setIndexkeystoreType("PKCS12");
        certificates.setIndexkeystorePassword(password);
        certificates.setCachekeystore(keyStore(dir, "expiring", "-1d", 11));
        certificates.setCachekeystoreType("PKCS12");
        certificates.setCachekeystorePassword(password);
        certificates.setCacheAlias("expiring");

        String log = logOf(certificates::checkExpirations);
        assertTrue(log.contains("Unable to find keystore: " + dir.resolve("missing.p12")), log);
        assertTrue(log.contains("ago on") && log.contains("expired.p12"), log);
        assertTrue(log.contains("will expire in 10 day(s)") && log.contains("expiring.p12"), log);

        // The main store now exists, but "nope" is not an alias in it; the other two stores must
        // still be reported.
        certificates.setKeystore(keyStore(dir, "other", "+0d", 400));
        certificates.setAlias("nope");
        log = logOf(certificates::checkExpirations);
        assertTrue(log.contains("Unable to find certificate in keystore: alias=nope"), log);
        assertTrue(log.contains("ago on") && log.contains("will expire in 10 day(s)"), "a failing store does not stop the rest: " + log);
        // Cleared so the later checks do not look for "nope" in the next main stores.
        certificates.setAlias(null);

        KeyStore empty = KeyStore.getInstance("PKCS12");
        // Loading from a null stream gives an empty store, which is saved with the same password
        // as the others.
        empty.load(null, null);
        try (OutputStream out = Files.newOutputStream(dir.resolve("empty.p12"))) {
            empty.store(out, "secret123".toCharArray());
        }
        certificates.setKeystore(dir.resolve("empty.p12").toString());
        log = logOf(certificates::checkExpirations);
        assertTrue(log.contains("Unable to find any keys in keystore: " + dir.resolve("empty.p12")), log);
        // An empty store is reported by name, not turned into the general exception message.
        assertFalse(log.contains("Exception while checking certificate expirations"), log);

        certificates.setKeystore(keyStore(dir, "ok", "+0d", 400));
        assertTrue(logOf(certificates::checkExpirations).contains("Certificates status OK"));
    }

    /**
     * Swaps System.err for an auto-flushing buffer while run executes. The finally block restores
     * the real stream even if run throws, so later output is not swallowed.
     */
    private static String logOf(Runnable run) {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            run.run();
        } finally {
            System.setErr(err);
        }
        return captured.toString();
    }

    @Test
    void aCertificateIsExpiringOnTheDayAYearSixOrThreeMonthsAwayAndWithinThirtyDays() {
        // A fixed date keeps the month and year arithmetic stable. The day before is Expired.
        // Today and up to 30 days ahead are Expiring, and 31 days ahead is OK. Exactly three
        // months, six months or one year ahead is Expiring, while one day past three months or
        // past a year is OK.
        LocalDate today = LocalDate.of(2025, 1, 2);
        assertEquals(List.of(State.Expired, State.Expiring, State.Expiring, State.OK, State.Expiring, State.OK, State.Expiring, State.Expiring, State.OK),
                List.of(today.minusDays(1), today, today.plusDays(30), today.plusDays(31), today.plusMonths(3), today.plusMonths(3).plusDays(1),
                        today.plusMonths(6), today.plusYears(1), today.plusYears(1).plusDays(1))
                        .stream().map(d -> certificates.checkExpiration("store", today, d)).toList());
    }
}
