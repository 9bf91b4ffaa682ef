/*
 * Each static setter only forwards to the View method of the same name.
 */
package android.support.v4.view;
import android.view.View;
/** Stand-in for the old support-library class that com.daimajia.androidanimations 2.3 (YoYo) calls. */
public final class ViewCompat {
    private ViewCompat() {}
    public static void setPivotX(View v, float x) { v.setPivotX(x); }
    public static void setPivotY(View v, float y) { v.setPivotY(y); }
    public static void setAlpha(View v, float a) { v.setAlpha(a); }
    public static void setScaleX(View v, float s) { v.setScaleX(s); }
    public static void setScaleY(View v, float s) { v.setScaleY(s); }
    public static void setTranslationX(View v, float t) { v.setTranslationX(t); }
    public static void setTranslationY(View v, float t) { v.setTranslationY(t); }
    public static void setRotation(View v, float r) { v.setRotation(r); }
    public static void setRotationX(View v, float r) { v.setRotationX(r); }
    public static void setRotationY(View v, float r) { v.setRotationY(r); }
}
