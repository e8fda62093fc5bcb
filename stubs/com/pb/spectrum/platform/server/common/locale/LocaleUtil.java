// Stand-in for the host's locale text helper: locales as language tags such as en-US.
package com.pb.spectrum.platform.server.common.locale;

import java.util.Locale;

public final class LocaleUtil {
    private LocaleUtil() {
    }

    public static String format(Locale locale) {
        return locale == null ? null : locale.toLanguageTag();
    }

    public static Locale parse(String value) {
        return value == null || value.isEmpty() ? null : Locale.forLanguageTag(value);
    }
}
