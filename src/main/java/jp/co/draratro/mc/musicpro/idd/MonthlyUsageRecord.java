package jp.co.draratro.mc.musicpro.idd;

/**
 * Holds one month of usage counts for logging. Most values are fixed at construction;
 * projectStarCount, maxTrackCount and maxTakeCount are filled in afterwards through their setters.
 */
public class MonthlyUsageRecord {

    private final int valueA;

    private final int valueC;

    private final int valueD;

    /**
     * Not final: it is set through setMaxTrackCount and reads 0 until then.
     */
    private int maxTrackCount;

    /**
     * Not final: it is set through setMaxTakeCount and reads 0 until then.
     */
    private int maxTakeCount;

    private final int valueG;

    private final int valueH;

    private final int valueI;

    private final int valueJ;

    private final int valueK;

    private final int valueL;

    private final int valueM;

    private final int valueN;

    private final int valueO;

    private final int valueP;

    private final int valueQ;

    private final int valueR;

    private final int valueS;

    private final int valueT;

    private final int valueU;

    private final int valueV;

    private final int valueW;

    private final int valueX;

    private final int valueY;

    private final int valueZ;

    /**
     * slotA to slotZ are all final and are set only by the constructor.
     */
    private final int slotA;

    private final int slotB;

    private final int slotC;

    private final int slotD;

    private final int slotE;

    private final int slotF;

    private final int slotG;

    private final int slotH;

    private final int slotI;

    private final int slotJ;

    private final int slotK;

    private final int slotL;

    private final int slotM;

    private final int slotN;

    private final int slotO;

    private final int slotP;

    private final int slotQ;

    private final int slotR;

    private final int slotS;

    private final int slotT;

    private final int slotU;

    private final int slotV;

    private final int slotW;

    private final int slotX;

    private final int slotY;

    private final int slotZ;

    /**
     * valueA0 to valueS0 follow the same rule: final, and set once by the constructor.
     */
    private final int valueA0;

    private final int valueB0;

    private final int valueC0;

    private final int valueD0;

    private final int valueE0;

    private final int valueF0;

    private final int valueG0;

    private final int valueH0;

    private final int valueI0;

    private final int valueJ0;

    private final int valueK0;

    private final int valueL0;

    private final int valueM0;

    private final int valueN0;

    private final int valueO0;

    private final int valueP0;

    private final int valueQ0;

    private final int valueR0;

    private final int valueS0;

    /**
     * Arguments are positional and not in field order: valueA comes after valueW, followed by
     * valueQ, and projectStarCount, maxTrackCount and maxTakeCount are not taken here at all. Every
     * argument is an int, so a swapped pair still compiles; check each caller against this exact
     * order.
     */
    public MonthlyUsageRecord(int valueC, int valueD, int valueG, int valueH,
                              int valueI, int valueJ, int valueK, int valueL, int valueM, int valueN,
                              int valueO, int valueP, int valueR, int valueS, int valueT, int valueU,
                              int valueV, int valueW, int valueA, int valueQ, int valueX, int valueY,
                              int valueZ, int slotA, int slotB, int slotC, int slotD, int slotE, int slotF,
                              int slotG, int slotH, int slotI, int slotJ, int slotK, int slotL, int slotM,
                              int slotN, int slotO, int slotP, int slotQ, int slotR, int slotS, int slotT,
                              int slotU, int slotV, int slotW, int slotX, int slotY, int slotZ,
                              int valueA0, int valueB0, int valueC0, int valueD0, int valueE0, int valueF0, int valueG0,
                              int valueH0, int valueI0, int valueJ0, int valueK0, int valueL0, int valueM0, int valueN0,
                              int valueO0, int valueP0, int valueQ0, int valueR0, int valueS0) {
        // Plain copies with no range checks; zero, negative or any other int is kept as given.
        this.valueA = valueA;
        this.valueC = valueC;
        this.valueD = valueD;
        this.valueG = valueG;
        this.valueH = valueH;
        this.valueI = valueI;
        this.valueJ = valueJ;
        this.valueK = valueK;
        this.valueL = valueL;
        this.valueM = valueM;
        this.valueN = valueN;
        this.valueO = valueO;
        this.valueP = valueP;
        this.valueQ = valueQ;
        this.valueR = valueR;
        this.valueS = valueS;
        this.valueT = valueT;
        this.valueU = valueU;
        this.valueV = valueV;
        this.valueW = valueW;
        this.valueX = valueX;
        this.valueY = valueY;
        this.valueZ = valueZ;
        this.slotA = slotA;
        this.slotB = slotB;
        this.slotC = slotC;
        this.slotD = slotD;
        this.slotE = slotE;
        this.slotF = slotF;
        this.slotG = slotG;
        this.slotH = slotH;
        this.slotI = slotI;
        this.slotJ = slotJ;
        this.slotK = slotK;
        this.slotL = slotL;
        this.slotM = slotM;
        this.slotN = slotN;
        this.slotO = slotO;
        this.slotP = slotP;
        this.slotQ = slotQ;
        this.slotR = slotR;
        this.slotS = slotS;
        this.slotT = slotT;
        this.slotU = slotU;
        this.slotV = slotV;
        this.slotW = slotW;
        this.slotX = slotX;
        this.slotY = slotY;
        this.slotZ = slotZ;
        this.valueA0 = valueA0;
        this.valueB0 = valueB0;
        this.valueC0 = valueC0;
        this.valueD0 = valueD0;
        this.valueE0 = valueE0;
        this.valueF0 = valueF0;
        this.valueG0 = valueG0;
        this.valueH0 = valueH0;
        this.valueI0 = valueI0;
        this.valueJ0 = valueJ0;
        this.valueK0 = valueK0;
        this.valueL0 = valueL0;
        this.valueM0 = valueM0;
        this.valueN0 = valueN0;
        this.valueO0 = valueO0;
        this.valueP0 = valueP0;
        this.valueQ0 = valueQ0;
        this.valueR0 = valueR0;
        this.valueS0 = valueS0;
    }

    /**
     * The getters are in no particular order and each only returns its field.
     */
    public int getSlotE() {
        return slotE;
    }

    public int getSlotH() {
        return slotH;
    }

    public int getSlotI() {
        return slotI;
    }

    public int getSlotB() {
        return slotB;
    }

    public int getSlotC() {
        return slotC;
    }

    public int getSlotL() {
        return slotL;
    }

    public int getSlotM() {
        return slotM;
    }

    public int getSlotF() {
        return slotF;
    }

    public int getSlotG() {
        return slotG;
    }

    public int getValueV() {
        return valueV;
    }

    public int getValueW() {
        return valueW;
    }

    public int getValueT() {
        return valueT;
    }

    public int getValueU() {
        return valueU;
    }

    public int getValueZ() {
        return valueZ;
    }

    public int getValueC() {
        return valueC;
    }

    public int getValueD() {
        return valueD;
    }

    public int getSlotP() {
        return slotP;
    }

    public int getSlotA() {
        return slotA;
    }

    public int getSlotQ() {
        return slotQ;
    }

    public int getValueY() {
        return valueY;
    }

    public int getValueX() {
        return valueX;
    }

    public int getValueR() {
        return valueR;
    }

    public int getValueS() {
        return valueS;
    }

    public int getMaxTakeCount() {
        return maxTakeCount;
    }

    public int getMaxTrackCount() {
        return maxTrackCount;
    }

    public int getValueS0() {
        return valueS0;
    }

    public int getSlotW() {
        return slotW;
    }

    public int getValueR0() {
        return valueR0;
    }

    public int getSlotS() {
        return slotS;
    }

    public int getValueG() {
        return valueG;
    }

    public int getValueQ() {
        return valueQ;
    }

    public int getValueL0() {
        return valueL0;
    }

    public int getSlotR() {
        return slotR;
    }

    public int getSlotN() {
        return slotN;
    }

    public int getSlotT() {
        return slotT;
    }

    public int getValueC0() {
        return valueC0;
    }

    public int getSlotV() {
        return slotV;
    }

    public int getValueF0() {
        return valueF0;
    }

    public int getSlotZ() {
        return slotZ;
    }

    public int getValueG0() {
        return valueG0;
    }

    public int getSlotU() {
        return slotU;
    }

    public int getValueI0() {
        return valueI0;
    }

    public int getSlotX() {
        return slotX;
    }

    public int getValueD0() {
        return valueD0;
    }

    public int getSlotY() {
        return slotY;
    }

    public int getValueH0() {
        return valueH0;
    }

    public int getValueJ0() {
        return valueJ0;
    }

    public int getValueE0() {
        return valueE0;
    }

    public int getValueK() {
        return valueK;
    }

    public int getValueB0() {
        return valueB0;
    }

    public int getValueL() {
        return valueL;
    }

    public int getValueN0() {
        return valueN0;
    }

    public int getValueJ() {
        return valueJ;
    }

    public int getValueO0() {
        return valueO0;
    }

    public int getSlotO() {
        return slotO;
    }

    public int getValueM0() {
        return valueM0;
    }

    public int getValueN() {
        return valueN;
    }

    public int getValueA0() {
        return valueA0;
    }

    public int getValueO() {
        return valueO;
    }

    public int getValueP0() {
        return valueP0;
    }

    public int getValueA() {
        return valueA;
    }

    public int getValueK0() {
        return valueK0;
    }

    public int getValueM() {
        return valueM;
    }

    public int getValueI() {
        return valueI;
    }

    public int getProjectStarCount() {
        return projectStarCount;
    }

    public int getValueP() {
        return valueP;
    }

    public int getValueQ0() {
        return valueQ0;
    }

    public int getValueH() {
        return valueH;
    }

    public int getSlotJ() {
        return slotJ;
    }

    public int getSlotK() {
        return slotK;
    }

    public int getSlotD() {
        return slotD;
    }

    /**
     * These three setters are the only way the record changes after construction; each overwrites
     * any earlier value.
     */
    public void setProjectStarCount(int projectStarCount) {
        this.projectStarCount = projectStarCount;
    }

    public void setMaxTakeCount(int maxTakeCount) {
        this.maxTakeCount = maxTakeCount;
    }

    public void setMaxTrackCount(int maxTrackCount) {
        this.maxTrackCount = maxTrackCount;
    }

    /**
     * Declared here rather than with the other fields. Like maxTrackCount and maxTakeCount it is
     * mutable and reads 0 until setProjectStarCount is called.
     */
    private int projectStarCount;


}
