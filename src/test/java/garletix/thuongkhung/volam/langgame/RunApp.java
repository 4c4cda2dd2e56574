/*
 * Single Robolectric test that launches to the SDK login dialog and prints every visible,
 * non-empty text in it, one per line.
 */
package garletix.thuongkhung.volam.langgame;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melsatro.sdk.SdkTestBase;

import org.junit.Test;

/**
 * The start command (README): launches the game under Robolectric against the server stand-in,
 * grants the permissions as a person would, and prints the screen the SDK shows.
 */
public class RunApp extends SdkTestBase {

    @Test
    public void run() {
        Dialog login = launchToLogin();
        System.out.println("Started " + activity.getClass().getName() + "; the SDK shows its login dialog:");
        print(login.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextView subclasses, so their labels and typed text print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed on unchanged, so nested views print as a flat list.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
