/*
 * Follows the app from its splash activity to whichever screen the splash starts. It waits for
 * that screen's conference list to fill, then prints the toolbar title and every visible text
 * under the content frame. Finally it writes a PNG of the whole window. StubServer must be up
 * before the splash runs. Native graphics mode lets drawing the decor view produce real pixels.
 */
package es.talrolor.mindalia_television;

import static es.talrolor.mindalia_television.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import es.talrolor.mindalia_television.activities.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * The host's part of the start command (run.sh), not a test: Robolectric launches the app from its
 * launcher as Android would, starts the activity that it asks for, then prints the screen and
 * saves a picture of it. Left out of `mvn test`; run.sh names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        StubServer.ensureStarted();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity splash = shadowOf(start);
        // peek leaves the intent queued, so the next line can take it.
        if (!waitFor(() -> splash.peekNextStartedActivity() != null, 30000)) {
            throw new AssertionError("The splash screen opened nothing");
        }
        Intent next = splash.getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // Passing the intent on gives the screen the same extras the splash set.
        Activity main = Robolectric.buildActivity(screen, next).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerViewConferencias);
        // The result is not checked; after 30 s the run goes on to print and draw either way.
        waitFor(() -> list != null && list.getChildCount() > 0, 30000);
        // Lets the looper run another 2 s, so work started while the first rows appeared can
        // finish before drawing.
        waitFor(() -> false, 2000);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        System.out.println("Screen: " + screen.getSimpleName());
        System.out.println("Title: " + toolbar.getTitle());
        printTexts(main.findViewById(R.id.content_frame));

        View decor = main.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size. ARGB_8888 keeps full colour and
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, so the file lands under target of the working directory.
        File out = new File("target/inicio.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Depth-first walk. A visible, non-empty TextView, which includes subclasses such as
        // buttons, is printed and not descended into. Other view groups are recursed into, and any
        // other view is skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
