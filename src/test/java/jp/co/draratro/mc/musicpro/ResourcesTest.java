package jp.co.draratro.mc.musicpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import jp.co.draratro.mc.musicpro.ui.view.EmphasizedClickableTextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The plain Application until the manifest's MusicProApp compiles (it is in the start path).
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** A view of the app styles its underlined range and link highlight from ResourceIds. */
    @Test
    public void emphasizedTextTakesItsStyleAndColourFromResources() {
        Context context = RuntimeEnvironment.getApplication();
        EmphasizedClickableTextView view = new EmphasizedClickableTextView(context);
        view.setTextWithClickListener("read the <u>terms</u>", widget -> { });

        Spanned text = (Spanned) view.getText();
        assertEquals(1, text.getSpans(0, text.length(), TextAppearanceSpan.class).length);
        assertEquals(context.getColor(ResourceIds.Dimen.link_highlight_color), view.getHighlightColor());
        assertTrue(view.getHighlightColor() != 0);
    }

    /** The fixed numbers of ResourceIds name resources of the type their callers use. */
    @Test
    public void pinnedNumbersResolveToTheirFieldsWithTheCallersType() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Object[][] pins = {
            {ResourceIds.Dimen.dimen_k, "color", "dimen_k"},
            {ResourceIds.Drawable2.drawable_Q, "dimen", "drawable_Q"},
            {ResourceIds.Fraction.fraction_U2, "drawable", "fraction_U2"},
            {ResourceIds.Layout2.layout_V, "id", "layout_V"},
            {ResourceIds.Menu.menu_a, "integer", "menu_a"},
            {ResourceIds.Mipmap.mipmap_Z, "layout", "mipmap_Z"},
            {ResourceIds.String.string_Ka, "string", "string_Ka"},
            {ResourceIds.Style.style_U, "style", "style_U"},
        };
        for (Object[] pin : pins) {
            int id = (Integer) pin[0];
            assertEquals(pin[1], res.getResourceTypeName(id));
            assertEquals(pin[2], res.getResourceEntryName(id));
        }
    }

    /** No string shows its own resource name as its text (dialogs, toasts and buttons read words). */
    @Test
    public void noStringHoldsItsOwnName() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (java.lang.reflect.Field field : R.string.class.getFields()) {
            String name = res.getResourceEntryName(field.getInt(null));
            String text = res.getString(field.getInt(null));
            assertFalse(name, text.equals(name) || text.startsWith(name + " "));
        }
    }

    /** Placeholder art is one solid colour a drawable, so no two images of the app look alike. */
    @Test
    public void noTwoImagesAreAlike() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        java.util.Map<String, String> seen = new java.util.HashMap<>();
        java.util.Set<String> files = new java.util.HashSet<>();
        for (java.lang.reflect.Field field : R.drawable.class.getFields()) {
            android.util.TypedValue value = new android.util.TypedValue();
            res.getValue(field.getInt(null), value, true);
            String file = String.valueOf(value.string);
            // Aliases resolve to the file they name.
            if (!file.startsWith("res/drawable/") || !file.endsWith(".png") || !files.add(file)) {
                continue;
            }
            try (java.io.InputStream in = res.openRawResource(field.getInt(null))) {
                String bytes = java.util.Base64.getEncoder().encodeToString(in.readAllBytes());
                String other = seen.put(bytes, field.getName());
                assertTrue(field.getName() + " looks like " + other, other == null);
            }
        }
    }
}
