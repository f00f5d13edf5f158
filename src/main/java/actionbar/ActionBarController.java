/*
 * Defines an abstract action bar contract. Subclasses must supply the title, menu key, visibility,
 * display option, navigation mode, background and themed context operations. The optional hooks
 * here default to doing nothing, returning false or returning null. Nested types give child views
 * margin layout params with a gravity field, describe a tab by its text, icon, custom view and
 * description, and let callers hear when menus are shown or hidden.
 */
package actionbar;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public abstract class ActionBarController {

    public abstract void setWindowTitle(CharSequence title);

    public abstract boolean onMenuKeyEvent(int keyCode, KeyEvent event);

    public abstract boolean isShowing();

    public abstract void setDisplayShowCustomEnabled(boolean displayShowCustomEnabled);

    public abstract void setBackgroundDrawable(Drawable backgroundDrawable);

    public abstract void setNavigationMode(int mode);

    public abstract void setDisplayUseLogoEnabled(boolean useLogo);

    public abstract void setDisplayShowTitleEnabled(boolean showTitle);

    public abstract void setDisplayHomeAsUpEnabled(boolean showHomeAsUp);

    public abstract void setHomeButtonEnabled(boolean homeButtonEnabled);

    public abstract Context getThemedContext();

    public abstract void setShowHideAnimationEnabled(boolean enabled);

    public abstract int getDisplayOptions();


    /**
     * Does nothing by default, so a subclass only overrides it when it must react to a
     * configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig) {}


    public boolean collapseActionView() {
        return false;
    }

    void onDestroy() {}

    public boolean onKeyShortcut(KeyEvent event) {
        return false;
    }

    /**
     * Returns null by default, so callers must treat a null result as meaning no action mode was
     * started.
     */
    public androidx.appcompat.view.ActionMode startActionMode(androidx.appcompat.view.ActionMode.Callback callback){
        return null;
    }



    public boolean hasExpandedActionView() {
        return false;
    }

    public boolean hasIcon() {
        return false;
    }

    /**
     * Carries a gravity alongside the inherited margins and size; every constructor sets gravity
     * explicitly rather than leaving the int default of zero.
     */
    public static class ActionBarLayoutParams extends ViewGroup.MarginLayoutParams {

        public int gravity;

        public ActionBarLayoutParams(int width, int height) {
            super(width, height);
            // Params built in code default to start-aligned and vertically centred.
            this.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        }

        public ActionBarLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            this.gravity = Gravity.NO_GRAVITY;
            // Reads layout_gravity from the XML attributes, with NO_GRAVITY when the attribute is
            // absent; recycle must follow so the TypedArray goes back to the pool.
            TypedArray a = c.obtainStyledAttributes(attrs, androidx.appcompat.R.styleable.ActionBarLayout);
            this.gravity = a.getInt(androidx.appcompat.R.styleable.ActionBarLayout_android_layout_gravity, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public ActionBarLayoutParams(ViewGroup.LayoutParams source) {
            // A plain LayoutParams source has no gravity to copy, so NO_GRAVITY is used.
            super(source);
            this.gravity = Gravity.NO_GRAVITY;
        }

        public ActionBarLayoutParams(ActionBarLayoutParams source) {
            super(source);
            this.gravity = Gravity.NO_GRAVITY;
            // Copies the source's gravity along with its margins and size.
            this.gravity = source.gravity;
        }

    }



    @Deprecated
    public static abstract class ActionBarTab {

        public abstract CharSequence getText();

        public abstract Drawable getIcon();

        public abstract void select();

        public abstract View getCustomView();

        public abstract CharSequence getContentDescription();

    }



    public interface OnMenuVisibilityListener {

        void onMenuVisibilityChanged(boolean isVisible);
    
    }

}
