/*
 * Checks NavPolicy's static URL rules with plain JUnit, without an Android runtime. It covers
 * which URLs count as internal, which as the own site and which as calculator links, and which
 * schemes may be handed to other apps.
 */
package ru.lanrovel.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class NavPolicyTest {
    @Test
    public void internalNeedsHttpsNoUserInfoPort443AndAKnownHost() {
        assertTrue(NavPolicy.isInternal("https://partner-site.example/pdd/"));
        // The host is matched without regard to case, and an explicit port 443 is accepted. Any
        // other port, user info (even empty), plain http, a host that only begins with the site
        // name, or an empty host is refused.
        assertTrue(NavPolicy.isInternal("https://PARTNER-SITE.example:443/"));
        assertTrue(NavPolicy.isInternal(NavPolicy.CALCULATOR));
        assertFalse(NavPolicy.isInternal("http://partner-site.example/"));
        assertFalse(NavPolicy.isInternal("https://@partner-site.example/"));
        assertFalse(NavPolicy.isInternal("https://user@partner-site.example/"));
        assertFalse(NavPolicy.isInternal("https://partner-site.example:8443/"));
        assertFalse(NavPolicy.isInternal("https://partner-site.example.evil.org/"));
        assertFalse(NavPolicy.isInternal("https:///pdd/"));
        assertFalse(NavPolicy.isInternal("not a url"));
    }

    @Test
    public void ownSiteExcludesTheCalculatorHost() {
        assertTrue(NavPolicy.isOwnSite("https://partner-site.example/kabinet/"));
        // The calculator URL is internal, but its host is not the own site.
        assertFalse(NavPolicy.isOwnSite(NavPolicy.CALCULATOR));
        assertFalse(NavPolicy.isOwnSite("http://partner-site.example/"));
    }

    @Test
    public void calculatorLinksAreItsPathsAndRootAnchorsOnTheSite() {
        for (String path : new String[] {"/osago/kalkulyator", "/osago/kalkulyator/", "/osago/kalkulyator/index.html",
                "#calc", "/#calc", "/index.html#calculator"}) {
            assertTrue(path, NavPolicy.isCalculatorLink("https://partner-site.example" + path));
        }
        for (String path : new String[] {"/osago/", "/#other", "/pdd/#calc", "/osago/kalkulyator/x"}) {
            assertFalse(path, NavPolicy.isCalculatorLink("https://partner-site.example" + path));
        }
        assertFalse(NavPolicy.isCalculatorLink("https://b2c.pampadu.ru/osago/kalkulyator/"));
        assertFalse(NavPolicy.isCalculatorLink("http://partner-site.example/osago/kalkulyator/"));
    }

    @Test
    public void externalSchemesIgnoreCaseAndAcceptBankWithThreeDigits() {
        Locale before = Locale.getDefault();
        // In the Turkish locale, default lower-casing turns "INTENT" into a dotless ı, so a
        // locale-dependent comparison would fail here; the finally block restores the locale for
        // later tests.
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            for (String s : new String[] {"HTTPS", "http", "Tel", "MAILTO", "INTENT", "sbp", "TinkoffBank", "vtb", "bank123", "bank1234"}) {
                assertTrue(s, NavPolicy.isExternalSchemeAllowed(s));
            }
            // The bank form needs at least three digits after the prefix: bank123 and bank1234
            // pass, while bank12 and names with extra letters before or after fail.
            for (String s : new String[] {null, "", "javascript", "file", "bank12", "xbank123", "bank123x"}) {
                assertFalse(s, NavPolicy.isExternalSchemeAllowed(s));
            }
        } finally {
            Locale.setDefault(before);
        }
    }
}
