package ru.lanrovel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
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
