/*
 * Runs a single-activity driver's helper whose screens are built in code: native pages for home,
 * the bundled guide library, single articles and an accident memo, plus one reused WebView for
 * site pages and the quote form. onCreate reads the saved theme, loads the guide list and the
 * offline asset index from assets, builds the toolbar and then restores or opens a screen. Every
 * screen change goes through begin, which records `screen` and clears `content`. Together with
 * `currentUrl` and `articleSlug`, that value is saved for restoration and steers back handling.
 * WebView GET requests for the own site are answered from bundled assets when listed, and links
 * that may not stay in the app go to openExternal. A theme change repaints views by their tags and
 * pushes the theme into the loaded page.
 */
package ru.lanrovel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the whole UI. Views are recreated on each screen change, while the WebView, the palette
 * fields and the navigation state live for the lifetime of the activity.
 */
public final class MainActivity extends Activity {
    // Форма расчёта ОСАГО у партнёра.
    private static final String CALC = "https://b2c.pampadu.ru/index.html#PARTNER_WIDGET_ID";
    /**
     * Request code for the document picker started from onShowFileChooser. onActivityResult
     * matches it to hand the result back to `pendingFiles`.
     */
    private static final int FILE_REQUEST = 71;
    /**
     * Primary button fill in both themes, and the light-theme accent.
     */
    private static final int BLUE = 0xff2468ee;

    /**
     * `offlineAssets` holds site paths such as a page's index.html, read from offline-index.json;
     * offlineResponse serves only these. `popups` keeps the short-lived windows from
     * onCreateWindow so onDestroy can destroy any that are left.
     */
    private final HashSet<String> offlineAssets = new HashSet<>(); private final ArrayList<WebView> popups = new ArrayList<>();
    /**
     * `guides` starts empty, so if guides.json fails to load the library shows its not-found text
     * instead of crashing.
     */
    private JSONArray guides = new JSONArray(); private LinearLayout root, bar; private FrameLayout content; private ProgressBar progress;
    /**
     * `web` is created lazily by ensureWeb and then detached and re-attached rather than rebuilt.
     * `webBrandCss` caches the injected stylesheet after its first build.
     */
    private TextView toolbarTitle; private Button back, themeButton; private ThemedWebView web; private View errorView; private Typeface brandTypeface; private String webBrandCss;
    /**
     * `screen` is one of home, library, article, accident or web. handleBack, showWebError,
     * showMenu and onResume branch on it.
     */
    private String screen = "home", currentUrl = "https://partner-site.example", articleSlug = "";
    /**
     * `backCallback` is typed Object so this field does not name the API 33 callback type on older
     * devices. `pendingFiles` holds at most one open file-chooser request.
     */
    private boolean dark, loadingFailed; private ValueCallback<Uri[]> pendingFiles; private PopupWindow menuPopup; private Object backCallback;

    /**
     * Theme colors, filled by palette() from `dark`. View builders and recolor read them, so
     * palette must run before either.
     */
    private int INK,MUTED,BG,SURFACE,SOFT,ACCENT;
    /**
     * The theme preference is read before super.onCreate so setTheme takes effect for the window.
     * On restore, an unknown or missing screen falls back to home, and an empty slug makes
     * openArticle fall back to the library.
     */
    @Override public void onCreate(Bundle saved){
        dark=getPreferences(MODE_PRIVATE).getBoolean("darkTheme",false);
        setTheme(dark?R.style.AppThemeDark:R.style.AppTheme);
        palette(); super.onCreate(saved);
        brandTypeface=Typeface.createFromAsset(getAssets(),"fonts/RussoOne-Regular.ttf");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        updateSystemBars(); loadGuides(); loadOfflineIndex();
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        bar=new LinearLayout(this); bar.setOrientation(LinearLayout.VERTICAL); bar.setPadding(dp(14),dp(8),dp(14),dp(8)); bar.setBackgroundColor(SURFACE);
        LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        back=button("‹",false,v->handleBack()); back.setTextSize(28); back.setPadding(0,0,0,dp(2)); back.setContentDescription("Назад"); back.setTypeface(Typeface.DEFAULT); row.addView(back,new LinearLayout.LayoutParams(dp(36),dp(44)));
        ImageView mark=new ImageView(this); mark.setImageResource(R.drawable.brand_icon); mark.setContentDescription("Автопомощник"); mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams markParams=new LinearLayout.LayoutParams(dp(44),dp(48)); markParams.setMargins(dp(4),0,dp(10),0); row.addView(mark,markParams);
        LinearLayout titles=new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL);
        TextView t=text("ОСАГО",20,true); t.setMaxLines(1); t.setEllipsize(TextUtils.TruncateAt.END); titles.addView(t);
        TextView app=text("ОНЛАЙН",11,true); app.setTextColor(ACCENT); app.setTag("accent"); app.setLetterSpacing(.08f); titles.addView(app); row.addView(titles,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button more=button("⋮",false,v->showMenu(v)); more.setTextSize(26); more.setPadding(0,0,0,0); more.setContentDescription("Открыть меню"); more.setTypeface(Typeface.DEFAULT); row.addView(more,new LinearLayout.LayoutParams(dp(40),dp(44))); bar.addView(row,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout second=new LinearLayout(this); second.setGravity(Gravity.CENTER_VERTICAL); second.setPadding(dp(4),dp(6),0,0);
        toolbarTitle=text("Главная",12,true); toolbarTitle.setTextColor(MUTED); toolbarTitle.setTag("muted"); toolbarTitle.setMaxLines(1); toolbarTitle.setEllipsize(TextUtils.TruncateAt.END); second.addView(toolbarTitle,new LinearLayout.LayoutParams(0,-2,1));
        themeButton=button("",false,v->toggleTheme()); themeButton.setTextSize(11); themeButton.setPadding(dp(9),dp(4),dp(9),dp(4)); themeButton.setMinHeight(dp(36)); themeButton.setMinimumHeight(dp(36)); updateThemeButton(); second.addView(themeButton,new LinearLayout.LayoutParams(dp(110),dp(38))); bar.addView(second,new LinearLayout.LayoutParams(-1,-2)); root.addView(bar,new LinearLayout.LayoutParams(-1,-2));
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setVisibility(View.GONE); root.addView(progress,new LinearLayout.LayoutParams(-1,dp(3)));
        content=new FrameLayout(this); root.addView(content,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
        if(Build.VERSION.SDK_INT>=30){getWindow().setDecorFitsSystemWindows(false);root.setOnApplyWindowInsetsListener((v,i)->{Insets sys=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());Insets ime=i.getInsets(WindowInsets.Type.ime());v.setPadding(sys.left,sys.top,sys.right,Math.max(sys.bottom,ime.bottom));return i;});}
        if(Build.VERSION.SDK_INT>=33)backCallback=Api33.register(this);
        if(saved!=null&&"web".equals(saved.getString("screen"))) openWeb(saved.getString("url","https://partner-site.example"),"ОСАГО онлайн");
        else if(saved!=null&&"article".equals(saved.getString("screen"))) openArticle(saved.getString("slug",""));
        else if(saved!=null&&"library".equals(saved.getString("screen"))) showLibrary();
        else if(saved!=null&&"accident".equals(saved.getString("screen"))) showAccident();
        else showHome();
    }

    /**
     * Picks each color by `dark`. Only ACCENT reuses BLUE, and only in the light theme.
     */
    private void palette(){
        INK=dark?0xffe5edf8:0xff122944; MUTED=dark?0xffa9bbcf:0xff61748b; BG=dark?0xff101b2a:0xfff5f7fb; SURFACE=dark?0xff19293d:0xffffffff;
        SOFT=dark?0xff20344c:0xffeef3fb; ACCENT=dark?0xff9ac1ff:BLUE;
    }
    /**
     * Light status and navigation bar flags are set only in the light theme, so bar icons stay
     * readable on light backgrounds; dark clears them with 0.
     */
    private void updateSystemBars(){getWindow().setStatusBarColor(SURFACE);getWindow().setNavigationBarColor(BG);getWindow().getDecorView().setSystemUiVisibility(dark?0:(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));}
    /**
     * Repaints a subtree according to each view's tag: card, hero-card, action-icon, primary,
     * muted, accent, or untagged for ink text. WebViews are skipped because their look comes from
     * applyWebTheme and page scripts.
     */
    private void recolor(View view){
        if(view instanceof WebView) return;
        Object tag=view.getTag();
        if("card".equals(tag)) view.setBackground(cardBackground());
        if("hero-card".equals(tag)) view.setBackground(heroBackground());
        if(view instanceof ImageView&&"action-icon".equals(tag)) ((ImageView)view).setColorFilter(ACCENT);
        // Buttons are checked before TextView because Button is a TextView subclass; the else
        // keeps a button from being recolored as ink text.
        if(view instanceof Button){boolean primary="primary".equals(tag);((Button)view).setTextColor(primary?Color.WHITE:ACCENT);view.setBackground(buttonBackground(primary));}
        else if(view instanceof TextView){TextView t=(TextView)view;t.setTextColor("muted".equals(tag)?MUTED:"accent".equals(tag)?ACCENT:INK);t.setLinkTextColor(ACCENT);if(t instanceof EditText){t.setHintTextColor(MUTED);t.setBackgroundTintList(ColorStateList.valueOf(ACCENT));}}
        // The Switch is synced to `dark` before tinting, so any theme switch shows the current
        // state after a toggle.
        if(view instanceof Switch){Switch s=(Switch)view;if(s.isChecked()!=dark)s.setChecked(dark);s.setThumbTintList(ColorStateList.valueOf(ACCENT));s.setTrackTintList(ColorStateList.valueOf(SOFT));}
        // Recurses into every child, so one call on root covers the toolbar and the current page.
        if(view instanceof ViewGroup) for(int i=0;i<((ViewGroup)view).getChildCount();i++) recolor(((ViewGroup)view).getChildAt(i));
    }
    /**
     * Flips and persists the theme, then updates in place without recreating the activity.
     */
    private void toggleTheme(){
        dark=!dark;getPreferences(MODE_PRIVATE).edit().putBoolean("darkTheme",dark).apply();
        setTheme(dark?R.style.AppThemeDark:R.style.AppTheme);
        // palette() runs before recolor because recolor reads the color fields. Root, bar and
        // content are set directly since they carry no tags.
        palette();root.setBackgroundColor(BG);bar.setBackgroundColor(SURFACE);content.setBackgroundColor(BG);recolor(root);
        // The error panel is a ScrollView with a plain background and no tag, so recolor would not
        // change it.
        if(errorView!=null)errorView.setBackgroundColor(BG);
        // The web view gets the new background, darkening choice and site theme, then refreshTheme
        // re-runs configuration handling so the page repaints.
        updateThemeButton();updateSystemBars();if(web!=null){applyWebTheme();web.refreshTheme();}
    }
    /**
     * The label names the theme the tap switches to, not the current one: the dark theme shows the
     * light option.
     */
    private void updateThemeButton(){
        themeButton.setText(dark?"Светлая  ☀":"Тёмная  ☾");
        themeButton.setContentDescription(dark?"Включить светлую тему":"Включить тёмную тему");
    }
    /**
     * Reapplies background and theme for `currentUrl`. It is called at creation and again on every
     * page start, since the darkening choice depends on which site is loaded.
     */
    private void applyWebTheme(){
        web.setBackgroundColor(BG);
        // Algorithmic darkening is allowed only in dark mode on pages where NavPolicy.isOwnSite is
        // false; own pages get the theme through applySiteTheme. Below API 33 nothing is darkened.
        if(Build.VERSION.SDK_INT>=33)Api33.darken(web.getSettings(),dark&&!NavPolicy.isOwnSite(currentUrl));
        applySiteTheme(web,currentUrl);
    }

    /**
     * Reads the whole guides.json asset in 8 KB chunks, then parses it as a UTF-8 JSON array. On
     * any failure `guides` stays as it was and a toast is shown.
     */
    private void loadGuides(){try(InputStream in=getAssets().open("guides.json");ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]b=new byte[8192];for(int n;(n=in.read(b))!=-1;)out.write(b,0,n);guides=new JSONArray(out.toString("UTF-8"));}catch(Exception e){Toast.makeText(this,"Не удалось открыть встроенный справочник",Toast.LENGTH_LONG).show();}}
    /**
     * dp converts density-independent units to pixels and rounds: at density 2.75, dp(14) is
     * round(38.5) = 39. shape gives a filled rounded rectangle with radius dp(14), which most
     * callers then override.
     */
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}    private GradientDrawable shape(int color){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(14));return d;}

    /**
     * The brand flag sets the bundled brand typeface; no bold style is applied.
     */
    private TextView text(String s,float sp,boolean brand){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(INK);t.setLinkTextColor(ACCENT);t.setLineSpacing(dp(3),1);if(brand)t.setTypeface(brandTypeface);return t;}

    /**
     * The tag ("primary" or "button") is what recolor later uses to pick white or accent text and
     * the matching background. Minimum width is cleared and height fixed at 52 dp so short labels
     * keep a uniform touch target.
     */
    private Button button(String s,boolean primary,View.OnClickListener click){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTypeface(brandTypeface);b.setTextSize(14);b.setTextColor(primary?Color.WHITE:ACCENT);b.setTag(primary?"primary":"button");b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(dp(52));b.setMinimumHeight(dp(52));b.setPadding(dp(14),dp(8),dp(14),dp(8));b.setBackground(buttonBackground(primary));b.setOnClickListener(click);return b;}
    /**
     * Primary fill is BLUE in both themes; secondary uses SOFT with a theme-dependent border. Both
     * are wrapped in a ripple for touch feedback.
     */
    private Drawable buttonBackground(boolean primary){GradientDrawable d=shape(primary?BLUE:SOFT);d.setCornerRadius(dp(10));if(!primary)d.setStroke(dp(1),dark?0xff354a63:0xffdfe7f1);return new RippleDrawable(ColorStateList.valueOf(dark?0x3391beff:0x221a73e8),d,null);}
    /**
     * Card background with a larger radius and a border; recolor rebuilds it for views tagged
     * card.
     */
    private Drawable cardBackground(){GradientDrawable d=shape(SURFACE);d.setCornerRadius(dp(18));d.setStroke(dp(1),dark?0xff354a63:0xffdfe7f1);return new RippleDrawable(ColorStateList.valueOf(0x222468ee),d,null);}
    /**
     * Top-left to bottom-right gradient ending in SURFACE. It is not wrapped in a ripple because
     * the hero block is not clickable.
     */
    private Drawable heroBackground(){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{dark?0xff1c3352:0xffe6efff,SURFACE});d.setCornerRadius(dp(22));d.setStroke(dp(1),dark?0xff354a63:0xffd3e1f6);return d;}
    /**
     * Builds one tappable row: tinted icon, title and muted subtitle, and an accent arrow. The
     * icon is hidden from accessibility and the row's description joins title and subtitle, so the
     * row is announced once.
     */
    private void actionCard(LinearLayout p,int icon,String title,String subtitle,View.OnClickListener click){LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);r.setPadding(dp(16),dp(16),dp(14),dp(16));r.setMinimumHeight(dp(82));r.setTag("card");r.setBackground(cardBackground());r.setClickable(true);r.setFocusable(true);r.setOnClickListener(click);ImageView image=new ImageView(this);image.setImageResource(icon);image.setTag("action-icon");image.setColorFilter(ACCENT);image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);r.addView(image,new LinearLayout.LayoutParams(dp(32),dp(32)));LinearLayout titles=new LinearLayout(this);titles.setOrientation(LinearLayout.VERTICAL);titles.setPadding(dp(15),0,dp(10),0);titles.addView(text(title,15,true));TextView d=text(subtitle,12,false);d.setTextColor(MUTED);d.setTag("muted");titles.addView(d);r.addView(titles,new LinearLayout.LayoutParams(0,-2,1));TextView arrow=text("›",26,false);arrow.setTextColor(ACCENT);arrow.setTag("accent");r.addView(arrow);r.setContentDescription(title+", "+subtitle);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,dp(5),0,dp(5));p.addView(r,lp);}
    /**
     * Muted body text with its tag set, so theme toggles keep it muted.
     */
    private void paragraph(LinearLayout p,String s){TextView t=text(s,16,false);t.setTextColor(MUTED);t.setTag("muted");LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,dp(8),0,dp(14));p.addView(t,lp);}
    private void heading(LinearLayout p,String s){TextView t=text(s,23,true);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,dp(22),0,dp(8));p.addView(t,lp);}
    /**
     * Full-width button with vertical margins, appended to the given column.
     */
    private void addButton(LinearLayout p,String label,boolean primary,View.OnClickListener click){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,dp(7),0,dp(7));p.addView(button(label,primary,click),lp);}

    /**
     * Removes a view from its parent if it has one. It allows the single WebView or error panel to
     * be re-added elsewhere without an already-has-a-parent error.
     */
    private void detach(View v){if(v!=null&&v.getParent() instanceof ViewGroup)((ViewGroup)v.getParent()).removeView(v);}
    /**
     * Common entry for every screen. It records the screen, hides back on home, hides progress and
     * the keyboard, and pauses and detaches the WebView before clearing `content`. `errorView` is
     * reset because the clear removed it.
     */
    private void begin(String s,String title){screen=s;toolbarTitle.setText(title);back.setVisibility("home".equals(s)?View.GONE:View.VISIBLE);progress.setVisibility(View.GONE);hideKeyboard();if(web!=null)web.onPause();detach(web);content.removeAllViews();errorView=null;}
    /**
     * Starts a native screen and returns the padded column inside a fill-viewport ScrollView,
     * where callers add their content.
     */
    private LinearLayout nativePage(String s,String title){begin(s,title);ScrollView sv=new ScrollView(this);sv.setFillViewport(true);LinearLayout p=new LinearLayout(this);p.setOrientation(LinearLayout.VERTICAL);p.setPadding(dp(20),dp(12),dp(20),dp(30));sv.addView(p);content.addView(sv,new FrameLayout.LayoutParams(-1,-1));return p;}
    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    private void hideKeyboard(){View focus=getCurrentFocus();if(focus!=null){InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);imm.hideSoftInputFromWindow(focus.getWindowToken(),0);}}
    /**
     * Builds the home screen: a hero block whose primary button opens the quote form, then action
     * cards leading to the library, site sections in the WebView, the accident memo and an outside
     * checking service, plus an about button.
     */
    private void showHome(){LinearLayout p=nativePage("home","Главная");LinearLayout hero=new LinearLayout(this);hero.setOrientation(LinearLayout.VERTICAL);hero.setPadding(dp(20),dp(23),dp(20),dp(19));hero.setTag("hero-card");hero.setBackground(heroBackground());p.addView(hero,new LinearLayout.LayoutParams(-1,-2));TextView eyebrow=text("ВАШ ПОМОЩНИК В ДОРОГЕ",10,true);eyebrow.setLetterSpacing(.06f);eyebrow.setTextColor(ACCENT);eyebrow.setTag("accent");hero.addView(eyebrow);TextView heroTitle=text("ОСАГО под рукой",27,true);heroTitle.setPadding(0,dp(15),0,dp(4));hero.addView(heroTitle);paragraph(hero,"Сравните цены страховых компаний в одной форме. Выберите полис и получите его на почту.");addButton(hero,"Рассчитать ОСАГО",true,v->openWeb(CALC,"Калькулятор ОСАГО"));heading(p,"Полезно водителю");actionCard(p,R.drawable.action_book,"Справочник","62 инструкции без интернета",v->showLibrary());actionCard(p,R.drawable.action_pdd,"Билеты ПДД офлайн","ABM и CD · 1600 вопросов с пояснениями",v->openWeb("https://partner-site.example/pdd/","Билеты ПДД · без интернета"));actionCard(p,R.drawable.action_rules,"Читать ПДД","Встроенный текст с поиском",v->openWeb("https://partner-site.example/pdd/pravila/","Правила дорожного движения"));actionCard(p,R.drawable.action_fines,"Штрафы ПДД","Встроенный справочник с датой проверки",v->openWeb("https://partner-site.example/pdd/shtrafy/","Штрафы и дата актуализации"));actionCard(p,R.drawable.action_user,"Личный кабинет","Прогресс подготовки к экзамену",v->openWeb("https://partner-site.example/kabinet/","Личный кабинет"));actionCard(p,R.drawable.action_accident,"Памятка при ДТП","Порядок действий — даже без сети",v->showAccident());actionCard(p,R.drawable.action_check,"Проверить полис","Официальный сервис НСИС",v->openExternal("https://nsis.ru/products/osago/check/"));actionCard(p,R.drawable.action_tools,"Инструменты водителя","Проверки и полезные сервисы",v->openWeb("https://partner-site.example/instrumenty/","Инструменты"));paragraph(p,"Билеты ABM и CD, пояснения, рисунки, правила, справочник штрафов и памятка доступны без интернета. Прогресс сохраняется в приложении. Для расчёта ОСАГО, проверки полиса, входа и синхронизации кабинета нужна сеть. Встроенная база от 23.10.2026; обновляется вместе с APK.");TextView v=text("Версия 1.5.0 · офлайн-справочник 23.10.2026",13,false);v.setTextColor(MUTED);v.setTag("muted");p.addView(v);addButton(p,"О приложении и данных",false,x->showAbout());}
    /**
     * The search field is created after palette(), so it is recolored once right away to pick up
     * hint and tint colors. Every text change re-renders the results from scratch.
     */
    private void showLibrary(){LinearLayout p=nativePage("library","Справочник без интернета");paragraph(p,"Найдите инструкцию по своей ситуации. Внутри каждой статьи указана её дата обновления.");EditText q=new EditText(this);q.setSingleLine(true);q.setTextSize(17);q.setHint("Например: КБМ, выплата, покупка");q.setContentDescription("Поиск по справочнику");recolor(q);p.addView(q,new LinearLayout.LayoutParams(-1,dp(58)));LinearLayout results=new LinearLayout(this);results.setOrientation(LinearLayout.VERTICAL);p.addView(results);renderGuides(results,"");q.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){renderGuides(results,s.toString());}public void afterTextChanged(Editable s){}});}
    /**
     * Case-insensitive substring match on titles, using the ROOT locale. An empty or blank query
     * trims to "", which every title contains, so all guides are listed. Entries that are not
     * objects are skipped, and with zero matches a hint paragraph is shown.
     */
    private void renderGuides(LinearLayout list,String raw){list.removeAllViews();String query=raw.trim().toLowerCase(Locale.ROOT);int count=0;for(int i=0;i<guides.length();i++){JSONObject item=guides.optJSONObject(i);if(item==null)continue;if(!item.optString("title").toLowerCase(Locale.ROOT).contains(query))continue;count++;String slug=item.optString("slug");addButton(list,item.optString("title"),false,v->openArticle(slug));}if(count==0)paragraph(list,"Ничего не найдено. Попробуйте другое слово или откройте справочник на сайте.");}
    /**
     * Finds the guide by exact slug with a linear scan. If it is missing, the library is shown. If
     * the guide's url is a calculator link per NavPolicy, the quote form opens instead. Blocks
     * render by kind: heading, question, or a selectable paragraph. For "source", the autolink
     * mask is set before setText again, so links are detected on the text as it is set.
     */
    private void openArticle(String slug){JSONObject item=null;for(int i=0;i<guides.length();i++){JSONObject candidate=guides.optJSONObject(i);if(candidate!=null&&slug.equals(candidate.optString("slug"))){item=candidate;break;}}if(item==null){showLibrary();return;}if(NavPolicy.isCalculatorLink(item.optString("url"))){openWeb(CALC,"Расчёт ОСАГО");return;}articleSlug=slug;LinearLayout p=nativePage("article","Инструкция");heading(p,item.optString("title"));paragraph(p,"Обновлено: "+item.optString("updated")+" · встроенная копия");JSONArray blocks=item.optJSONArray("blocks");if(blocks!=null)for(int i=0;i<blocks.length();i++){JSONObject block=blocks.optJSONObject(i);if(block==null)continue;String value=block.optString("text");if("heading".equals(block.optString("kind")))heading(p,value);else if("question".equals(block.optString("kind")))p.addView(text(value,18,true));else{TextView t=text(value,16,false);t.setTextIsSelectable(true);if("source".equals(block.optString("kind"))){t.setTextSize(14);t.setAutoLinkMask(Linkify.WEB_URLS);t.setText(value);}LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,dp(6),0,dp(9));p.addView(t,lp);}}String link=item.optString("url");addButton(p,"Открыть актуальную версию на сайте",true,v->openWeb(link,"Статья на сайте"));}

    /**
     * Static memo. The two guide buttons pass fixed slugs to openArticle, which falls back to the
     * library if guides.json lacks them. The call button goes through openExternal, which maps
     * tel: to the dialer.
     */
    private void showAccident(){LinearLayout p=nativePage("accident","Памятка при ДТП");heading(p,"Сначала безопасность");paragraph(p,"1. Остановитесь, включите аварийную сигнализацию и выставьте знак.\n\n2. Проверьте пострадавших. При необходимости звоните 112 и выполняйте указания служб.\n\n3. Зафиксируйте положение машин, знаки, разметку и повреждения. Обменяйтесь данными с другим водителем.");addButton(p,"Набрать 112",true,v->openExternal("tel:112"));heading(p,"Проверьте способ оформления");paragraph(p,"Европротокол требует соблюдения условий: два взаимодействовавших транспортных средства, ОСАГО у обоих владельцев, вред только этим транспортным средствам. Разногласия и способ фиксации влияют на доступный лимит. Если условия не выполнены или есть сомнения, получите указания полиции.");addButton(p,"Лимиты европротокола — без интернета",false,v->openArticle("limit-vyplaty-po-evroprotokolu"));addButton(p,"Порядок действий после ДТП",false,v->openArticle("dtp"));paragraph(p,"Обычные фотографии не заменяют подтверждённую фиксацию через предусмотренное приложение. Сохраните документы и не начинайте ремонт, который может помешать осмотру страховщика.");}
    /**
     * Modal about text with a neutral button that hands the privacy page to openExternal rather
     * than the in-app WebView.
     */
    private void showAbout(){new AlertDialog.Builder(this).setTitle("Автопомощник · 1.5.0").setMessage("Приложение партнёрского сайта partner-site.example.\n\nРасчёт и оформление выполняются через Pampadu и выбранного страховщика. Приложение не принимает оплату за полис.\n\nДля расчёта используется веб-форма. Её данные и cookies обрабатываются в отдельном WebView приложения. Сайт использует свою аналитику; отдельные рекламные SDK в приложение не добавлены.\n\nВстроенные билеты ABM и CD (1600 вопросов), пояснения, рисунки, правила, штрафы и 62 инструкции доступны без сети. Прогресс сохраняется в приложении; синхронизация с кабинетом требует интернета. Проверяйте дату материала и актуальные правила перед юридически значимыми действиями.").setPositiveButton("Понятно",null).setNeutralButton("Политика данных",(d,w)->openExternal("https://partner-site.example/privacy.html")).show();}

    /**
     * Creates the WebView once. JavaScript and DOM storage are on, file access is off, and mixed
     * content is refused. Multiple windows are enabled so target-blank links reach onCreateWindow,
     * while script-opened windows are not allowed. The user agent gets an app suffix, and
     * third-party cookies are accepted for this view.
     */
    private void ensureWeb(){if(web!=null)return;web=new ThemedWebView();WebSettings s=web.getSettings();web.setOverScrollMode(View.OVER_SCROLL_NEVER);s.setUseWideViewPort(true);s.setLoadWithOverviewMode(true);applyWebTheme();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(true);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);s.setSafeBrowsingEnabled(true);s.setSupportMultipleWindows(true);s.setJavaScriptCanOpenWindowsAutomatically(false);s.setUserAgentString(s.getUserAgentString()+" OSAGO24Android/1.5.0");CookieManager.getInstance().setAcceptCookie(true);CookieManager.getInstance().setAcceptThirdPartyCookies(web,true);
        // Every request passes through offlineResponse first; null lets the network handle it. For
        // main-frame navigation: calculator links are redirected, internal URLs load here, and
        // anything else goes to openExternal if it is http(s) or user-initiated. Returning true
        // cancels the in-view load in both cases. On finish, `currentUrl` is kept from page start
        // when the main frame failed, so Retry reloads it. Main-frame network errors and HTTP
        // statuses of 400 and up show the error panel.
        web.setWebViewClient(new WebViewClient(){public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){return offlineResponse(request);}public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest req){if(!req.isForMainFrame())return false;String url=req.getUrl().toString();if(NavPolicy.isCalculatorLink(url)){openWeb(CALC,"Расчёт ОСАГО");return true;}if(NavPolicy.isInternal(url))return false;if("https".equalsIgnoreCase(req.getUrl().getScheme())||"http".equalsIgnoreCase(req.getUrl().getScheme())||req.hasGesture())openExternal(url);return true;}public void onPageStarted(WebView view,String url,Bitmap icon){currentUrl=url;applyWebTheme();loadingFailed=false;removeError();progress.setVisibility(View.VISIBLE);progress.setProgress(0);}public void onPageCommitVisible(WebView view,String url){applyWebBrand(view,url);}public void onPageFinished(WebView view,String url){progress.setVisibility(View.GONE);CookieManager.getInstance().flush();if(!loadingFailed)currentUrl=url;rewriteCalculatorLinks(view,url);applyWebBrand(view,url);}public void onReceivedError(WebView view,WebResourceRequest req,WebResourceError err){if(req.isForMainFrame()){loadingFailed=true;showWebError();}}public void onReceivedHttpError(WebView view,WebResourceRequest req,WebResourceResponse res){if(req.isForMainFrame()&&res.getStatusCode()>=400){loadingFailed=true;showWebError();}}});
        // Progress is hidden at 100. New windows are only created for user gestures: a throwaway
        // WebView takes the first real URL, routes it to the calculator or openExternal, and is
        // destroyed in a posted task after the callback returns. The file chooser is refused off
        // internal pages. Any earlier pending callback is answered with null before being
        // replaced, and EXTRA_MIME_TYPES is only added when the first accept type is non-empty. If
        // no picker exists, the callback is completed with null.
        web.setWebChromeClient(new WebChromeClient(){public void onProgressChanged(WebView view,int p){progress.setProgress(p);if(p==100)progress.setVisibility(View.GONE);}public boolean onCreateWindow(WebView view,boolean dialog,boolean gesture,Message message){if(!gesture)return false;final WebView popup=new WebView(MainActivity.this);popups.add(popup);popup.setWebViewClient(new WebViewClient(){public boolean shouldOverrideUrlLoading(WebView host,WebResourceRequest req){String url=req.getUrl().toString();if("about:blank".equals(url))return false;if(NavPolicy.isCalculatorLink(url))openWeb(CALC,"Расчёт ОСАГО");else openExternal(url);root.post(()->{popups.remove(popup);popup.destroy();});return true;}});((WebView.WebViewTransport)message.obj).setWebView(popup);message.sendToTarget();return true;}public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> callback,FileChooserParams params){if(!NavPolicy.isInternal(currentUrl)){callback.onReceiveValue(null);return true;}if(pendingFiles!=null)pendingFiles.onReceiveValue(null);pendingFiles=callback;Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);intent.addCategory(Intent.CATEGORY_OPENABLE);intent.setType("*/*");intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,params.getMode()==WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);String[]accept=params.getAcceptTypes();if(accept!=null&&accept.length>0&&accept[0]!=null&&!accept[0].isEmpty())intent.putExtra(Intent.EXTRA_MIME_TYPES,accept);try{startActivityForResult(intent,FILE_REQUEST);}catch(ActivityNotFoundException e){pendingFiles.onReceiveValue(null);pendingFiles=null;Toast.makeText(MainActivity.this,"На устройстве нет выбора файлов",Toast.LENGTH_LONG).show();}return true;}});
        // Only https downloads are passed on to openExternal; others show a toast suggesting the
        // browser.
        web.setDownloadListener((url,agent,disposition,mime,length)->{if(url.startsWith("https://"))openExternal(url);else Toast.makeText(MainActivity.this,"Для сохранения этого документа откройте расчёт в браузере через меню «Ещё».",Toast.LENGTH_LONG).show();});
    }
    /**
     * Calculator links are normalized to CALC with a fixed title, and non-internal URLs leave the
     * app. begin pauses and detaches the WebView, so it must be re-added, made visible and resumed
     * here before loading. `currentUrl` is set before loadUrl for the theme and error paths.
     */
    private void openWeb(String url,String title){if(NavPolicy.isCalculatorLink(url)){url=CALC;title="Расчёт ОСАГО";}if(!NavPolicy.isInternal(url)){openExternal(url);return;}begin("web",title);ensureWeb();content.addView(web,new FrameLayout.LayoutParams(-1,-1));web.setVisibility(View.VISIBLE);web.onResume();currentUrl=url;web.loadUrl(url);}

    /**
     * Reads a whole asset into memory. Unlike loadGuides, IOException is passed to the caller.
     */
    private byte[] assetBytes(String path)throws IOException{try(InputStream in=getAssets().open(path);ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]b=new byte[8192];for(int n;(n=in.read(b))!=-1;)out.write(b,0,n);return out.toByteArray();}}
    /**
     * Fills `offlineAssets` from a JSON array of paths. If it fails, the set stays empty and every
     * request falls through to the network.
     */
    private void loadOfflineIndex(){try{JSONArray paths=new JSONArray(new String(assetBytes("offline-index.json"),"UTF-8"));for(int i=0;i<paths.length();i++)offlineAssets.add(paths.getString(i));}catch(Exception e){Toast.makeText(this,"Встроенная база недоступна. Онлайн-разделы останутся доступны.",Toast.LENGTH_LONG).show();}}
    /**
     * Serves only GET requests to the own site whose path has no "..", backslash or "//". Ticket
     * paths /pdd/bilet-1 through /pdd/bilet-40 map to /pdd/, and a trailing slash gets index.html:
     * "/pdd/bilet-12/" becomes "/pdd/index.html", while "/pdd/bilet-41" is unchanged. The MIME
     * type comes from the extension; text, JavaScript and JSON get UTF-8. Responses carry no-store
     * and nosniff headers and stream from offline-site plus the path. Any error returns null so
     * the network is used.
     */
    private WebResourceResponse offlineResponse(WebResourceRequest request){if(!"GET".equals(request.getMethod())||!NavPolicy.isOwnSite(request.getUrl().toString()))return null;String path=request.getUrl().getPath();if(path==null||path.contains("..")||path.contains("\\")||path.contains("//"))return null;if(path.matches("/pdd/bilet-([1-9]|[1-3][0-9]|40)(/|/index\\.html)?"))path="/pdd/";if(path.endsWith("/"))path+="index.html";if(!offlineAssets.contains(path))return null;try{String mime;if(path.endsWith(".html"))mime="text/html";else if(path.endsWith(".js"))mime="application/javascript";else if(path.endsWith(".css"))mime="text/css";else if(path.endsWith(".json"))mime="application/json";else if(path.endsWith(".png"))mime="image/png";else if(path.endsWith(".jpg")||path.endsWith(".jpeg"))mime="image/jpeg";else if(path.endsWith(".svg"))mime="image/svg+xml";else if(path.endsWith(".ttf"))mime="font/ttf";else if(path.endsWith(".ico"))mime="image/x-icon";else mime="application/octet-stream";Map<String,String> headers=new HashMap<>();headers.put("Cache-Control","no-store");headers.put("X-Content-Type-Options","nosniff");return new WebResourceResponse(mime,mime.startsWith("text/")||mime.contains("javascript")||mime.contains("json")?"UTF-8":null,200,"OK",headers,getAssets().open("offline-site"+path));}catch(Exception e){return null;}}
    /**
     * Only on own-site URLs. The script also checks the page origin and the OSAGOTheme object
     * before calling it, and JSONObject.quote turns the mode into a JS string literal.
     */
    private void applySiteTheme(WebView host,String url){if(!NavPolicy.isOwnSite(url))return;host.evaluateJavascript("(function(){if(location.origin===\"https://partner-site.example\"&&window.OSAGOTheme)window.OSAGOTheme.set("+JSONObject.quote(dark?"dark":"light")+");}())",null);}
    /**
     * Reapplies the site theme, then injects the brand stylesheet on the internal main host only.
     * The CSS is built once, with the bundled font inlined as base64 in place of its placeholder,
     * and cached. The style element's id makes later calls a no-op, so the calls from both
     * commit-visible and finish add it once per page. Failures are ignored and the page shows
     * unstyled.
     */
    private void applyWebBrand(WebView host,String url){applySiteTheme(host,url);if(!NavPolicy.isInternal(url)||!"partner-site.example".equalsIgnoreCase(Uri.parse(url).getHost()))return;try{if(webBrandCss==null){String font=Base64.encodeToString(assetBytes("fonts/RussoOne-Regular.ttf"),Base64.NO_WRAP);webBrandCss=new String(assetBytes("web-brand.css"),"UTF-8").replace("{{OSAGO_FONT_DATA}}",font);}host.evaluateJavascript("(function(){if(!document.head||document.getElementById('osago-app-brand'))return;var s=document.createElement('style');s.id='osago-app-brand';s.textContent="+JSONObject.quote(webBrandCss)+";document.head.appendChild(s);}())",null);}catch(Exception ignored){}}
    /**
     * The script sets a window flag so it runs once per page. It rewrites same-host https anchors
     * without credentials or non-default ports whose path is the calculator page, or whose path is
     * the root with a #calculator or #calc hash, to CALC, and drops their target. A
     * MutationObserver repeats this for links added later. It is injected only when the URL's host
     * matches the site host; a parse failure skips it.
     */
    private void rewriteCalculatorLinks(WebView host,String url){String script="(function(){if(window.__osagoCalcLinks)return;window.__osagoCalcLinks=true;function fix(){document.querySelectorAll('a[href]').forEach(function(a){try{var u=new URL(a.href,location.href);if(u.protocol!=='https:'||u.hostname!==location.hostname||u.username||u.password||(u.port&&u.port!=='443'))return;var p=u.pathname;if((p==='/osago/kalkulyator'||p==='/osago/kalkulyator/'||p==='/osago/kalkulyator/index.html')||((p==='/'||p==='/index.html')&&(u.hash==='#calculator'||u.hash==='#calc'))){a.href='"+CALC+"';a.removeAttribute('target');}}catch(e){}});}fix();new MutationObserver(fix).observe(document.body,{childList:true,subtree:true});}())";try{if(!"partner-site.example".equalsIgnoreCase(Uri.parse(url).getHost()))return;}catch(Exception ignored){return;}host.evaluateJavascript(script,null);}

    /**
     * refreshTheme feeds the current configuration back through WebView's configuration handling
     * and invalidates, so the view repaints after a theme toggle without recreating it.
     */
    private final class ThemedWebView extends WebView{ThemedWebView(){super(MainActivity.this);}void refreshTheme(){super.onConfigurationChanged(getResources().getConfiguration());invalidate();}}
    /**
     * Holds the API 33 calls: algorithmic darkening and the back-invoked callback. Callers reach
     * them only behind SDK_INT checks. register routes the system back gesture to handleBack and
     * returns the callback so onDestroy can unregister it.
     */
    private static final class Api33{static void darken(WebSettings s,boolean on){s.setAlgorithmicDarkeningAllowed(on);}static Object register(MainActivity a){OnBackInvokedCallback c=a::handleBack;a.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,c);return c;}static void unregister(MainActivity a,Object c){a.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback)c);}}
    /**
     * Removes the error panel and shows the WebView again. It runs on each page start and before
     * retry, back and reload.
     */
    private void removeError(){if(errorView!=null){detach(errorView);errorView=null;}if(web!=null)web.setVisibility(View.VISIBLE);}
    /**
     * Ignored unless the web screen is showing. The WebView is made INVISIBLE rather than removed
     * so it keeps its place and history. Only one panel exists at a time; later errors just keep
     * it. Retry reloads `currentUrl`, and the other buttons open it in the browser or go to the
     * offline library.
     */
    private void showWebError(){if(!"web".equals(screen))return;progress.setVisibility(View.GONE);if(web!=null)web.setVisibility(View.INVISIBLE);if(errorView!=null)return;ScrollView sv=new ScrollView(this);sv.setBackgroundColor(BG);LinearLayout p=new LinearLayout(this);p.setOrientation(LinearLayout.VERTICAL);p.setPadding(dp(24),dp(30),dp(24),dp(30));sv.addView(p);heading(p,"Не удалось открыть страницу");paragraph(p,"Проверьте интернет. Справочник и памятка при ДТП доступны без сети.");addButton(p,"Повторить",true,v->{removeError();web.loadUrl(currentUrl);});addButton(p,"Открыть в браузере",false,v->openExternal(currentUrl));addButton(p,"Офлайн-справочник",false,v->showLibrary());errorView=sv;content.addView(sv,new FrameLayout.LayoutParams(-1,-1));}

    /**
     * Rejects schemes not allowed by NavPolicy. For intent: URLs, only the parsed data URI is
     * used: if its scheme is allowed, it is relaunched as a browsable VIEW, keeping only the
     * target package. Otherwise an https browser_fallback_url is tried, and then a toast is shown.
     * tel maps to DIAL, mailto to SENDTO, and anything else to VIEW. Any exception, including no
     * matching app, ends in a toast.
     */
    private void openExternal(String url){try{Uri uri=Uri.parse(url);String scheme=uri.getScheme();if(!NavPolicy.isExternalSchemeAllowed(scheme)){Toast.makeText(this,"Эту ссылку можно открыть из обычного браузера",Toast.LENGTH_SHORT).show();return;}if("intent".equalsIgnoreCase(scheme)){Intent parsed=Intent.parseUri(url,Intent.URI_INTENT_SCHEME);Uri target=parsed.getData();if(target!=null&&NavPolicy.isExternalSchemeAllowed(target.getScheme())){Intent view=new Intent(Intent.ACTION_VIEW,target);view.addCategory(Intent.CATEGORY_BROWSABLE);if(parsed.getPackage()!=null)view.setPackage(parsed.getPackage());try{startActivity(view);return;}catch(ActivityNotFoundException ignored){}}String fallback=parsed.getStringExtra("browser_fallback_url");if(fallback!=null&&fallback.startsWith("https://")){startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(fallback)));return;}Toast.makeText(this,"Откройте расчёт в браузере или установите приложение банка",Toast.LENGTH_LONG).show();return;}String action="tel".equalsIgnoreCase(scheme)?Intent.ACTION_DIAL:("mailto".equalsIgnoreCase(scheme)?Intent.ACTION_SENDTO:Intent.ACTION_VIEW);Intent intent=new Intent(action,uri);intent.addCategory(Intent.CATEGORY_BROWSABLE);startActivity(intent);}catch(Exception e){Toast.makeText(this,"Не найдено приложение для этой ссылки. Попробуйте открыть расчёт в браузере.",Toast.LENGTH_LONG).show();}}
    /**
     * One menu entry. Tapping dismisses the popup and clears `menuPopup` before running the
     * action, so an action that opens a new screen never sees a stale popup. A null subtitle
     * leaves out the second line and its description part.
     */
    private void menuRow(LinearLayout parent,PopupWindow popup,String label,String title,String subtitle,Runnable action){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(12),dp(10),dp(12),dp(10));row.setMinimumHeight(dp(58));row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x221a73e8),shape(SURFACE),null));TextView icon=text(label,20,true);icon.setTextColor(ACCENT);icon.setGravity(Gravity.CENTER);icon.setBackground(shape(SOFT));row.addView(icon,new LinearLayout.LayoutParams(dp(36),dp(36)));LinearLayout texts=new LinearLayout(this);texts.setOrientation(LinearLayout.VERTICAL);texts.setPadding(dp(12),0,0,0);texts.addView(text(title,15,true));if(subtitle!=null){TextView sub=text(subtitle,11,false);sub.setTextColor(MUTED);sub.setPadding(0,dp(3),0,0);texts.addView(sub);}row.addView(texts,new LinearLayout.LayoutParams(0,-2,1));row.setContentDescription(title+(subtitle==null?"":", "+subtitle));row.setFocusable(true);row.setClickable(true);row.setOnClickListener(v->{popup.dismiss();menuPopup=null;action.run();});parent.addView(row,new LinearLayout.LayoutParams(-1,-2));}
    /**
     * Dismisses any open menu first, so only one popup exists. The width is the smaller of 312 dp
     * and the root width minus 24 dp. The height is capped at the larger of 144 dp and the space
     * below the bar: at density 1 with root 800 and bar 120, space is 648, so a menu measuring 700
     * is limited to 648 and scrolls. Open-in-browser and reload rows appear only on the web
     * screen.
     */
    private void showMenu(View anchor){if(menuPopup!=null)menuPopup.dismiss();PopupWindow popup=new PopupWindow(this);menuPopup=popup;LinearLayout menu=new LinearLayout(this);menu.setOrientation(LinearLayout.VERTICAL);menu.setPadding(dp(8),dp(8),dp(8),dp(8));TextView title=text("Автопомощник",12,true);title.setTextColor(MUTED);title.setPadding(dp(14),dp(8),dp(14),dp(14));menu.addView(title);menuRow(menu,popup,"⌂","Главная",null,this::showHome);menuRow(menu,popup,"▤","Рассчитать ОСАГО","Форма Pampadu",()->openWeb(CALC,"Расчёт ОСАГО"));menuRow(menu,popup,"≡","Справочник","62 инструкции без интернета",this::showLibrary);menuRow(menu,popup,"✓","Билеты ПДД офлайн","ABM и CD · 1600 вопросов",()->openWeb("https://partner-site.example/pdd/","Билеты ПДД · без интернета"));menuRow(menu,popup,"▣","Читать ПДД","Правила, поиск и оглавление",()->openWeb("https://partner-site.example/pdd/pravila/","Правила дорожного движения"));menuRow(menu,popup,"₽","Штрафы ПДД","Суммы, статьи КоАП и дата актуализации",()->openWeb("https://partner-site.example/pdd/shtrafy/","Штрафы и дата актуализации"));menuRow(menu,popup,"◎","Личный кабинет","Прогресс изучения ПДД",()->openWeb("https://partner-site.example/kabinet/","Личный кабинет"));menuRow(menu,popup,"◐",dark?"Светлая тема":"Тёмная тема","Выбор сохраняется",this::toggleTheme);if("web".equals(screen)){menuRow(menu,popup,"↗","Открыть в браузере",null,()->openExternal(currentUrl));menuRow(menu,popup,"↻","Обновить страницу",null,()->{if(web!=null){removeError();web.reload();}});}menuRow(menu,popup,"ⓘ","О приложении","Версия 1.5.0",this::showAbout);ScrollView scroll=new ScrollView(this);scroll.setFillViewport(false);scroll.addView(menu);popup.setContentView(scroll);popup.setWidth(Math.min(dp(312),root.getWidth()-dp(24)));popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);int space=Math.max(dp(144),root.getHeight()-bar.getHeight()-dp(32));menu.measure(View.MeasureSpec.makeMeasureSpec(popup.getWidth(),View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));if(menu.getMeasuredHeight()>space)popup.setHeight(space);GradientDrawable background=shape(SURFACE);background.setCornerRadius(dp(22));background.setStroke(dp(1),dark?0xff2c4059:0xffdbe6f5);popup.setBackgroundDrawable(background);popup.setElevation(dp(18));popup.setFocusable(true);popup.setOutsideTouchable(true);popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);scroll.setClipToOutline(true);scroll.setBackground(background);popup.showAsDropDown(anchor,0,dp(10),Gravity.END);}

    /**
     * On the web screen, WebView history is used first. Otherwise an article returns to the
     * library, other non-home screens go home, and home finishes the activity.
     */
    private void handleBack(){if("web".equals(screen)&&web!=null&&web.canGoBack()){removeError();web.goBack();return;}if("article".equals(screen))showLibrary();else if(!"home".equals(screen))showHome();else finish();}
    /**
     * Routes the legacy back key through the same logic as the API 33 callback.
     */
    @Override public void onBackPressed(){handleBack();}
    /**
     * Saves the three values that onCreate reads back to rebuild the screen.
     */
    @Override protected void onSaveInstanceState(Bundle outState){super.onSaveInstanceState(outState);outState.putString("screen",screen);outState.putString("url",currentUrl);outState.putString("slug",articleSlug);}
    /**
     * Handles only the file request while a callback is waiting. Multiple picks come from
     * ClipData, a single pick from getData, and a cancel or empty result gives null. The callback
     * is answered and cleared in every case.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==FILE_REQUEST&&pendingFiles!=null){Uri[]uris=null;if(result==RESULT_OK&&data!=null){ClipData clip=data.getClipData();if(clip!=null){uris=new Uri[clip.getItemCount()];for(int i=0;i<uris.length;i++)uris[i]=clip.getItemAt(i).getUri();}else if(data.getData()!=null)uris=new Uri[]{data.getData()};}pendingFiles.onReceiveValue(uris);pendingFiles=null;}}
    /**
     * Closes the menu, pauses the WebView and writes cookies to storage when the activity leaves
     * the foreground.
     */
    @Override protected void onPause(){super.onPause();if(menuPopup!=null){menuPopup.dismiss();menuPopup=null;}if(web!=null)web.onPause();CookieManager.getInstance().flush();}
    /**
     * Resumes the WebView only on the web screen, since native screens keep it paused and
     * detached.
     */
    @Override protected void onResume(){super.onResume();if(web!=null&&"web".equals(screen))web.onResume();}
    /**
     * Completes a pending chooser with null, unregisters the back callback, and destroys leftover
     * popups and the main WebView before super.onDestroy.
     */
    @Override protected void onDestroy(){if(pendingFiles!=null){pendingFiles.onReceiveValue(null);pendingFiles=null;}if(Build.VERSION.SDK_INT>=33&&backCallback!=null)Api33.unregister(this,backCallback);for(WebView v:popups)v.destroy();popups.clear();if(web!=null){detach(web);web.stopLoading();web.destroy();web=null;}super.onDestroy();}
}
