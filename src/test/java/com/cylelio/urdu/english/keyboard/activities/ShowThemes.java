package com.cylelio.urdu.english.keyboard.activities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylelio.urdu.english.keyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test (mvn test runs only *Test classes): opens ThemeActivity under
 * Robolectric against the catalogue at themes.base.url and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowThemes {
    @Test
    public void show() {
        // The shared opener returns once the progress layout is hidden.
        ThemeActivity activity = ThemeActivityTest.open();
        // A visible retry image means the catalogue failed, and the toast carries the reason.
        if (activity.findViewById(R.id.retry_img).getVisibility() == View.VISIBLE) {
            System.out.println("Retry image shown; toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        for (int position = 0; position < ThemeActivityTest.recycler(activity).getAdapter().getItemCount(); position++) {
            View row = ThemeActivityTest.row(activity, position);
            // Native-ad rows have no download button, which is how the two kinds of row are told
            // apart.
            Button button = row.findViewById(R.id.downloadBtn);
            System.out.println(position + ": " + (button == null ? "[native ad]"
                    : ((TextView) row.findViewById(R.id.theme_name)).getText() + " [" + button.getText() + "]"));
        }
    }
}
