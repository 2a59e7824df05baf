/*
 * Builds the help text by joining string resources: the intro with two integer arguments of 10
 * formatted in, then a separator, the body, another separator and the footer.
 */
package jp.co.draratro.mc.musicpro.util;

import android.content.Context;

import jp.co.draratro.mc.musicpro.R;

public class HelpTextBuilder {

    public static String buildHelpText(Context context) {
        return 
          String.format(context.getResources().getString(R.string.help_intro_format), 10, 10)
          +
          context.getResources().getString(R.string.help_separator)
          + context.getResources().getString(R.string.help_body)
          +
          context.getResources().getString(R.string.help_separator)
          + context.getResources().getString(R.string.help_footer);
    }
}
