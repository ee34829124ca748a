/*
 * Classifies URLs for in-app navigation and never throws, since any parse failure yields false.
 * isInternal accepts only https URLs with no user info, no port other than 443, and a host equal
 * to the site host or the second fixed host. isOwnSite and isCalculatorLink first require
 * isInternal, then narrow to the site host; isCalculatorLink also matches fixed paths or a root
 * page with a calculator fragment. isExternalSchemeAllowed checks a bare scheme against a fixed
 * allowlist.
 */
package ru.lanrovel.app;

import java.net.URI;
import java.util.Locale;

public final class NavPolicy {
    private NavPolicy() {
    }

    public static final String SITE_HOST = "partner-site.example";
    public static final String SITE = "https://" + SITE_HOST;
    public static final String CALCULATOR =
            "https://b2c.pampadu.ru/index.html#PARTNER_WIDGET_ID";

    public static boolean isOwnSite(String url) {
        if (!isInternal(url)) return false;
        try {
            URI u = new URI(url);
            return SITE_HOST.equalsIgnoreCase(u.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isInternal(String url) {
        try {
            URI u = new URI(url);
            String host = u.getHost();
            if (!"https".equalsIgnoreCase(u.getScheme())) return false;
            if (u.getRawUserInfo() != null) return false;
            if (u.getPort() != -1 && u.getPort() != 443) return false;
            if (host == null) return false;
            return SITE_HOST.equalsIgnoreCase(host)
                    || "b2c.pampadu.ru".equalsIgnoreCase(host);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isCalculatorLink(String url) {
        if (!isInternal(url)) return false;
        try {
            URI u = new URI(url);
            if (!SITE_HOST.equalsIgnoreCase(u.getHost())) return false;

            String path = u.getPath();
            String fragment = u.getFragment();

            if ("/osago/kalkulyator".equals(path)
                    || "/osago/kalkulyator/".equals(path)
                    || "/osago/kalkulyator/index.html".equals(path)) {
                return true;
            }
            // Root page with a calculator anchor
            if ((path == null || path.isEmpty() || "/".equals(path)
                    || "/index.html".equals(path))
                    && ("calculator".equals(fragment) || "calc".equals(fragment))) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isExternalSchemeAllowed(String scheme) {
        if (scheme == null) return false;
        // Locale.ROOT keeps lowercasing independent of the device locale.
        String s = scheme.toLowerCase(Locale.ROOT);
        return s.equals("https")
                || s.equals("http")
                || s.equals("tel")
                || s.equals("mailto")
                || s.equals("intent")
                || s.equals("sbp")
                || s.equals("sberpay")
                || s.equals("mirpay")
                || s.equals("tinkoffbank")
                || s.equals("tbank")
                || s.equals("alfabank")
                || s.equals("vtb")
                || s.matches("bank[0-9]{3,}");
    }
}
