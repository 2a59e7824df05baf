package jp.co.draratro.mc.musicpro;

import static org.junit.Assert.assertEquals;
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
        // A string pinned to a letter name carries its own name as text.
        assertEquals("string_Ka", res.getString(ResourceIds.String.string_Ka));
    }
}
