/*
 * Groups integer resource identifiers by kind into nested holder classes; the outer class and
 * every group have private constructors, so only their static fields are ever used. The fields are
 * public static but not final, so they are not compile-time constants: they cannot serve as switch
 * case labels, callers read them at run time, and any code can reassign them. Only Styleable
 * derives values, copying Attrs fields into its arrays when Styleable is initialized.
 */
package app.resources2;

public final class Resources2 {
    private Resources2() {
    }

    /**
     * Attribute identifiers; all twelve values are copied into Styleable arrays, so a change here
     * reaches those arrays only if it happens before Styleable is initialized.
     */
    public static final class Attrs {
        public static int actionBarSize = 0x7f04002b;
        public static int itemPadding = 0x7f0400ef;
        public static int iconSize = 0x7f0400f1;
        public static int textInset = 0x7f0400f2;
        public static int cardRadius = 0x7f0400f3;
        public static int dividerWidth = 0x7f0400f4;
        public static int rowSpacing = 0x7f0400f5;
        public static int groupSpacing = 0x7f0400f6;
        public static int badgeOffset = 0x7f0400f8;
        public static int toolbarHeight = 0x7f0400f9;
        public static int shadowDepth = 0x7f0400fa;
        public static int cornerInset = 0x7f04024a;

        private Attrs() {
        }
    }

    /**
     * Boolean resource identifiers; reading one initializes only this nested class, not Resources2
     * or any other group.
     */
    public static final class Bools {
        public static int isCompact = 0x7f060081;
        public static int isEnabled = 0x7f060083;
        public static int isVisible = 0x7f060099;
        public static int isLandscape = 0x7f06009c;

        private Bools() {
        }
    }

    /**
     * Dimension identifiers; the Small, Medium and Large names are labels only, and nothing in
     * this class relates their values to actual sizes.
     */
    public static final class Dimens {
        public static int marginSmall = 0x7f070065;
        public static int marginMedium = 0x7f070066;
        public static int marginLarge = 0x7f070067;
        public static int paddingSmall = 0x7f070068;
        public static int paddingMedium = 0x7f070069;
        public static int paddingLarge = 0x7f07006a;
        public static int textSmall = 0x7f07006b;
        public static int textMedium = 0x7f070193;
        public static int textLarge = 0x7f070194;
        public static int radiusSmall = 0x7f070195;
        public static int radiusLarge = 0x7f070196;
        public static int heightSmall = 0x7f070197;
        public static int heightMedium = 0x7f070198;
        public static int heightLarge = 0x7f070199;
        public static int widthSmall = 0x7f07019a;
        public static int widthMedium = 0x7f07019b;
        public static int widthLarge = 0x7f07019c;
        public static int iconSmall = 0x7f07019d;
        public static int iconMedium = 0x7f07019e;
        public static int iconLarge = 0x7f07019f;
        public static int offsetSmall = 0x7f0701a0;
        public static int offsetLarge = 0x7f0701a1;

        private Dimens() {
        }
    }

    public static final class Drawables {
        public static int iconPlay = 0x7f0801a1;
        public static int iconPause = 0x7f0801a2;
        public static int iconStop = 0x7f0801a3;
        public static int iconNext = 0x7f0801a4;
        public static int iconPrevious = 0x7f0801a5;
        public static int iconMute = 0x7f0801a6;
        public static int iconVolume = 0x7f0801a7;
        public static int iconFullscreen = 0x7f0801a8;
        public static int iconSubtitle = 0x7f0801aa;
        public static int iconRotate = 0x7f0801ab;
        public static int iconShare = 0x7f0801ac;
        public static int iconClose = 0x7f0801ad;

        private Drawables() {
        }
    }

    /**
     * Layout identifiers; declaration order does not follow value order, for example
     * layoutPlayerExtra is listed before layoutMain but holds the larger value.
     */
    public static final class Layouts {
        public static int layoutPlayerExtra = 0x7f0b03c6;
        public static int layoutPlayerMini = 0x7f0b03c9;
        public static int layoutMain = 0x7f0b003c;
        public static int layoutPlayer = 0x7f0b003e;
        public static int layoutList = 0x7f0b003f;
        public static int layoutItem = 0x7f0b0045;
        public static int layoutDialog = 0x7f0b0046;
        public static int layoutToolbar = 0x7f0b0060;
        public static int layoutHeader = 0x7f0b007b;
        public static int layoutFooter = 0x7f0b00bb;
        public static int layoutOverlay = 0x7f0b018a;
        public static int layoutSettings = 0x7f0b01bb;
        public static int layoutSheet = 0x7f0b01bc;
        public static int layoutControls = 0x7f0b01c8;
        public static int layoutProgress = 0x7f0b01d6;
        public static int layoutEmpty = 0x7f0b0215;
        public static int layoutError = 0x7f0b0216;
        public static int layoutTrack = 0x7f0b027a;
        public static int layoutSubtitle = 0x7f0b027f;
        public static int layoutSeekbar = 0x7f0b0280;
        public static int layoutVolume = 0x7f0b0281;
        public static int layoutMenu = 0x7f0b0334;
        public static int layoutRow = 0x7f0b0336;
        public static int layoutCell = 0x7f0b03b6;
        public static int layoutBadge = 0x7f0b03b7;
        public static int layoutTitle = 0x7f0b03b8;
        public static int layoutCaption = 0x7f0b03bc;
        public static int layoutLabel = 0x7f0b03bd;

        private Layouts() {
        }
    }

    public static final class Menus {
        public static int menuMain = 0x7f0c0008;

        private Menus() {
        }
    }

    /**
     * String resource identifiers, stored as plain ints; this class holds no text, only the
     * numbers used to look it up.
     */
    public static final class Strings {
        public static int stringTitle = 0x7f0e009c;
        public static int stringPlay = 0x7f0e009d;
        public static int stringPause = 0x7f0e00a4;
        public static int stringStop = 0x7f0e00a5;
        public static int stringError = 0x7f0e00a9;
        public static int stringEmpty = 0x7f0e00aa;

        private Strings() {
        }
    }

    public static final class Styles {
        public static int styleDefault = 0x7f11045e;

        private Styles() {
        }
    }

    public static final class Themes {
        public static int themeLight = 0x7f120121;
        public static int themeDark = 0x7f120122;
        public static int themeAccent = 0x7f120124;
        public static int themeMaterial = 0x7f120127;
        public static int themeCompact = 0x7f120129;
        public static int themeFullscreen = 0x7f1201ad;
        public static int themeOverlay = 0x7f1201ae;

        private Themes() {
        }
    }

    /**
     * Named int fields plus identifier arrays; unlike the other groups, initializing this class
     * reads Attrs, so the JVM initializes Attrs first.
     */
    public static final class Styleable {
        private Styleable() {
        }

        /**
         * Five fields here have no initializer (ViewSpacing, ViewPaddingStart, ViewSizeMin,
         * ViewStateSelected, ViewOrientation), so each starts at 0 and opens a group whose
         * following fields count up by one; for example ViewSizeMatch is 4, the fourth after
         * ViewSizeMin.
         */
        public static int ViewSpacing;
        public static int ViewGravityStart = 1;
        public static int ViewGravityEnd = 2;
        public static int ViewGravityTop = 3;
        public static int ViewGravityBottom = 4;
        public static int ViewGravityCenter = 5;
        public static int ViewGravityFill = 6;
        public static int ViewGravityClip = 7;
        public static int ViewGravityInset = 8;
        public static int ViewGravityOuter = 9;
        public static int ViewGravityInner = 10;
        public static int ViewGravityAuto = 11;
        public static int ViewPaddingStart;
        public static int ViewPaddingEnd = 1;
        public static int ViewSizeMin;
        public static int ViewSizeMax = 1;
        public static int ViewSizeFixed = 2;
        public static int ViewSizeWrap = 3;
        public static int ViewSizeMatch = 4;
        public static int ViewStateSelected;
        public static int ViewStateFocused = 1;
        public static int ViewStatePressed = 2;
        public static int ViewStateChecked = 3;
        public static int ViewStateEnabled = 4;
        public static int ViewStateActivated = 5;
        public static int ViewStateHovered = 6;
        /**
         * Same pattern: ViewOrientation is 0 and ViewOrientationT, the ninth field after it, is 9.
         */
        public static int ViewOrientation;
        public static int ViewOrientationH = 1;
        public static int ViewOrientationV = 2;
        public static int ViewOrientationN = 3;
        public static int ViewOrientationX = 4;
        public static int ViewOrientationY = 5;
        public static int ViewOrientationZ = 6;
        public static int ViewOrientationW = 7;
        public static int ViewOrientationU = 8;
        public static int ViewOrientationT = 9;

        /**
         * Five elements; element 3 is copied from Attrs.actionBarSize once, at initialization, so
         * reassigning that field later leaves the array unchanged.
         */
        public static int[] StyleableActionBar = new int[]{0x010101a5, 0x0101031f, 0x01010647, Attrs.actionBarSize, 0x7f04011a};
        /**
         * Seven elements: the six Attrs values from iconSize through groupSpacing, in field order,
         * then one literal at index 6.
         */
        public static int[] StyleableItem = new int[]{Attrs.iconSize, Attrs.textInset, Attrs.cardRadius, Attrs.dividerWidth, Attrs.rowSpacing, Attrs.groupSpacing, 0x7f0400f7};
        /**
         * Ten elements: five literals at indices 0 to 4, then itemPadding, badgeOffset,
         * toolbarHeight, shadowDepth and cornerInset at indices 5 to 9.
         */
        public static int[] StyleableView = new int[]{0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, Attrs.itemPadding, Attrs.badgeOffset, Attrs.toolbarHeight, Attrs.shadowDepth, Attrs.cornerInset};
        /**
         * Twelve literal identifiers and no Attrs fields, so its contents do not depend on any
         * other group.
         */
        public static int[] StyleableText = new int[]{0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};
        /**
         * Two literals; its first element equals the first element of StyleableActionBar.
         */
        public static int[] StyleableRoot = new int[]{0x010101a5, 0x01010514};
    }
}
