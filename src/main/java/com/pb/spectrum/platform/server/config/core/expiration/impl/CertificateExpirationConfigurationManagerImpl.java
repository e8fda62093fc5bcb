/*
 * Checks the expiry of one certificate in each of three stores (main, index and cache) and sorts
 * it as OK, Expiring or Expired by its distance from today. Setters fill in each store's location,
 * type, encoded password and optional alias, and they must run before checkExpirations. For each
 * store, checkKeystore decodes the password, loads the store, picks the certificate and turns its
 * notAfter into a LocalDate. It then hands that date to checkExpiration, which decides the state
 * and writes warning or error banners to the log.
 */
package com.pb.spectrum.platform.server.config.core.expiration.impl;

import com.pb.spectrum.common.encryption.CommonPasswordEncodingStrategy;
import com.pb.spectrum.platform.server.config.core.expiration.CertificateExpirationConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the configured keystores to see whether their certificates are close to expiring (within 30 days, or exactly
 * three months, six months or one year away), logging errors and warnings on expiring or expired certificates.
 */
public class CertificateExpirationConfigurationManagerImpl implements CertificateExpirationConfigurationManager {
    private static final Logger logger = LoggerFactory.getLogger(CertificateExpirationConfigurationManagerImpl.class);

    /**
     * Main store settings. The password is held in encoded form and decoded on every check using
     * the algorithm field.
     */
    private String keystoreType;
    private String keystore;
    private String keystorePassword;
    private String truststoreType;
    private String truststore;
    private String truststorePassword;

    /**
     * Index store settings, checked the same way as the main store with indexAlias.
     */
    private String indexkeystoreType;
    private String indexkeystore;
    private String indexkeystorePassword;
    private String indextruststoreType;
    private String indextruststore;
    private String indextruststorePassword;

    /**
     * Cache store settings, checked the same way as the main store with cacheAlias.
     */
    private String cachekeystoreType;
    private String cachekeystore;
    private String cachekeystorePassword;
    private String cachetruststoreType;
    private String cachetruststore;
    private String cachetruststorePassword;

    /**
     * A null alias makes checkKeystore fall back to the first alias in the store.
     */
    private String alias;
    private String indexAlias;
    private String cacheAlias;

    /**
     * Passed to a new CommonPasswordEncodingStrategy on each checkKeystore call, so it must be set
     * before any store is checked.
     */
    private String algorithm;
    private final static String ALGORITHM = "algorithm";

    public void setAlgorithm(String algorithm) {

        this.algorithm = algorithm;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setIndexAlias(String indexAlias) {
        this.indexAlias = indexAlias;
    }

    public void setCacheAlias(String cacheAlias) {
        this.cacheAlias = cacheAlias;
    }

    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public void setTruststoreType(String truststoreType) {
        this.truststoreType = truststoreType;
    }

    public void setTruststore(String truststore) {
        this.truststore = truststore;
    }

    public void setTruststorePassword(String truststorePassword) {
        this.truststorePassword = truststorePassword;
    }

    public void setIndexkeystoreType(String indexkeystoreType) {
        this.indexkeystoreType = indexkeystoreType;
    }

    public void setIndexkeystore(String indexkeystore) {
        this.indexkeystore = indexkeystore;
    }

    public void setIndexkeystorePassword(String indexkeystorePassword) {
        this.indexkeystorePassword = indexkeystorePassword;
    }

    public void setIndextruststoreType(String indextruststoreType) {
        this.indextruststoreType = indextruststoreType;
    }

    public void setIndextruststore(String indextruststore) {
        this.indextruststore = indextruststore;
    }

    public void setIndextruststorePassword(String indextruststorePassword) {
        this.indextruststorePassword = indextruststorePassword;
    }

    public void setCachekeystoreType(String cachekeystoreType) {
        this.cachekeystoreType = cachekeystoreType;
    }

    public void setCachekeystore(String cachekeystore) {
        this.cachekeystore = cachekeystore;
    }

    public void setCachekeystorePassword(String cachekeystorePassword) {
        this.cachekeystorePassword = cachekeystorePassword;
    }

    public void setCachetruststoreType(String cachetruststoreType) {
        this.cachetruststoreType = cachetruststoreType;
    }

    public void setCachetruststore(String cachetruststore) {
        this.cachetruststore = cachetruststore;
    }

    public void setCachetruststorePassword(String cachetruststorePassword) {
        this.cachetruststorePassword = cachetruststorePassword;
    }

    /**
     * checkExpiration returns this state, but checkKeystore ignores it; for a store the outcome is
     * seen only in the log.
     */
    enum State {
        OK, Expiring, Expired
    }

    @Override
    public void checkExpirations() {


        // Each store has its own try block, so a failure in one store does not skip the checks
        // of the others. The truststore fields are not read here.
        try {
            checkKeystore(keystore, keystoreType, keystorePassword, alias);
        } catch (Exception e) {
            logger.error("Exception while checking certificate expirations", e);
        }
        try {
            checkKeystore(indexkeystore, indexkeystoreType, indexkeystorePassword, indexAlias);
        } catch (Exception e) {
            logger.error("Exception while checking certificate expirations", e);
        }
        try {
            checkKeystore(cachekeystore, cachekeystoreType, cachekeystorePassword, cacheAlias);
        } catch (Exception e) {
            logger.error("Exception while checking certificate expirations", e);
        }
    }

    /**
     * Returns without a state, and none is kept between calls, so each invocation reloads the
     * store from disk. An unset location makes new File throw a NullPointerException, which
     * checkExpirations catches and logs like any other failure.
     */
    private void checkKeystore(String location, String type, String password, String alias)
            throws IOException, GeneralSecurityException {

        CommonPasswordEncodingStrategy encryption = new CommonPasswordEncodingStrategy(algorithm);
        // The stored password is encoded, so it has to be decoded before load; loading with the
        // raw value would fail on the password check.
        password = encryption.decode(password);
        File keystoreFile = new File(location);
        // A missing file is logged and skipped rather than thrown, so checkExpirations moves on to
        // the next store.
        if (!keystoreFile.exists()) {
            logger.error("Unable to find keystore: " + keystoreFile);
            return;
        }
        KeyStore keystore = KeyStore.getInstance(type);
        try (FileInputStream is = new FileInputStream(keystoreFile)) {
            keystore.load(is, password.toCharArray());
        }

        // With no alias set, the first alias in enumeration order is used. An empty store is only
        // warned about, and there is nothing in it to check.
        if (alias == null) {
            // if no alias was specified, then look for the first one
            if (keystore.aliases().hasMoreElements()) {
                alias = keystore.aliases().nextElement();
            } else {
                logger.warn("Unable to find any keys in keystore: {}", keystoreFile);
                return;
            }
        }

        final java.security.cert.Certificate certificate = keystore.getCertificate(alias);
        if (certificate == null) {
            // Thrown rather than logged, so checkExpirations reports it through its catch block
            // for this store.
            throw new IOException(
                    "Unable to find certificate in keystore: alias=" + alias + " keystore=" + keystoreFile);
        }

        // A certificate that is not X.509 makes this cast throw, and checkExpirations catches that
        // and logs it.
        final X509Certificate x509Certificate = (X509Certificate) certificate;

        final Calendar expirationCalendar = Calendar.getInstance();
        expirationCalendar.setTime(x509Certificate.getNotAfter());

        // Calendar months are zero-based, hence the +1. The date comes from the default time zone
        // and drops the time of day, so a certificate is counted as valid through its whole last
        // day.
        LocalDate expirationDate = LocalDate.of(expirationCalendar.get(Calendar.YEAR),
                expirationCalendar.get(Calendar.MONTH) + 1, expirationCalendar.get(Calendar.DAY_OF_MONTH));

        checkExpiration(location, LocalDate.now(), expirationDate);
    }

    /**
     * Takes today as an argument instead of reading the clock, so its result depends only on its
     * inputs; checkKeystore passes LocalDate.now(). Expiring today gives a zero Period, which is
     * not negative, and zero days is within 30, so the result is Expiring.
     */
    State checkExpiration(String location, LocalDate today, LocalDate expirationDate) {

        // see how many days its been expired or until expiring
        Period period = Period.between(today, expirationDate);

        // negative means the expiration date is in the past
        if (period.isNegative()) {

            // Example: a notAfter of yesterday gives a Period of minus one day, so the result is
            // Expired and the log line says one day ago.
            logExpired(location, today, expirationDate);

            return State.Expired;
        } else {

            // 1 year
            LocalDate oneYear = today.plusYears(1L);

            // The one-year, six-month and three-month checks match exact calendar days only. When
            // the target month is shorter, plusMonths clamps to that month's last day, and that is
            // the day that must match.
            if (oneYear.isEqual(expirationDate)) {
                logExpiring(location, today, expirationDate);
                return State.Expiring;
            }

            // 6 months
            LocalDate sixMonths = today.plusMonths(6L);

            if (sixMonths.isEqual(expirationDate)) {
                logExpiring(location, today, expirationDate);
                return State.Expiring;
            }
            // 3 months
            LocalDate threeMonths = today.plusMonths(3L);

            if (threeMonths.isEqual(expirationDate)) {
                logExpiring(location, today, expirationDate);
                return State.Expiring;
            }

            // number of days
            long daysBetween = ChronoUnit.DAYS.between(today, expirationDate);

            // The exact checks above apply only beyond 30 days. A certificate 100 days away that
            // is not exactly three months out gives OK; one 20 days away gives Expiring.
            if (daysBetween <= 30L) {

                logExpiring(location, today, expirationDate);

                return State.Expiring;
            }
        }
        // Logged once per store that passes, so a full clean run writes up to three of these
        // status lines.
        logger.debug("##########################################################");
        logger.info("Certificates status {}", State.OK);
        logger.debug("##########################################################");
        return State.OK;

    }

    private void logExpired(String location, LocalDate today, LocalDate expirationDate) {

        // The arguments are in reverse order to logExpiring, so the count is positive: a
        // certificate that expired five days ago reports 5.
        long duration = ChronoUnit.DAYS.between(expirationDate, today);

        logger.error("##########################################################");
        logger.error("## Certificate expired " + duration + " day(s) ago on " + expirationDate + "!: " + location);
        logger.error("##########################################################");

    }

    private void logExpiring(String location, LocalDate today, LocalDate expirationDate) {

        // number of days
        long duration = ChronoUnit.DAYS.between(today, expirationDate);

        logger.warn("##########################################################");
        logger.warn("## Certificate will expire in " + duration + " day(s) on " + expirationDate + ": " + location);
        logger.warn("##########################################################");

    }

}
