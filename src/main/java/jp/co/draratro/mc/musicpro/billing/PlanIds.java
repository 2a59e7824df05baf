/*
 * Holds string constants that name the status source and the store product ids for the free trial,
 * the basic plan and the data charge.
 */
package jp.co.draratro.mc.musicpro.billing;

public final class PlanIds {
    public static final String SOURCE_OFFICIAL = "official";
    public static final String FREE_TRIAL_PRODUCT = "musicpro_epsilon_initial_free_trial";
    public static final String BASIC_PLAN_PRODUCT = "musicpro_basic_plan_1000mb_one_month_580_yen";
    public static final String DATA_CHARGE_PRODUCT = "musicpro_data_charge_200mb_one_month_100_yen";
}
