/*
 * Colors the app's screens, dialogs, toolbars, menus and widgets from one ColorScheme, chosen at
 * construction from the user's light or dark theme settings. Instance methods read slots of their
 * own scheme through themeColor. The static accessors, themeDialog and themeView instead go
 * through static fields that the most recently constructed instance overwrites. A CustomThemer
 * must therefore exist before any static call, and building a new one, as the theme editor does
 * after each edit, switches every later static lookup to the newly chosen scheme. installFactory
 * hooks a LayoutInflater so menu item rows are recolored as they are inflated.
 */
package app.theme2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.view.menu.ListMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.ui.editnote.layout.HorribleLayout;
import fi.albedor.simplejournal.ui.editor.EditorEditText;

import app.crypto2.ViewUtil;
import app.settings.AppSettings;
import app.billing.ProStatusManager;
import logging.AppLogger;
import app.theme3.ColorScheme;
import app.theme3.DarkColorScheme;
import app.theme3.BlackColorScheme;
import app.theme3.SepiaColorScheme;
import app.theme3.LightColorScheme;
import app.theme3.StoredColorScheme;

public class CustomThemer {
    /**
     * Set after the first non-menu inflation error is logged, so later errors from the factory are
     * not logged again.
     */
    private static boolean themeErrorLogged = false;
    private final Activity activity;
    private static int counter = 0;
    private final ColorScheme theme;
    /**
     * Scheme of the most recently constructed instance, read by the static color accessors and by
     * createMenuItemView.
     */
    private static ColorScheme currentTheme;
    /**
     * Most recently constructed instance; themeDialog and themeView delegate to it.
     */
    private static CustomThemer instance;

    private static final AppLogger log = new AppLogger("CustomThemer");

    /**
     * prefs is assigned before chooseTheme because chooseTheme reads the theme settings from it;
     * the last two assignments make this instance the target of all static calls.
     */
    public CustomThemer(Activity activity) {
        this.activity = activity;
        prefs = new AppSettings(activity);
        this.theme = chooseTheme();
        currentTheme = theme;
        instance = this;
    }

    /**
     * Builds ListMenuItemView rows itself (the name is compared ignoring case) so they can be
     * colored, and returns null for every other name so the inflater creates those views its usual
     * way. The colors are captured now, but the painting is posted through a Handler on the
     * calling thread's Looper, so it runs after the current inflation pass, when the row's child
     * views exist.
     */
    private static View createMenuItemView(LayoutInflater inflater, String name, Context context, AttributeSet attrs) throws ClassNotFoundException {
        if ("androidx.appcompat.view.menu.ListMenuItemView".equalsIgnoreCase(name)) {
            final ListMenuItemView view = (ListMenuItemView) inflater.createView(name, null, attrs);
            final int backgroundColor = CustomThemer.primaryColor();
            final int textColor = CustomThemer.primaryTextColor();

            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    view.setBackgroundColor(backgroundColor);

                    for (View v : ViewUtil.getAllChildViews(view)) {
                        if (v instanceof TextView) {
                            ((TextView) v).setTextColor(textColor);
                        }
                    }
                }
            });
            return view;
        } else {
            return null;
        }
    }

    private int themeColor(int color) {
        return this.theme.getColor(color);
    }

    /**
     * The static accessors read fixed slots of currentTheme, with accentColor and getLeftBarColor
     * sharing slot 5. Each throws NullPointerException if no CustomThemer has been constructed
     * yet.
     */
    public static int accentColor() {
        return currentTheme.getColor(5);
    }

    public static int dividerColor() {
        return currentTheme.getColor(10);
    }

    /**
     * Left bar of an entry whose journal has no color of its own.
     */
    public static int getLeftBarColor() {
        return currentTheme.getColor(5);
    }

    public static int linkColor() {
        return currentTheme.getColor(6);
    }

    public static int primaryColor() {
        return currentTheme.getColor(1);
    }

    public static int primaryTextColor() {
        return currentTheme.getColor(2);
    }

    public static int secondaryColor() {
        return currentTheme.getColor(4);
    }

    public static int secondaryTextColor() {
        return currentTheme.getColor(9);
    }

    public static int tertiaryTextColor() {
        return currentTheme.getColor(11);
    }

    /**
     * The dark-mode flag decides which theme name is read, and any unrecognised name falls back to
     * the built-in dark or light scheme.
     */
    private ColorScheme chooseTheme() {
        if (this.prefs.isDarkThemeEnabled()) {
            switch (this.prefs.getDarkTheme()) {
                case "dark":
                    return new DarkColorScheme();
                case "black":
                    return new BlackColorScheme();
                case "sepia":
                    return new SepiaColorScheme();
                // A custom scheme is used only with pro access; without it the plain dark scheme
                // is returned even though custom is selected, and the light branch below does the
                // same.
                case "custom":
                    if (ProStatusManager.getInstance().hasProAccess()) {
                        String customDark = this.prefs.getCustomThemeDark();
                        return StoredColorScheme.parse(customDark, new DarkColorScheme());
                    } else {
                        return new DarkColorScheme();
                    }
                default:
                    return new DarkColorScheme();
            }
        } else {
            switch (this.prefs.getLightTheme()) {
                case "light":
                    return new LightColorScheme();
                case "custom":
                    if (ProStatusManager.getInstance().hasProAccess()) {
                        String customLight = this.prefs.getCustomThemeLight();
                        return StoredColorScheme.parse(customLight, new LightColorScheme());
                    } else {
                        return new LightColorScheme();
                    }
                default:
                    return new LightColorScheme();
            }
        }
    }

    private final AppSettings prefs;
    private Toolbar toolbar;

    /**
     * The color is read once here, and the factory then tints each EdgeEffect the RecyclerView
     * creates. Picking up a later theme change needs another call.
     */
    private void setRecyclerEdgeColor(RecyclerView _recyclerView) {
        final int edgeColor = themeColor(1);
        _recyclerView.setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {

            @Override
            protected EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
                EdgeEffect e = super.createEdgeEffect(view, direction);
                e.setColor(edgeColor);
                return e;
            }
        });
    }

    private void setListEdgeColor(ListView listView, int color) {
        // the edge effect color of a ListView cannot be set below API 29
    }

    private void applyListEdgeColor(ListView listView) {
        int color = themeColor(1);
        // setEdgeEffectColor exists only from API 29, so older devices are routed to
        // setListEdgeColor.
        if (Build.VERSION.SDK_INT >= 29) {
            listView.setEdgeEffectColor(color);
        } else {
            setListEdgeColor(listView, color);
        }
    }

    /**
     * Must run before the inflater sets any other factory, since LayoutInflater.setFactory throws
     * IllegalStateException once a factory is already set.
     */
    public static void installFactory(final LayoutInflater inflater) {
        inflater.setFactory(new LayoutInflater.Factory() {

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                try {
                    View view = createMenuItemView(inflater, name, context, attrs);
                    return view;
                } catch (Throwable t) {
                    // A failure while building a ListMenuItemView is dropped silently and default
                    // inflation takes over; any other failure is logged only the first time.
                    if ("androidx.appcompat.view.menu.ListMenuItemView".equals(name)) {
                        return null;
                    } else {
                        if (!themeErrorLogged) {
                            log.logError(t);
                            themeErrorLogged = true;
                        }
                    }
                }
                // Returning null always hands creation back to the inflater's default path.
                return null;
            }
        });
    }

    /**
     * Dark colors get lighter and light colors get darker, so the shift stays visible on either
     * kind of theme. For example, an HSV value of 0.30 with step 0.10 becomes 0.40, and 0.90
     * becomes 0.80. Color.HSVToColor returns an opaque color, so any alpha in the input is
     * dropped.
     */
    private int shiftLightness(int color, float step) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[2] < 0.5f) {
            hsv[2] += step;
        } else {
            hsv[2] -= step;
        }
        return Color.HSVToColor(hsv);
    }

    /**
     * Both static entry points use the instance kept by the latest constructor call and throw
     * NullPointerException if none exists.
     */
    public static void themeDialog(AlertDialog d) {
        instance.applyDialogThemeSafely(d);
    }

    public static void themeView(View view) {
        instance.applyStateBackground(view);
    }

    /**
     * Colors the dialog in two passes: a walk over the decor view's descendants, then a fixed path
     * to the four panels of the platform AlertDialog layout. A view that is missing or of another
     * type on that path throws, which applyDialogThemeSafely catches and logs.
     */
    private void applyDialogTheme(AlertDialog dialog) {
        ViewGroup dg = (ViewGroup) dialog.getWindow().getDecorView();

        int backgroundColor = themeColor(4);
        int textColor = themeColor(9);
        int linkColor = themeColor(6);

        for (View v : ViewUtil.getAllChildViews(dg)) {
            if (v instanceof FrameLayout) {
                // frame layouts are left as they are
            } else if (v instanceof TextView) {
                // Button and EditText extend TextView, so dialog buttons and input fields also
                // take these text and link colors.
                TextView tv = (TextView) v;
                tv.setTextColor(textColor);
                tv.setLinkTextColor(linkColor);
            } else if (v instanceof Spinner) {
                Spinner s = (Spinner) v;
                s.setPopupBackgroundDrawable(new ColorDrawable(backgroundColor));
            }
        }

        // Fixed path: decor child 0, then its child 1, then that frame's child 0, whose children 0
        // to 3 are the top, content, custom and button panels in that order. This needs the
        // dialog's layout to be built already, as it is after show().
        FrameLayout titlePanel = (FrameLayout) ((LinearLayout) dg.getChildAt(0)).getChildAt(1);
        ViewGroup mb = (ViewGroup) titlePanel.getChildAt(0);

        LinearLayout topPanel = (LinearLayout) mb.getChildAt(0);
        FrameLayout contentPanel = (FrameLayout) mb.getChildAt(1);
        FrameLayout customPanel = (FrameLayout) mb.getChildAt(2);
        ViewGroup buttonPanel = (ViewGroup) mb.getChildAt(3);

        topPanel.setBackgroundColor(backgroundColor);
        for (View v : ViewUtil.getAllChildViews(topPanel)) {
            v.setBackgroundColor(backgroundColor);
        }

        contentPanel.setBackgroundColor(backgroundColor);
        for (View v : ViewUtil.getAllChildViews(contentPanel)) {
            v.setBackgroundColor(backgroundColor);
        }

        customPanel.setBackgroundColor(backgroundColor);
        customPanel.getChildAt(0).setBackgroundColor(backgroundColor);

        buttonPanel.setBackgroundColor(backgroundColor);
        buttonPanel.getChildAt(0).setBackgroundColor(backgroundColor);

        // Text views laid out after this call would keep their default color, so every layout
        // change of the content panel reapplies the text color to its TextViews.
        contentPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                for (View v : ViewUtil.getAllChildViews(contentPanel)) {
                    if (v instanceof TextView) {
                        TextView tv = (TextView) v;
                        tv.setTextColor(textColor);
                    }
                }
            }
        });

    }

    private void themeContentFrame() {
        FrameLayout contentFrame = this.activity.findViewById(R.id.content_frame);
        int backgroundColor = themeColor(4);
        contentFrame.setBackgroundColor(backgroundColor);
    }

    /**
     * Expects the activity's layout to contain all three backup warning views; if one is absent,
     * findViewById returns null and the call throws.
     */
    private void themeBackupWarning() {
        RelativeLayout backupWarningLayout = this.activity.findViewById(R.id.backup_warning_layout);
        TextView backupWarningTextView = this.activity.findViewById(R.id.backup_warning_textview);
        ImageView backupWarningDismiss = this.activity.findViewById(R.id.backup_warning_dismiss);
        backupWarningLayout.setBackgroundColor(themeColor(1));
        backupWarningTextView.setTextColor(themeColor(3));
        backupWarningDismiss.setColorFilter(themeColor(3));
    }

    public void themeMainScreen() {
        themeWindow();
        themeBackupWarning();
        themeContentFrame();
    }

    public void themeDrawer() {
        FrameLayout drawerFrame = this.activity.findViewById(R.id.drawer_frame);
        drawerFrame.setBackgroundColor(themeColor(4));
        RecyclerView drawerRecycler = drawerFrame.findViewById(R.id.drawer_journals_recycler);
        setRecyclerEdgeColor(drawerRecycler);
    }

    public void themeRecycler(RecyclerView recycler) {
        setRecyclerEdgeColor(recycler);
    }

    /**
     * The stored divider scale is passed to ViewUtil.dpToPx, and the result is used as the divider
     * height in pixels.
     */
    public void themeSettings(ListView listView) {
        themeWindow();
        LinearLayout settingsLayout = this.activity.findViewById(R.id.layout_settings_background);
        settingsLayout.setBackgroundColor(themeColor(4));
        float dividerScale = this.prefs.getDividerScale();
        int dividerPx = ViewUtil.dpToPx(activity, dividerScale);
        listView.setDivider(new ColorDrawable(themeColor(10)));
        listView.setDividerHeight(dividerPx);
        applyListEdgeColor(listView);
    }

    public void themeStore() {
        themeWindow();

        // The store background uses the content background slot. The loop below recolors the
        // TextViews among the views ViewUtil.getAllChildViews returns.
        ViewGroup storeLayout = (ViewGroup) this.activity.findViewById(R.id.layout_store_background);
        storeLayout.setBackgroundColor(themeColor(4));

        for (View childView : ViewUtil.getAllChildViews(storeLayout)) {
            if (childView instanceof TextView) {
                ((TextView) childView).setTextColor(themeColor(9));
            } else if (childView instanceof androidx.appcompat.widget.AppCompatButton) {
                themeButton((Button) childView);
            }
        }
    }

    /**
     * StateListDrawable uses the first added state set that matches, so an activated view shows
     * selectedColor even while pressed. pressedColor appears only for a press on a view that is
     * not activated or selected. No default entry is added, so a view in none of these states
     * draws no background. For example, a content color with HSV value 0.20 gives 0.30 when
     * selected and 0.25 when pressed.
     */
    public void applyStateBackground(View view) {
        int secondary = themeColor(4);
        int secondaryPressed = themeColor(4);

        // shift the lightness a bit for selected and pressed states
        int selectedColor = shiftLightness(secondary, 0.10f);
        int pressedColor = shiftLightness(secondaryPressed, 0.05f);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(selectedColor));
        states.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectedColor));
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        states.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(selectedColor));
        view.setBackground(states);
    }

    /**
     * Catches any Exception from the fixed panel path, so an unexpected dialog layout is only
     * logged and the dialog stays partly themed.
     */
    public void applyDialogThemeSafely(AlertDialog dialog) {
        try {
            applyDialogTheme(dialog);
        } catch (Exception e) {
            log.logError(e);
        }
    }

    /**
     * Unlike applyDialogTheme, this follows no fixed panel path: FrameLayouts get the background
     * color here, and TextViews, buttons included, get the text color.
     */
    public void themeDialogWindow(androidx.appcompat.app.AlertDialog d) {
        ViewGroup dg = (ViewGroup) d.getWindow().getDecorView();

        int backgroundColor = themeColor(4);
        int textColor = themeColor(9);

        for (View v : ViewUtil.getAllChildViews(dg)) {
            if (v instanceof FrameLayout) {
                v.setBackgroundColor(backgroundColor);
            } else if (v instanceof TextView) {
                ((TextView) v).setTextColor(textColor);
            }
        }

    }

    /**
     * The drawable returned by getDrawable is tinted with slot 5 before it becomes the background,
     * and the text takes slot 12.
     */
    public void themeButton(Button button) {
        Drawable buttonDrawable = this.activity.getDrawable(R.drawable.rounded_button_drawable);
        int bgColor = themeColor(5);
        int textColor = themeColor(12);
        buttonDrawable.setTint(bgColor);
        button.setBackground(buttonDrawable);
        button.setTextColor(textColor);
    }

    /**
     * Needs themeToolbar to have stored the toolbar first, or toolbar is null. Only direct
     * children are checked. SRC_ATOP keeps each ImageButton icon's alpha and paints its visible
     * pixels in the toolbar text color.
     */
    public void tintToolbarButtons() {
        PorterDuffColorFilter filter = new PorterDuffColorFilter(themeColor(2), PorterDuff.Mode.SRC_ATOP);
        View v;
        for (int i=0;i<toolbar.getChildCount();i++) {
            v = toolbar.getChildAt(i);
            if (v instanceof ImageButton) {
                ((ImageButton) v).setColorFilter(filter);
            } else if (v instanceof AppCompatTextView) {
                // left untinted
            } else if (v instanceof ActionMenuView) {
                // left untinted
            }
        }
    }

    /**
     * Each icon drawable is tinted in place; items without an icon are skipped.
     */
    public void tintMenuIcons(Menu menu) {
        PorterDuffColorFilter filter = new PorterDuffColorFilter(themeColor(2), PorterDuff.Mode.SRC_ATOP);
        Drawable d;
        MenuItem menuItem;
        for (int i = 0; i < menu.size(); i++) {
            menuItem = menu.getItem(i);
            d = menuItem.getIcon();
            if (d != null) {
                d.setColorFilter(filter);
            }
        }
    }

    public void themeLayout(LinearLayout linearLayout) {
        applyStateBackground(linearLayout);
    }

    public void applyAccentText(TextView tv) {
        tv.setTextColor(themeColor(5));
    }

    public void applySecondaryText(TextView tv) {
        tv.setTextColor(themeColor(9));
    }

    /**
     * A missing menu or search item is logged and ignored. Otherwise the item's action view must
     * be an androidx SearchView, whose search icon then takes the toolbar text color.
     */
    public void tintSearchButton(Menu menu) {
        if (menu == null) {
            log.logError(new Exception("menu is null"));
            return;
        }
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem == null) {
            log.logError(new Exception("searchItem is null"));
            return;
        }
        final SearchView searchView = (SearchView)searchItem.getActionView();

        ImageView searchButtonView = searchView.findViewById(R.id.search_button);
        searchButtonView.setColorFilter(themeColor(2));
    }

    /**
     * ColorStateList takes the first matching row. A disabled switch takes the first color whether
     * or not it is checked, an enabled checked switch takes the second, and the empty row catches
     * every other state. Thumb and track get identical lists.
     */
    public void tintSwitch(Switch s) {
        if (s == null) return;
        int switchOff = Color.RED;
        int switchOn = themeColor(7);
        int switchDisabled = themeColor(8);
        final int[][] state = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };

        final int[] thumbColors = new int[]{
                switchOff,
                switchOn,
                switchDisabled,
        };

        ColorStateList thumbTintList = new ColorStateList(state, thumbColors);
        s.getThumbDrawable().setTintList(thumbTintList);

        ColorStateList trackTintList = new ColorStateList(state, thumbColors);
        s.getTrackDrawable().setTintList(trackTintList);
    }

    /**
     * Keeps the toolbar for tintToolbarButtons. setOutlineSpotShadowColor exists only from API 28,
     * and the enclosing AppBarLayout's shadow is colored too when it is the parent.
     */
    public void themeToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        toolbar.setBackgroundColor(themeColor(1));
        toolbar.setTitleTextColor(themeColor(2));

        Drawable overflowDrawable = toolbar.getOverflowIcon();
        overflowDrawable.setTint(themeColor(2));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            toolbar.setOutlineSpotShadowColor(themeColor(1));
            ViewParent p = toolbar.getParent();
            if (p instanceof AppBarLayout) {
                AppBarLayout appBar = (AppBarLayout)p;
                appBar.setOutlineSpotShadowColor(themeColor(1));
            }
        }
    }

    /**
     * The status bar takes slot 1 and the navigation bar slot 4. The contrast-enforcement setters
     * exist only from API 29.
     */
    public void themeWindow() {
        Window window = this.activity.getWindow();
        int topBar = themeColor(1);
        int bottomBar = themeColor(4);
        window.setStatusBarColor(topBar);
        window.setNavigationBarColor(bottomBar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(true);
            window.setStatusBarContrastEnforced(true);
        }
        window.getDecorView().setBackgroundColor(themeColor(4));

    }

    public void themeContentScreen() {
        themeWindow();
        FrameLayout frameLayout = this.activity.findViewById(R.id.content_frame);
        frameLayout.setBackgroundColor(themeColor(4));
    }

    /**
     * The cast below assumes every view ViewUtil.getAllChildViews returns for the info container
     * is a TextView; any other view there throws ClassCastException.
     */
    public void themeEditor() {
        themeWindow();
        HorribleLayout editorLayout = activity.findViewById(R.id.layout_editor_background);
        editorLayout.setBackgroundColor(themeColor(4));
        EditorEditText editorText = activity.findViewById(R.id.entryText);
        editorText.setTextColor(themeColor(9));
        LinearLayout infoContainer = activity.findViewById(R.id.edit_note_info_container);
        for (View v : ViewUtil.getAllChildViews(infoContainer)) {
            ((TextView) v).setTextColor(themeColor(11));
        }
    }

    public void themeInstructions() {
        themeWindow();
        LinearLayout instructionsLayout = activity.findViewById(R.id.layout_instructions_background);
        instructionsLayout.setBackgroundColor(themeColor(4));

        TextView instructions = activity.findViewById(R.id.textview_instructions);
        instructions.setTextColor(themeColor(9));
        instructions.setLinkTextColor(themeColor(6));
    }
}
