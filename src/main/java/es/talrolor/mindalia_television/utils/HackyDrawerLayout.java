/*
 * DrawerLayout whose touch interception catches any Throwable from the parent implementation,
 * prints it, and reports the event as not intercepted so it goes on to the children.
 */
package es.talrolor.mindalia_television.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Layout que ignora las excepciones lanzadas al interceptar eventos táctiles.
 */
public class HackyDrawerLayout extends DrawerLayout {

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Throwable t) {
            t.printStackTrace();

            return false;
        }
    }
}
