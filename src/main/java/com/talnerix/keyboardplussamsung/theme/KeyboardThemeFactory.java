/*
 * Each public lookup rebuilds the theme list from scratch: getAllAvailableThemes parses the
 * built-in XML and then the XML of every package that answers RECEIVER_INTERFACE, all through
 * parseThemes. getCurrentKeyboardTheme and getSelectedKeyboardTheme search that list by id.
 * applyCurrentKeyboardTheme reads the chosen theme's styles through readThemeStyles and readStyle
 * into static fields of KPlusApp and into the theme's colour setters, then settles
 * KPlusApp.selectedTypeface. readStyle writes only the attributes a style declares, so earlier
 * values stay for the rest, and the order of the reads decides which style wins.
 */
package com.talnerix.keyboardplussamsung.theme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.addons.AddOn;
import com.talnerix.keyboardplussamsung.keyboards.KeyboardSupport;
import com.talnerix.keyboardplussamsung.utils.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the keyboard themes: the built-in ones (res/xml/keyboard_themes.xml) and those that
 * installed packages declare, with a receiver that has an intent-filter with the action
 * RECEIVER_INTERFACE and a meta-data RECEIVER_META_DATA pointing at an XML of the same format in
 * that package. Emoji packs are themes whose id contains "emoji".
 */
public class KeyboardThemeFactory {
    private static final String TAG = "KPlus_ThemeFactory";

    public static final String RECEIVER_INTERFACE = "com.talnerix.keyboardplussamsung.KEYBOARD_THEME";
    public static final String RECEIVER_META_DATA = "com.talnerix.keyboardplussamsung.keyboardthemes";

    public static final String DEFAULT_THEME_ID = "ac8ea510-ca66-11e1-9b23-0800200c9a66";

    private static final String XML_THEME_TAG = "KeyboardTheme";
    private static final String[] XML_SCREENSHOTS = {"screenshot1", "screenshot2", "screenshot3", "screenshot4", "screenshot5"};

    /**
     * @return the built-in themes, then those of the installed theme packages.
     */
    public static ArrayList<KeyboardTheme> getAllAvailableThemes(Context context) {
        ArrayList<KeyboardTheme> themes = new ArrayList<KeyboardTheme>();
        // The built-in themes are added first, so when two themes share an id, findTheme returns
        // the built-in one; parseThemes closes the parser itself.
        parseThemes(context, context.getResources().getXml(R.xml.keyboard_themes), themes);

        final PackageManager pm = context.getPackageManager();
        // GET_META_DATA is needed for activityInfo.metaData to be filled in; without it every
        // receiver would be skipped below.
        final List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent(RECEIVER_INTERFACE), PackageManager.GET_META_DATA);
        for (ResolveInfo receiver : receivers) {
            final ActivityInfo info = receiver.activityInfo;
            // A receiver with no meta-data, or whose meta-data value equals INVALID_RES_ID,
            // declares no theme XML and is passed over.
            if (info.metaData == null || info.metaData.getInt(RECEIVER_META_DATA) == AddOn.INVALID_RES_ID) {
                continue;
            }
            try {
                // CONTEXT_IGNORE_SECURITY lets this app open the other package's resources, and
                // the XML's resource ids resolve against that package context, which each of its
                // themes keeps.
                final Context packageContext = context.createPackageContext(info.packageName, Context.CONTEXT_IGNORE_SECURITY);
                parseThemes(packageContext, packageContext.getResources().getXml(info.metaData.getInt(RECEIVER_META_DATA)), themes);
            } catch (Exception e) {
                Log.w(TAG, "Failed to load the themes of the package " + info.packageName, e);
            }
        }
        return themes;
    }

    /**
     * @return the theme stored under settings_key_keyboard_theme_key, or the default theme when none
     * or an unknown id is stored.
     */
    public static KeyboardTheme getCurrentKeyboardTheme(Context context) {
        // Rebuilds the full list on every call, including the package query.
        return getCurrentKeyboardTheme(context, getAllAvailableThemes(context));
    }

    private static KeyboardTheme getCurrentKeyboardTheme(Context context, List<KeyboardTheme> themes) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the preference default is DEFAULT_THEME_ID itself, so the lookup
        // below goes straight to the default theme.
        final String themeId = sp.getString(context.getString(R.string.settings_key_keyboard_theme_key), DEFAULT_THEME_ID);
        KeyboardTheme theme = findTheme(themes, themeId);
        if (theme == null) {
            Log.d(TAG, "No theme with the id " + themeId + ", using the default theme.");
            // The result is still null when no parsed theme has DEFAULT_THEME_ID.
            theme = findTheme(themes, DEFAULT_THEME_ID);
        }
        return theme;
    }

    /**
     * @return the theme with this id, or null.
     */
    public static KeyboardTheme getSelectedKeyboardTheme(Context context, String themeId) {
        return findTheme(getAllAvailableThemes(context), themeId);
    }

    private static KeyboardTheme findTheme(List<KeyboardTheme> themes, String themeId) {
        for (KeyboardTheme theme : themes) {
            // The first match in list order wins.
            if (theme.getId().equals(themeId)) return theme;
        }
        return null;
    }

    /**
     * Loads the current theme into the KPlusApp statics that the keyboard view and its popups
     * read, and picks KPlusApp.selectedTypeface as the font settings say.
     */
    public static KeyboardTheme applyCurrentKeyboardTheme(Context context) {
        final List<KeyboardTheme> themes = getAllAvailableThemes(context);
        final KeyboardTheme theme = getCurrentKeyboardTheme(context, themes);
        Log.d(TAG, "Applying the keyboard theme " + theme.getId());
        final KeyboardTheme defaultTheme = findTheme(themes, DEFAULT_THEME_ID);
        // A reference comparison works because both themes come from the same list.
        if (theme != defaultTheme) {
            // the default theme first, so what a theme package does not declare keeps the default look
            readThemeStyles(context, defaultTheme, theme);
            // Clears any font the default theme's style just loaded, so a font is set only when
            // the selected theme's own style declares textFontTheme.
            KPlusApp.customTypeface = null;
        }
        // Both calls target the same theme, so the colours read from the default theme become the
        // starting values that this read falls back on.
        readThemeStyles(context, theme, theme);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean useThemeFont = sp.getBoolean(context.getString(R.string.settings_theme_font), context.getResources().getBoolean(R.bool.settings_default_use_theme_font));
        // An empty id, or the current theme's own id, means the theme's own font.
        final String customFontId = sp.getString("custom_font_id", "");
        // For example, with the theme font on and no custom font id, the result is the theme's
        // font; when the theme declares none it is null and becomes Typeface.DEFAULT below.
        Typeface typeface = KPlusApp.customTypeface;
        if (!useThemeFont) {
            typeface = Typeface.DEFAULT;
        } else if (!TextUtils.isEmpty(customFontId) && !customFontId.equals(theme.getId())) {
            // the font of another theme, chosen on the font screen
            final KeyboardTheme fontTheme = findTheme(themes, customFontId);
            if (fontTheme != null && fontTheme.getFontAssetsRestId() != AddOn.INVALID_RES_ID) {
                // An unknown font id, or a theme without a font asset, leaves the theme's own font
                // in place; a font that fails to load gives null and so Typeface.DEFAULT.
                typeface = loadFont(fontTheme.getPackageContext(), fontTheme.getPackageContext().getString(fontTheme.getFontAssetsRestId()));
            }
        }
        KPlusApp.selectedTypeface = typeface != null ? typeface : Typeface.DEFAULT;
        return theme;
    }

    /**
     * Three reads in order: the keyboard style through both styleables, then the popup style
     * through the view styleable, so a popup value overrides a keyboard value for the same
     * attribute.
     */
    private static void readThemeStyles(Context context, KeyboardTheme source, KeyboardTheme target) {
        final Context packageContext = source.getPackageContext();
        readStyle(context, packageContext, source.getThemeResId(), R.styleable.AnyKeyboardViewTheme, target);
        readStyle(context, packageContext, source.getThemeResId(), R.styleable.AnyKeyboardViewIconsTheme, target);
        readStyle(context, packageContext, source.getPopupThemeResId(), R.styleable.AnyKeyboardViewTheme, target);
    }

    private static void readStyle(Context context, Context packageContext, int styleResId, int[] localStyleable, KeyboardTheme target) {
        if (styleResId == AddOn.INVALID_RES_ID) return;
        // The styleable is rebuilt with the package's own attribute ids, and attrIdMap maps each
        // of them back to the local R.attr id that the switch below compares against.
        final SparseIntArray attrIdMap = new SparseIntArray(localStyleable.length);
        final int[] remoteStyleable = KeyboardSupport.createBackwardCompatibleStyleable(localStyleable, context, packageContext, attrIdMap);
        final TypedArray a = packageContext.obtainStyledAttributes(styleResId, remoteStyleable);
        // getIndexCount and getIndex cover only the attributes the style actually sets, so any
        // field not named in it keeps the value it already had.
        final int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            final int index = a.getIndex(i);
            // An attribute with no mapping gets 0 from SparseIntArray.get, matches no case and is
            // ignored.
            switch (attrIdMap.get(remoteStyleable[index])) {
                case R.attr.keyNormalBackground:
                    KPlusApp.keyNormal = a.getDrawable(index);
                    break;
                case R.attr.keyFunctionalBackground:
                    KPlusApp.keyFunctional = a.getDrawable(index);
                    break;
                case R.attr.keyActionBackground:
                    KPlusApp.keyAction = a.getDrawable(index);
                    break;
                case R.attr.keyTopRowBackground:
                    KPlusApp.keyTopRow = a.getDrawable(index);
                    break;
                case R.attr.keyTopNavBackground:
                    KPlusApp.keyTopNav = a.getDrawable(index);
                    break;
                case R.attr.keySymBackground:
                    KPlusApp.keySym = a.getDrawable(index);
                    break;
                case R.attr.keyAbcBackground:
                    KPlusApp.keyAbc = a.getDrawable(index);
                    break;
                case R.attr.keySpaceBackground:
                    KPlusApp.keySpace = a.getDrawable(index);
                    break;
                case R.attr.keyBackspaceBackground:
                    KPlusApp.backSpace = a.getDrawable(index);
                    break;
                case R.attr.keyTextColor:
                    // The current colour is the fallback, so a value that is not a colour leaves
                    // the colour unchanged.
                    target.setKeyTextColor(a.getColor(index, target.getKeyTextColor()));
                    break;
                case R.attr.hintTextColor:
                    target.setHintTextColor(a.getColor(index, target.getHintTextColor()));
                    break;
                case R.attr.textFontTheme:
                    // A missing or unloadable font path sets customTypeface to null.
                    KPlusApp.customTypeface = loadFont(packageContext, a.getString(index));
                    break;
                case R.attr.quickBackground:
                    KPlusApp.quickBackround = a.getDrawable(index);
                    break;
                case R.attr.quickCheck1:
                    KPlusApp.quickCheck1 = a.getDrawable(index);
                    break;
                case R.attr.quickCheck2:
                    KPlusApp.quickCheck2 = a.getDrawable(index);
                    break;
                case R.attr.quickCheck3:
                    KPlusApp.quickCheck3 = a.getDrawable(index);
                    break;
                case R.attr.quickCheck4:
                    KPlusApp.quickCheck4 = a.getDrawable(index);
                    break;
                case R.attr.quickButton1:
                    KPlusApp.quickButton1 = a.getDrawable(index);
                    break;
                case R.attr.quickButton2:
                    KPlusApp.quickButton2 = a.getDrawable(index);
                    break;
                case R.attr.quickButton3:
                    KPlusApp.quickButton3 = a.getDrawable(index);
                    break;
                case R.attr.quickFontColor:
                    KPlusApp.quickFontColor = a.getColor(index, KPlusApp.quickFontColor);
                    break;
                case R.attr.quickTitleColor:
                    KPlusApp.quickTitle = a.getColor(index, KPlusApp.quickTitle);
                    break;
                case R.attr.quickSummaryColor:
                    KPlusApp.quickSummary = a.getColor(index, KPlusApp.quickSummary);
                    break;
                case R.attr.quickDividerColor:
                    KPlusApp.quickDivider = a.getColor(index, KPlusApp.quickDivider);
                    break;
                case R.attr.emojiBackground:
                    KPlusApp.emojiBackground = a.getDrawable(index);
                    break;
                case R.attr.emojiFontColor:
                    KPlusApp.emojiFontColor = a.getColor(index, KPlusApp.emojiFontColor);
                    break;
            }
        }
        // The TypedArray goes back to the system pool and must not be read after this.
        a.recycle();
    }

    /**
     * @return the font at this asset path of the package, or null when there is none.
     */
    private static Typeface loadFont(Context packageContext, String assetPath) {
        // Null or empty paths return null without touching the package's assets.
        if (TextUtils.isEmpty(assetPath)) return null;
        try {
            // createFromAsset throws when the asset is missing or unreadable, which the catch
            // turns into null.
            return Typeface.createFromAsset(packageContext.getAssets(), assetPath);
        } catch (Exception e) {
            Log.w(TAG, "Failed to load the font " + assetPath, e);
            return null;
        }
    }

    /**
     * Walks the whole document and turns each KeyboardTheme start tag into one theme; other tags
     * are skipped. An error stops the walk, but the themes added before it stay in the list, and
     * the parser is closed in every case.
     */
    private static void parseThemes(Context packageContext, XmlResourceParser parser, List<KeyboardTheme> themes) {
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG || !XML_THEME_TAG.equals(parser.getName())) continue;
                final String id = parser.getAttributeValue(null, "id");
                // A theme without an id could never be found by findTheme, so it is skipped.
                if (TextUtils.isEmpty(id)) {
                    Log.w(TAG, "A theme without an id in " + packageContext.getPackageName());
                    continue;
                }
                final int[] screenshots = new int[XML_SCREENSHOTS.length];
                for (int i = 0; i < screenshots.length; i++) {
                    // A missing screenshot attribute stores INVALID_RES_ID, which the theme's
                    // hasScreenshot checks test for.
                    screenshots[i] = parser.getAttributeResourceValue(null, XML_SCREENSHOTS[i], AddOn.INVALID_RES_ID);
                }
                // Unset attributes default to sort index 1, INVALID_RES_ID for resources and
                // showHint true.
                themes.add(new KeyboardTheme(packageContext, id,
                        getText(packageContext, parser, "nameResId"),
                        getText(packageContext, parser, "description"),
                        parser.getAttributeIntValue(null, "index", 1),
                        parser.getAttributeResourceValue(null, "themeRes", AddOn.INVALID_RES_ID),
                        parser.getAttributeResourceValue(null, "popupThemeRes", AddOn.INVALID_RES_ID),
                        parser.getAttributeResourceValue(null, "fontNameResId", AddOn.INVALID_RES_ID),
                        parser.getAttributeResourceValue(null, "fontAssetsResId", AddOn.INVALID_RES_ID),
                        parser.getAttributeBooleanValue(null, "showHint", true),
                        parser.getAttributeResourceValue(null, "screenshotIcon", AddOn.INVALID_RES_ID),
                        screenshots));
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to read the themes of " + packageContext.getPackageName(), e);
        } finally {
            parser.close();
        }
    }

    // a string resource of the package, or the attribute's plain text
    private static String getText(Context packageContext, XmlResourceParser parser, String attribute) {
        // A resource reference such as a string resource resolves in the package context;
        // otherwise the attribute's literal text is used, which is null when the attribute is
        // absent.
        final int resId = parser.getAttributeResourceValue(null, attribute, AddOn.INVALID_RES_ID);
        if (resId != AddOn.INVALID_RES_ID) return packageContext.getString(resId);
        return parser.getAttributeValue(null, attribute);
    }
}
