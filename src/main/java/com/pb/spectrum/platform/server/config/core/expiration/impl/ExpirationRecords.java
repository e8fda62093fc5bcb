package com.pb.spectrum.platform.server.config.core.expiration.impl;

import com.g1.dcg.component.ExpirationInfo;

import java.util.Collection;

/**
 * What one expiration check found due: licence modules and product data.
 */
public record ExpirationRecords(Collection<ExpirationInfo> getLicenseRecords, Collection<ExpirationInfo> getRuntimeRecords) {
}
