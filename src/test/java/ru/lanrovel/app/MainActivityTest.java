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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    private static final String CALC = NavPolicy.CALCULATOR;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startShowsHomeScreen() {
        assertNull(find("‹"));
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
        assertEquals(CALC, shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void accidentMemoDialsEmergency() {
        click("Памятка при ДТП");
        assertNotNull(find("Сначала безопасность"));
        click("Набрать 112");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
    }

    @Test
    public void policyCheckOpensOutside() {
        click("Проверить полис");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://nsis.ru/products/osago/check/", view.getDataString());
    }

    @Test
    public void themeSwitchRecoloursAndIsKeptForNextStart() {
        int light = ((TextView) find("ОСАГО под рукой")).getCurrentTextColor();
        click("Тёмная  ☾");
        int dark = ((TextView) find("ОСАГО под рукой")).getCurrentTextColor();
        assertTrue(light != dark);
        controller.pause().stop().destroy();
        start();
        assertNotNull(find("Светлая  ☀"));
        assertEquals(dark, ((TextView) find("ОСАГО под рукой")).getCurrentTextColor());
    }

    @Test
    public void menuRowsDependOnScreenAndRunTheirAction() {
        click("⋮");
        assertNull(find(menu(), "Обновить страницу"));
        click(find(menu(), "Справочник"));
        assertNotNull(find("Справочник без интернета"));
        click(find("⋮"));
        click(find(menu(), "Рассчитать ОСАГО"));
        assertEquals(CALC, shadowOf(web()).getLastLoadedUrl());
        click("⋮");
        click(find(menu(), "Обновить страницу"));
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        click("⋮");
        click(find(menu(), "Открыть в браузере"));
        assertEquals(CALC, shadowOf(activity).getNextStartedActivity().getDataString());
        click("⋮");
        click(find(menu(), "Тёмная тема"));
        assertNotNull(find("Светлая  ☀"));
    }

    @Test
    public void aboutDialogLinksPrivacyPage() {
        click("О приложении и данных");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Автопомощник · 1.5.0", shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://partner-site.example/privacy.html", view.getDataString());
    }

    @Test
    public void backWalksHistoryThenScreensThenCloses() {
        click("Рассчитать ОСАГО");
        shadowOf(web()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        shadowOf(web()).setCanGoBack(false);
        activity.onBackPressed();
        assertNotNull(find("Главная"));
        click("Памятка при ДТП");
        click("‹");
        assertNotNull(find("Главная"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screensComeBackAfterRecreation() {
        click("Рассчитать ОСАГО");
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
        WebViewClient client = shadowOf(web()).getWebViewClient();
        String failed = "https://b2c.pampadu.ru/step";
        client.onPageStarted(web(), failed, null);
        client.onReceivedHttpError(web(), request(failed, false, false, "GET"), status(500));
        client.onReceivedHttpError(web(), request(failed, true, false, "GET"), status(200));
        assertNull(find("Не удалось открыть страницу"));
        client.onReceivedHttpError(web(), request(failed, true, false, "GET"), status(404));
        assertEquals(View.INVISIBLE, web().getVisibility());
        click("Повторить");
        assertEquals(View.VISIBLE, web().getVisibility());
        assertEquals(failed, shadowOf(web()).getLastLoadedUrl());
        client.onReceivedError(web(), request(failed, true, false, "GET"), null);
        click("Открыть в браузере");
        assertEquals(failed, shadowOf(activity).getNextStartedActivity().getDataString());
        click("Офлайн-справочник");
        assertNotNull(find("Справочник без интернета"));
    }

    @Test
    public void fileChooserAnswersThePage() {
        click("Рассчитать ОСАГО");
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");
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
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[] {a}, got.get(1));
        chrome.onShowFileChooser(web(), got::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        open = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertNull(got.get(2));
        shadowOf(web()).getWebViewClient().onPageStarted(web(), "https://example.org/", null);
        chrome.onShowFileChooser(web(), got::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertNull(got.get(3));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void siteSectionsOpenInTheApp() {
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
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webLinksStayGoToTheFormOrLeave() {
        click("Рассчитать ОСАГО");
        WebViewClient client = shadowOf(web()).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web(), request("https://partner-site.example/pdd/", true, true, "GET")));
        assertFalse(client.shouldOverrideUrlLoading(web(), request("https://other.example/", false, true, "GET")));
        for (String calc : new String[] {"https://partner-site.example/osago/kalkulyator/", "https://partner-site.example/#calc"}) {
            client.onPageStarted(web(), "https://partner-site.example/pdd/", null);
            assertTrue(client.shouldOverrideUrlLoading(web(), request(calc, true, false, "GET")));
            assertEquals("Расчёт ОСАГО", title());
            assertEquals(CALC, shadowOf(web()).getLastLoadedUrl());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web(), request("sberpay://pay", true, false, "GET")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://other.example/", true, false, "GET")));
        assertEquals("https://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void openExternalHandlesEachScheme() {
        click("Рассчитать ОСАГО");
        WebViewClient client = shadowOf(web()).getWebViewClient();
        client.shouldOverrideUrlLoading(web(), request("intent://x#Intent;scheme=foo;S.browser_fallback_url=https%3A%2F%2Fexample.org%2F;end", true, true, "GET"));
        assertEquals("https://example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web(), request("intent://pay#Intent;scheme=sberpay;package=ru.bank;end", true, true, "GET"));
        Intent bank = shadowOf(activity).getNextStartedActivity();
        assertEquals("sberpay://pay", bank.getDataString());
        assertEquals("ru.bank", bank.getPackage());
        client.shouldOverrideUrlLoading(web(), request("tel:+70000000000", true, true, "GET"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(web(), request("mailto:help@partner-site.example", true, true, "GET"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(web(), request("file:///etc/hosts", true, true, "GET"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Эту ссылку можно открыть из обычного браузера", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userWindowsAreRoutedAndDownloadsLeave() {
        click("Рассчитать ОСАГО");
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        WebView.WebViewTransport transport = web().new WebViewTransport();
        assertFalse(chrome.onCreateWindow(web(), false, false, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        assertTrue(chrome.onCreateWindow(web(), false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        assertNull(popup.getParent());
        WebViewClient client = shadowOf(popup).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(popup, request("about:blank", true, false, "GET")));
        assertTrue(client.shouldOverrideUrlLoading(popup, request("https://other.example/", true, false, "GET")));
        assertEquals("https://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(web()).getDownloadListener().onDownloadStart("https://partner-site.example/policy.pdf", "", "", "application/pdf", 1);
        assertEquals("https://partner-site.example/policy.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(web()).getDownloadListener().onDownloadStart("blob:https://partner-site.example/1", "", "", "application/pdf", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Для сохранения этого документа"));
    }

    /** The toolbar's screen title: the first muted text of the bar. */
    private String title() {
        View bar = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return ((TextView) bar.findViewWithTag("muted")).getText().toString();
    }

    private void recreate() {
        controller.recreate();
        activity = controller.get();
    }

    private View find(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The shown TextView with this text, or null. */
    static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(String text) {
        click(find(text));
    }

    /** Clicks the view, or the card or row that holds it. */
    static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View menu() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private WebView web() {
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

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
        return new WebResourceResponse("text/html", "UTF-8", code, "Status", null, null);
    }

    private static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] {""}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }
}
