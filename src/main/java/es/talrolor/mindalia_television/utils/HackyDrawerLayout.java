package es.talrolor.mindalia_television.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Layout que ignora las excepciones lanzadas al interceptar eventos táctiles.
 */
public class HackyDrawerLayout extends b.k.d.a_2 {

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any throwable from touch interception is printed and treated as "not intercepted", so the
     * touch goes on to the children.
     */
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
