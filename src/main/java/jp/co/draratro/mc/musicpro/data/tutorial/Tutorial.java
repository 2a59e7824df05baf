/*
 * Holds the setup data of a tutorial as plain objects: a Tutorial owns a list of StepData, and
 * each step may carry an arrow, a cancel control, a mark and tips. Each of those four is built on
 * BaseTutorialData's align, position and size. The classes only store and return values and none
 * checks or converts them. Every field not set keeps Java's default of null, 0 or false, except
 * isNext.
 */
package jp.co.draratro.mc.musicpro.data.tutorial;

import java.util.List;

public class Tutorial {

    /**
     * Adds a label, its alignment, a rotation and a step string to the shared placement fields.
     */
    public static class ArrowData extends BaseTutorialData {
        private String label;

        private String labelalign;

        private int rotation;

        private String step;

        /**
         * Starts as true, so an arrow whose setNext is never called reports isNext() as true.
         */
        private boolean isNext = true;

        public String getLabel() {
            return this.label;
        }

        public String getLabelAlign() {
            return this.labelalign;
        }

        public int getRotation() {
            return this.rotation;
        }

        public String getStep() {
            return this.step;
        }

        public boolean isNext() {
            return this.isNext;
        }

        public void setLabel(final String label) {
            this.label = label;
        }

        public void setLabelAlign(final String labelalign) {
            this.labelalign = labelalign;
        }

        public void setNext(final boolean isNext) {
            this.isNext = isNext;
        }

        public void setRotation(final int rotation) {
            this.rotation = rotation;
        }

        public void setStep(final String step) {
            this.step = step;
        }

    }

    /**
     * Base of the arrow, cancel, mark and tips data. x, y, width and height stay 0, and align
     * stays null, until set.
     */
    public static class BaseTutorialData {
        private String align;

        private int height;
        private int width;
        private int x;
        private int y;

        public String getAlign() {
            return this.align;
        }

        public int getHeight() {
            return this.height;
        }

        public int getWidth() {
            return this.width;
        }

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        public void setAlign(final String align) {
            this.align = align;
        }

        public void setHeight(final int height) {
            this.height = height;
        }

        public void setWidth(final int width) {
            this.width = width;
        }

        public void setX(final int x) {
            this.x = x;
        }

        public void setY(final int y) {
            this.y = y;
        }
    }

    /**
     * Adds a label and a separate cancelAlign alongside the inherited align.
     */
    public static class CancelData extends BaseTutorialData {
        private String cancelAlign;
        private String label;

        public String getCancelAlign() {
            return this.cancelAlign;
        }

        public String getLabel() {
            return this.label;
        }

        public void setCancelAlign(final String cancelAlign) {
            this.cancelAlign = cancelAlign;
        }

        public void setLabel(final String label) {
            this.label = label;
        }
    }

    /**
     * Adds an int viewid and a voicelabel string to the placement fields.
     */
    public static class MarkData extends BaseTutorialData {
        private int viewid;
        private String voicelabel;

        public int getViewid() {
            return this.viewid;
        }

        public String getVoiceLabel() {
            return this.voicelabel;
        }

        public void setViewid(final int viewid) {
            this.viewid = viewid;
        }

    }

    /**
     * チュートリアルのstepの設定データ
     *
     */
    public static class StepData {

        /**
         * Each part is optional: a step without one returns null from its getter, so a caller has
         * to test for null before use. Some accessor names differ from the field names, such as
         * getArrowData paired with setArrow for arrow, and getMarkData for mark.
         */
        private ArrowData arrow;
        private CancelData cancel;
        private MarkData mark;
        private TipsData tips;

        /**
         * id is 0 until setId is called; nextpage is a free string returned unchanged.
         */
        private int id;
        private String nextpage;

        public ArrowData getArrowData() {
            return this.arrow;
        }

        public CancelData getCancel() {
            return this.cancel;
        }

        public int getId() {
            return this.id;
        }

        public MarkData getMarkData() {
            return this.mark;
        }

        public String getNextpage() {
            return this.nextpage;
        }

        public TipsData getTips() {
            return this.tips;
        }

        public void setArrow(final ArrowData arrow) {
            this.arrow = arrow;
        }

        public void setCancel(final CancelData cancel) {
            this.cancel = cancel;
        }

        public void setId(final int id) {
            this.id = id;
        }

        public void setMarkData(final MarkData mark) {
            this.mark = mark;
        }

        public void setNextpage(final String nextpage) {
            this.nextpage = nextpage;
        }

        public void setTips(final TipsData tips) {
            this.tips = tips;
        }

    }

    public static class TipsData extends BaseTutorialData {
        private String name;
        private String tipsStep;

        public String getName() {
            return this.name;
        }

        public String getTipsStep() {
            return this.tipsStep;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public void setTipsStep(final String tipsStep) {
            this.tipsStep = tipsStep;
        }
    }

    /**
     * Null until setSteps is called. setSteps keeps the list it is given and getSteps returns that
     * same list, so a change made through either reference is seen by the other.
     */
    private List<StepData> steps;

    public List<StepData> getSteps() {
        return this.steps;
    }

    public void setSteps(final List<StepData> steps) {
        this.steps = steps;
    }

}
