/*
 * Collects the string identifiers used as page and dialog names, plus a key name and a status
 * code. Values ending in an underscore are prefixes that need a suffix appended at the call site;
 * the rest are complete names. Every field except the last two is final and initialized with a
 * literal, so it is a compile-time constant and callers get the literal inlined.
 */
package jp.co.draratro.mc.musicpro.idd;

/**
 * Common class to manager Page-Names.
 */
public class PageNames {

    public static final String SPLASH_PAGE = "splash";
    /**
     * Ends with an underscore, so it is a prefix that a caller extends, not a complete name.
     */
    public static final String WELCOME_PAGE_PREFIX = "welcome_";
    public static final String NOTICE_PAGE = "notice_page";
    public static final String UPDATE_PAGE_PREFIX = "update_page_";
    public static final String LICENSE_PAGE = "license_page";
    public static final String PRIVACY_POLICY_ANYANDROID_PAGE = "privacy_policy_anyandroid";
    public static final String AUDIO_LIST_PAGE = "audio_list_page";
    /**
     * Its value ends with an underscore like the prefix constants, although the constant's name
     * has no PREFIX; HIGH_QUALITY_FREE_TRIAL_GUIDE_PAGE below has the same form.
     */
    public static final String HIGH_QUALITY_PAYMENT_PAGE = "high_quality_payment_page_";
    public static final String HIGH_QUALITY_GUIDE_PAGE_PREFIX = "high_quality_guide_page_";
    public static final String PRIVACY_POLICY_PAGE = "privacy_policy";
    /**
     * This value and the next start with web_, as does WEB_GOOGLE_USER_LOGIN_PAGE; callers see
     * only the value, not the constant name.
     */
    public static final String EULA_DETAIL_PAGE = "web_end_user_license_agreement_detail_page";
    public static final String PRIVACY_POLICY_DETAIL_PAGE = "web_privacy_policy_detail_page";
    public static final String VIDEO_LIST_PAGE = "video_list_page";
    public static final String VIDEO_EDIT_PAGE = "video_edit_page";
    public static final String AUDIO_EDIT_PAGE = "audio_edit_page";
    public static final String VIDEO_REC_PAGE = "video_rec_page";
    public static final String AUDIO_REC_PAGE = "audio_rec_page";
    public static final String WEB_GOOGLE_USER_LOGIN_PAGE = "web_google_user_login_page";
    public static final String HIGH_QUALITY_FREE_NOTE = "high_quality_free_note";
    public static final String HIGH_QUALITY_FREE_TRIAL_GUIDE_PAGE = "high_quality_free_trial_guide_page_";
    public static final String HIGH_QUALITY_DATA_CHARGE_PAGE = "high_quality_data_charge_page";
    public static final String HIGH_QUALITY_BASIC_PLAN_SUBSCRIBE_PAGE = "high_quality_basic_plan_subscribe_page";
    public static final String HIGH_QUALITY_SELECT_PAGE = "high_quality_select_page";
    public static final String HIGH_QUALITY_LIST_TYPE_CHOOSE_PAGE = "high_quality_list_type_choose_page";
    public static final String AUDIO_EDIT_EXPORT = "audio_edit_export";
    public static final String VIDEO_EDIT_EXPORT = "video_edit_export";
    public static final String VIDEO_EDIT_RESHOOT_DIALOG = "video_edit_reshoot_dialog";

    public static final String MENU_MAIN_PAGE = "menu_main_page";
    public static final String MENU_USE_TIPS_LIST_PAGE = "menu_use_tips_list_page";
    public static final String MENU_USE_TIPS_SUB_PAGE = "menu_use_tips_sub_page";
    public static final String MENU_ABOUT_MAIN_PAGE = "menu_about_main_page";
    public static final String MENU_ACCOUNT_INFO_PAGE = "menu_account_info_page";
    public static final String MENU_ACCOUNT_SIGN_OUT_PAGE = "menu_account_sign_out_page";

    public static final String SEND_MAIL_PAGE = "send_mail_page";
    public static final String MENU_ABOUT_CRASH_REPORT_PAGE = "menu_about_crash_report_page";
    public static final String MENU_ABOUT_OPEN_SOURCE_LICENSES_PAGE = "menu_about_open_source_licenses_page";
    public static final String MENU_ABOUT_EULA_GUIDE_PAGE = "menu_about_end_user_license_agreement_guide_page";

    public static final String BACKUP_AND_RESTORE_PAGE = "backup_and_restore_page";
    public static final String BACKUP_SELECT_PROJECT_PAGE = "backup_select_project_page";
    public static final String SYSTEM_FILE_BROWSER_PAGE = "system_file_browser_page";
    public static final String QUESTIONNAIRE_GUIDE_PAGE = "questionnaire_guide_page";
    public static final String QUESTIONNAIRE_CONTENT_PAGE = "questionnaire_content_page";

    /**
     * Unlike the fields above, these two are not final. They are not inlined, and an assignment
     * anywhere changes what every later reader sees.
     */
    public static String FROM_PAGE_KEY = "fromPage";
    /**
     * Holds 200, the same value AgreementLogSender compares the server statusCode against, though
     * that class uses a literal there.
     */
    public static int SUCCESS_CODE = 200;
}
