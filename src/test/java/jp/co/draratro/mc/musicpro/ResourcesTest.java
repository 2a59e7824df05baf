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

    /**
     * No string or plural shows its own resource name as its text, raw or split into words
     * ("Restore progress title", "%d selected track count"): dialogs, toasts and buttons read words.
     */
    @Test
    public void noStringHoldsItsOwnName() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        java.util.List<java.lang.reflect.Field> fields = new java.util.ArrayList<>(java.util.Arrays.asList(R.string.class.getFields()));
        fields.addAll(java.util.Arrays.asList(R.plurals.class.getFields()));
        for (java.lang.reflect.Field field : fields) {
            int id = field.getInt(null);
            String name = res.getResourceEntryName(id);
            String text = field.getDeclaringClass() == R.string.class ? res.getString(id) : res.getQuantityText(id, 2).toString();
            // A one-word name may be its text ("ok" reads OK); a longer one in words is a placeholder.
            String words = text.replaceAll("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]", "").replaceAll("[^A-Za-z0-9]", "");
            boolean oneWord = !name.contains("_") && name.equals(name.toLowerCase());
            assertFalse(name + ": " + text, text.equals(name) || text.startsWith(name + " ")
                    || !oneWord && words.equalsIgnoreCase(name.replaceAll("[^A-Za-z0-9]", "")));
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
