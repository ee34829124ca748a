/*
 * Drives MainActivity through Robolectric the way a user would. Each test finds views by their
 * exact visible text, clicks them, and checks the resulting screen, the WebView's loaded URL, the
 * started intent, the toast or the dialog. The helpers share the controller and activity fields;
 * start and recreate replace both together, and one test rebuilds them by hand. Each click idles
 * the main looper, so posted work is finished before any assertion. WebView clients are taken from
 * the shadow and called directly with request, status and chooser objects built at the end of the
 * class.
 */
package ru.lanrovel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the app, each through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Aliases the app's calculator URL, so tests compare against the very value the app loads.
     */
    private static final String CALC = NavPolicy.CALCULATOR;
    /**
     * Kept so a test can pause, stop, destroy or recreate the same activity it is checking.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Also called a second time by the theme test, after full teardown, to build a fresh activity
     * without a saved Bundle.
     */
    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startShowsHomeScreen() {
        // A plain start shows no toast, and the back arrow ‹ is absent because home is the root
        // screen.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(find("‹"));
        // find requires the exact text on a shown view, so the theme button's two spaces before
        // the moon sign are part of the match.
        for (String s : new String[] {"⋮", "Тёмная  ☾", "Главная", "Рассчитать ОСАГО", "Справочник", "Билеты ПДД офлайн",
                "Читать ПДД", "Штрафы ПДД", "Личный кабинет", "Памятка при ДТП", "Проверить полис", "Инструменты водителя",
                "Версия 1.5.0 · офлайн-справочник 23.10.2026", "О приложении и данных"}) {
            assertNotNull(s, find(s));
        }
    }

    @Test
    public void heroButtonOpensCalculatorForm() {
        click("Рассчитать ОСАГО");
        assertNotNull(find("Калькулятор ОСАГО"));
        assertNotNull(find("‹"));
        // The form screen loads the calculator URL itself, and the ‹ arrow appears because this is
        // no longer the root screen.
        assertEquals(CALC, shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void accidentMemoDialsEmergency() {
        click("Памятка при ДТП");
        assertNotNull(find("Сначала безопасность"));
        click("Набрать 112");
        // assertStarted pops the next started intent, so each call checks one launch in order.
        assertStarted(Intent.ACTION_DIAL, "tel:112");
    }

    @Test
    public void policyCheckOpensOutside() {
        click("Проверить полис");
        // The policy check goes straight out to a browser intent instead of opening an in-app
        // screen.
        assertStarted(Intent.ACTION_VIEW, "https://nsis.ru/products/osago/check/");
    }

    @Test
    public void themeSwitchRecoloursAndIsKeptForNextStart() {
        // Compares the headline colour before and after the toggle; a different colour proves that
        // views were restyled, not just that the button label changed.
        int light = ((TextView) find("ОСАГО под рукой")).getCurrentTextColor();
        click("Тёмная  ☾");
        int dark = ((TextView) find("ОСАГО под рукой")).getCurrentTextColor();
        assertTrue(light != dark);
        // After destroy, start() builds a new activity with no saved state, so the dark colour
        // seen afterwards must come from storage that outlives the instance.
        controller.pause().stop().destroy();
        start();
        assertNotNull(find("Светлая  ☀"));
        assertEquals(dark, ((TextView) find("ОСАГО под рукой")).getCurrentTextColor());
    }

    @Test
    public void menuRowsDependOnScreenAndRunTheirAction() {
        // On home the menu has no reload row, since there is no page to refresh.
        click("⋮");
        assertNull(find(menu(), "Обновить страницу"));
        // menu() reads the latest popup window, so after each ⋮ click it returns the menu built
        // for the current screen.
        click(find(menu(), "Справочник"));
        assertNotNull(find("Справочник без интернета"));
        click(find("⋮"));
        click(find(menu(), "Рассчитать ОСАГО"));
        assertEquals(CALC, shadowOf(web()).getLastLoadedUrl());
        click("⋮");
        click(find(menu(), "Обновить страницу"));
        // On the calculator screen the menu gains reload and open-in-browser rows; the reload is
        // counted on the shadow, because the URL does not change.
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        click("⋮");
        click(find(menu(), "Открыть в браузере"));
        assertStarted(Intent.ACTION_VIEW, CALC);
        click("⋮");
        // The menu's theme row switches to dark, after which the shown button offers the light
        // theme.
        click(find(menu(), "Тёмная тема"));
        assertNotNull(find("Светлая  ☀"));
    }

    @Test
    public void aboutDialogLinksPrivacyPage() {
        click("О приложении и данных");
        // The latest alert dialog is the one the about row just created.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Автопомощник · 1.5.0", shadowOf(dialog).getTitle().toString());
        // The neutral button sends the privacy page to an outside app rather than a WebView
        // screen.
        click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertStarted(Intent.ACTION_VIEW, "https://partner-site.example/privacy.html");
    }

    @Test
    public void backWalksHistoryThenScreensThenCloses() {
        click("Рассчитать ОСАГО");
        // The shadow has no real history, so setCanGoBack decides the answer. The first back must
        // call goBack once, and the second, with no history, leaves the web screen for home.
        shadowOf(web()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        shadowOf(web()).setCanGoBack(false);
        activity.onBackPressed();
        assertNotNull(find("Главная"));
        click("Памятка при ДТП");
        // The ‹ arrow and system back are separate paths, and both return home; back on home
        // finishes the activity.
        click("‹");
        assertNotNull(find("Главная"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screensComeBackAfterRecreation() {
        click("Рассчитать ОСАГО");
        // Each of the three screen kinds (calculator, memo, library) must come back from saved
        // state with its content and, for the form, its URL.
        recreate();
        assertNotNull(find("ОСАГО онлайн"));
        assertEquals(CALC, shadowOf(web()).getLastLoadedUrl());
        click("‹");
        click("Памятка при ДТП");
        recreate();
        assertNotNull(find("Сначала безопасность"));
        click("‹");
        click("Справочник");
        recreate();
        assertNotNull(find("Справочник без интернета"));
    }

    @Test
    public void pageErrorOffersRetryBrowserAndLibrary() {
        click("Рассчитать ОСАГО");
        // The client is called directly to simulate loading; onPageStarted sets the page that
        // later errors belong to.
        WebViewClient client = shadowOf(web()).getWebViewClient();
        String failed = "https://b2c.pampadu.ru/step";
        client.onPageStarted(web(), failed, null);
        // A 500 for a sub-resource and a 200 for the main frame are both ignored. Only the
        // following main-frame 404 brings up the error screen, which makes the WebView INVISIBLE.
        client.onReceivedHttpError(web(), request(failed, false, false, "GET"), status(500));
        client.onReceivedHttpError(web(), request(failed, true, false, "GET"), status(200));
        assertNull(find("Не удалось открыть страницу"));
        client.onReceivedHttpError(web(), request(failed, true, false, "GET"), status(404));
        assertEquals(View.INVISIBLE, web().getVisibility());
        // Retry shows the WebView again and reloads the failed URL, not the calculator start URL.
        click("Повторить");
        assertEquals(View.VISIBLE, web().getVisibility());
        assertEquals(failed, shadowOf(web()).getLastLoadedUrl());
        // A null error object is passed here, so the handler must bring the error screen back
        // without reading it; this lets the other two buttons be tried.
        client.onReceivedError(web(), request(failed, true, false, "GET"), null);
        click("Открыть в браузере");
        assertStarted(Intent.ACTION_VIEW, failed);
        click("Офлайн-справочник");
        assertNotNull(find("Справочник без интернета"));
    }

    @Test
    public void fileChooserAnswersThePage() {
        click("Рассчитать ОСАГО");
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        // Collects each value the page callback receives, in order, including null for a cancelled
        // or refused choice.
        List<Uri[]> got = new ArrayList<>();
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");
        // Multiple mode must start ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE. Its result
        // carries two URIs in ClipData, which must reach the callback as {a, b}.
        chrome.onShowFileChooser(web(), got::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertTrue(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent many = new Intent();
        many.setClipData(clip);
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, many);
        assertArrayEquals(new Uri[] {a, b}, got.get(0));
        chrome.onShowFileChooser(web(), got::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        open = shadowOf(activity).getNextStartedActivityForResult().intent;
        // In single mode the URI comes from the result's data field, since no clip data is set.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[] {a}, got.get(1));
        chrome.onShowFileChooser(web(), got::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        open = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker still answers the callback, with null, so got now holds three
        // entries.
        shadowOf(activity).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertNull(got.get(2));
        // Once the page has moved to a host outside the site, the chooser is refused at once: the
        // callback gets null and no picker intent is started.
        shadowOf(web()).getWebViewClient().onPageStarted(web(), "https://example.org/", null);
        chrome.onShowFileChooser(web(), got::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertNull(got.get(3));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void siteSectionsOpenInTheApp() {
        // Each row holds a home label, the URL the WebView must load, and the toolbar title shown
        // for it.
        String[][] sections = {
            {"Билеты ПДД офлайн", "https://partner-site.example/pdd/", "Билеты ПДД · без интернета"},
            {"Читать ПДД", "https://partner-site.example/pdd/pravila/", "Правила дорожного движения"},
            {"Штрафы ПДД", "https://partner-site.example/pdd/shtrafy/", "Штрафы и дата актуализации"},
            {"Личный кабинет", "https://partner-site.example/kabinet/", "Личный кабинет"},
            {"Инструменты водителя", "https://partner-site.example/instrumenty/", "Инструменты"}};
        for (String[] section : sections) {
            click(section[0]);
            assertEquals(section[1], shadowOf(web()).getLastLoadedUrl());
            assertEquals(section[2], title());
            click("‹");
        }
        // None of these sections may leave the app; getNextStartedActivity returns null when
        // nothing was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webLinksStayGoToTheFormOrLeave() {
        click("Рассчитать ОСАГО");
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // An internal main-frame link stays in the WebView. A sub-frame request to another host is
        // also left alone, so only main-frame navigation is routed.
        assertFalse(client.shouldOverrideUrlLoading(web(), request("https://partner-site.example/pdd/", true, true, "GET")));
        assertFalse(client.shouldOverrideUrlLoading(web(), request("https://other.example/", false, true, "GET")));
        for (String calc : new String[] {"https://partner-site.example/osago/kalkulyator/", "https://partner-site.example/#calc"}) {
            // onPageStarted resets the current page to a site page before each link. Both
            // calculator forms are then caught: the client returns true, shows the form title and
            // loads CALC.
            client.onPageStarted(web(), "https://partner-site.example/pdd/", null);
            assertTrue(client.shouldOverrideUrlLoading(web(), request(calc, true, false, "GET")));
            assertEquals("Расчёт ОСАГО", title());
            assertEquals(CALC, shadowOf(web()).getLastLoadedUrl());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Without a gesture, a custom-scheme link is swallowed (true) and launches nothing. An
        // ordinary https link to another host is still sent to the browser.
        assertTrue(client.shouldOverrideUrlLoading(web(), request("sberpay://pay", true, false, "GET")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://other.example/", true, false, "GET")));
        assertStarted(Intent.ACTION_VIEW, "https://other.example/");
    }

    @Test
    public void openExternalHandlesEachScheme() {
        click("Рассчитать ОСАГО");
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // With scheme foo, the percent-encoded browser_fallback_url is decoded and opened as a
        // plain view intent.
        client.shouldOverrideUrlLoading(web(), request("intent://x#Intent;scheme=foo;S.browser_fallback_url=https%3A%2F%2Fexample.org%2F;end", true, true, "GET"));
        assertStarted(Intent.ACTION_VIEW, "https://example.org/");
        client.shouldOverrideUrlLoading(web(), request("intent://pay#Intent;scheme=sberpay;package=ru.bank;end", true, true, "GET"));
        Intent bank = shadowOf(activity).getNextStartedActivity();
        assertEquals("sberpay://pay", bank.getDataString());
        assertEquals("ru.bank", bank.getPackage());
        // tel opens the dialer and mailto a compose intent; a file URL starts nothing and shows a
        // toast instead.
        client.shouldOverrideUrlLoading(web(), request("tel:+70000000000", true, true, "GET"));
        assertStarted(Intent.ACTION_DIAL, "tel:+70000000000");
        client.shouldOverrideUrlLoading(web(), request("mailto:help@partner-site.example", true, true, "GET"));
        assertStarted(Intent.ACTION_SENDTO, "mailto:help@partner-site.example");
        client.shouldOverrideUrlLoading(web(), request("file:///etc/hosts", true, true, "GET"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Эту ссылку можно открыть из обычного браузера", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userWindowsAreRoutedAndDownloadsLeave() {
        click("Рассчитать ОСАГО");
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        // One transport is reused for both calls. The first call, without a user gesture, is
        // refused with false, so the transport's WebView is set only by the second.
        WebView.WebViewTransport transport = web().new WebViewTransport();
        assertFalse(chrome.onCreateWindow(web(), false, false, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        assertTrue(chrome.onCreateWindow(web(), false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        // The popup WebView is never attached to the layout; it only catches the first navigation.
        WebView popup = transport.getWebView();
        assertNull(popup.getParent());
        WebViewClient client = shadowOf(popup).getWebViewClient();
        // about:blank stays in the popup, and a real URL goes to the browser. The popup is
        // destroyed by a posted task, hence the looper idle before the check.
        assertFalse(client.shouldOverrideUrlLoading(popup, request("about:blank", true, false, "GET")));
        assertTrue(client.shouldOverrideUrlLoading(popup, request("https://other.example/", true, false, "GET")));
        assertStarted(Intent.ACTION_VIEW, "https://other.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        // A plain https download is handed to the browser. A blob: URL exists only inside the
        // page, so nothing starts and a toast explains instead.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://partner-site.example/policy.pdf", "", "", "application/pdf", 1);
        assertStarted(Intent.ACTION_VIEW, "https://partner-site.example/policy.pdf");
        shadowOf(web()).getDownloadListener().onDownloadStart("blob:https://partner-site.example/1", "", "", "application/pdf", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Для сохранения этого документа"));
    }

    @Test
    public void librarySearchFiltersTitlesInAnyCase() {
        click("Справочник");
        String[] titles = {"Порядок действий после ДТП", "Лимит выплаты по европротоколу", "Расчёт стоимости ОСАГО"};
        for (String t : titles) assertNotNull(t, find(t));
        // The first EditText in the library screen is taken as its search box.
        EditText search = find(activity.getWindow().getDecorView(), EditText.class, v -> true);
        search.setText("дТп");
        assertNotNull(find(titles[0]));
        assertNull(find(titles[1]));
        search.setText("шина");
        assertNull(find(titles[0]));
        assertNotNull(find("Ничего не найдено. Попробуйте другое слово или откройте справочник на сайте."));
    }

    @Test
    public void articleShowsBlocksByKindAndOpensItsPage() {
        click("Справочник");
        click("Порядок действий после ДТП");
        assertEquals("Инструкция", title());
        for (String s : new String[] {"Порядок действий после ДТП", "Обновлено: 23.10.2026 · встроенная копия", "На месте аварии", "Когда звонить 112?"}) {
            assertNotNull(s, find(s));
        }
        TextView source = (TextView) find("Источник: ПДД РФ, п. 2.5, 2.6 и 7.2; Закон об ОСАГО № 40-ФЗ, ст. 11.1. Подробнее: https://partner-site.example/spravochnik/dtp/");
        // The source line must carry exactly one URLSpan, the link to the article's page.
        assertEquals(1, ((Spanned) source.getText()).getSpans(0, source.length(), URLSpan.class).length);
        // The site-version button opens in an in-app web screen on the article's URL, so no
        // outside intent is started.
        click("Открыть актуальную версию на сайте");
        assertEquals("Статья на сайте", title());
        assertEquals("https://partner-site.example/spravochnik/dtp/", shadowOf(web()).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        click("‹");
        click("Справочник");
        // An article about the price calculation opens the calculator form directly instead of an
        // article screen.
        click("Расчёт стоимости ОСАГО");
        assertEquals("Расчёт ОСАГО", title());
        assertEquals(CALC, shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void articlesComeBackOrFallBackToTheLibrary() {
        click("Памятка при ДТП");
        // An article reached from the memo survives recreation, and back from it leads to the
        // library rather than the memo.
        click("Лимиты европротокола — без интернета");
        assertNotNull(find("Лимит выплаты по европротоколу"));
        recreate();
        assertNotNull(find("Лимит выплаты по европротоколу"));
        activity.onBackPressed();
        assertEquals("Справочник без интернета", title());
        click("‹");
        click("Памятка при ДТП");
        click("Порядок действий после ДТП");
        assertNotNull(find("На месте аварии"));
        // Hand-made saved state with an unknown slug must make the activity fall back to the
        // library; the keys "screen" and "slug" must match what the activity saves.
        Bundle saved = new Bundle();
        saved.putString("screen", "article");
        saved.putString("slug", "no-such-guide");
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        activity = controller.get();
        assertEquals("Справочник без интернета", title());
    }

    @Test
    public void offlineCopyAnswersListedSitePagesOnly() throws Exception {
        click("Билеты ПДД офлайн");
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // Listed pages are answered from bundled HTML as UTF-8 text/html. Ticket 17 is answered,
        // while ticket 41, another host, the cabinet, a path with .. and a POST all get null,
        // which lets the WebView load normally.
        WebResourceResponse rules = client.shouldInterceptRequest(web(), request("https://partner-site.example/pdd/pravila/", true, false, "GET"));
        assertEquals("text/html", rules.getMimeType());
        assertEquals("UTF-8", rules.getEncoding());
        assertTrue(read(rules).contains("<h1>Правила дорожного движения</h1>"));
        WebResourceResponse ticket = client.shouldInterceptRequest(web(), request("https://partner-site.example/pdd/bilet-17/", true, false, "GET"));
        assertTrue(read(ticket).contains("<h1>Билеты ПДД ABM и CD</h1>"));
        for (String url : new String[] {"https://b2c.pampadu.ru/pdd/", "https://partner-site.example/kabinet/",
                "https://partner-site.example/pdd/bilet-41/", "https://partner-site.example/pdd/shtrafy/../"}) {
            assertNull(url, client.shouldInterceptRequest(web(), request(url, true, false, "GET")));
        }
        assertNull(client.shouldInterceptRequest(web(), request("https://partner-site.example/pdd/", true, false, "POST")));
    }

    @Test
    public void sitePagesGetBrandFontAndTheme() throws Exception {
        click("Билеты ПДД офлайн");
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // Starting a site page injects a script that sets the page theme to the app's theme, which
        // is light on a fresh start.
        client.onPageStarted(web(), "https://partner-site.example/pdd/", null);
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("OSAGOTheme.set(\"light\")"));
        client.onPageFinished(web(), "https://partner-site.example/pdd/");
        String script = shadowOf(web()).getLastEvaluatedJavascript();
        // Only the first 30 bytes are compared. 30 is a multiple of 3, so their Base64 is exactly
        // the first 40 characters of the whole file's encoding, with no padding.
        byte[] font = new byte[30];
        try (InputStream in = activity.getAssets().open("fonts/RussoOne-Regular.ttf")) {
            assertEquals(font.length, in.read(font));
        }
        assertTrue(script.contains("osago-app-brand") && script.contains("@font-face"));
        assertTrue(script.contains("base64," + Base64.encodeToString(font, Base64.NO_WRAP)));
        // The font placeholder must be fully replaced in the injected script.
        assertFalse(script.contains("{{OSAGO_FONT_DATA}}"));
    }

    private static String read(WebResourceResponse response) throws Exception {
        // Reads the whole body at once; the mime type and encoding are checked separately by the
        // callers.
        return new String(response.getData().readAllBytes(), "UTF-8");
    }

    /** The toolbar's screen title: the first muted text of the bar. */
    private String title() {
        // The root layout is taken as the first child of the content view, and its first child as
        // the toolbar; findViewWithTag then returns the first view tagged "muted" in the bar.
        View bar = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return ((TextView) bar.findViewWithTag("muted")).getText().toString();
    }

    private void assertStarted(String action, String data) {
        // Pops the oldest unread started intent, so consecutive calls check launches in the order
        // they happened.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(data, started.getDataString());
    }

    private void recreate() {
        // recreate passes the saved instance state to a new instance, which then replaces
        // activity.
        controller.recreate();
        activity = controller.get();
    }

    private View find(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The shown TextView with this text, or null. */
    static View find(View root, String text) {
        // contentEquals compares characters, so spanned text still matches a String. Requiring
        // isShown skips views that belong to screens hidden behind the current one.
        return find(root, TextView.class, v -> v.isShown() && text.contentEquals(v.getText()));
    }

    private void click(String text) {
        click(find(text));
    }

    /** Clicks the view, or the card or row that holds it. */
    static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Runs posted tasks so the screen change has finished before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View menu() {
        // Popup windows are tracked by the application shadow; the latest one is the menu just
        // opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private WebView web() {
        // Does not require isShown, because the error test checks the WebView while it is
        // INVISIBLE.
        return find(activity.getWindow().getDecorView(), WebView.class, v -> true);
    }

    /** The first view of this type in the tree that matches, or null. */
    private static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        // Depth-first and pre-order: a parent is tested before its children, and children in index
        // order.
        if (type.isInstance(view) && match.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * isRedirect is always false and the headers are empty; only the URL, frame, gesture and
     * method vary between calls.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static WebResourceResponse status(int code) {
        // Only the status code matters here; the constructor rejects an empty reason phrase, so
        // any word will do.
        return new WebResourceResponse("text/html", "UTF-8", code, "Status", null, null);
    }

    private static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            // One empty accept type means no filter. createIntent returns null, so the app must
            // build its own picker intent, which the chooser test checks as ACTION_OPEN_DOCUMENT.
            public String[] getAcceptTypes() { return new String[] {""}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }
}
