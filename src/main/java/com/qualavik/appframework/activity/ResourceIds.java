/*
 * Holds Android resource ids as plain int constants in three groups: layouts, strings and views.
 * Each value is a literal, so it does not follow later changes to the app's resources; a resource
 * that is added, removed or renamed leaves the numbers here as they are. Because every field is a
 * static final int with a constant initializer, Java copies the value into each class that reads
 * it at compile time. A changed number therefore reaches callers only after those callers are
 * recompiled.
 */
package com.qualavik.appframework.activity;

/**
 * Acts only as a namespace: it declares no fields or methods of its own, just the three nested
 * holder classes, whose members are reached as ResourceIds.LayoutIds.name,
 * ResourceIds.StringIds.name and ResourceIds.ViewIds.name.
 */
public final class ResourceIds
{
    /**
     * Layout values here run from 2131427328 to 2131427435, a range that does not overlap the
     * string or view ranges in this file. Since every constant is a bare int, the compiler still
     * accepts a string or view id where a layout id belongs, so the qualifying class name is the
     * only guard against mixing them.
     */
    public final static class LayoutIds
    {
        /**
         * The abc_ entries step by one per line, from 2131427328 to 2131427354, twenty-seven
         * values. The next entry jumps to 2131427399, so numbers in that gap are not declared here
         * and nothing in this class maps them to a layout.
         */
        public final static int abc_action_bar_title_item = 2131427328;
        public final static int abc_action_bar_up_container = 2131427329;
        public final static int abc_action_bar_view_list_nav_layout = 2131427330;
        public final static int abc_action_menu_item_layout = 2131427331;
        public final static int abc_action_menu_layout = 2131427332;
        public final static int abc_action_mode_bar = 2131427333;
        public final static int abc_action_mode_close_item_material = 2131427334;
        public final static int abc_activity_chooser_view = 2131427335;
        public final static int abc_activity_chooser_view_list_item = 2131427336;
        public final static int abc_alert_dialog_button_bar_material = 2131427337;
        public final static int abc_alert_dialog_material = 2131427338;
        public final static int abc_alert_dialog_title_material = 2131427339;
        public final static int abc_dialog_title_material = 2131427340;
        public final static int abc_expanded_menu_layout = 2131427341;
        public final static int abc_list_menu_item_checkbox = 2131427342;
        public final static int abc_list_menu_item_icon = 2131427343;
        public final static int abc_list_menu_item_layout = 2131427344;
        public final static int abc_list_menu_item_radio = 2131427345;
        public final static int abc_popup_menu_header_item_layout = 2131427346;
        public final static int abc_popup_menu_item_layout = 2131427347;
        public final static int abc_screen_content_include = 2131427348;
        public final static int abc_screen_simple = 2131427349;
        public final static int abc_screen_simple_overlay_action_mode = 2131427350;
        public final static int abc_screen_toolbar = 2131427351;
        public final static int abc_search_dropdown_item_icons_2line = 2131427352;
        public final static int abc_search_view = 2131427353;
        public final static int abc_select_dialog_material = 2131427354;
        /**
         * The notification_ group is again consecutive: 2131427399 through 2131427413, fifteen
         * values in the same order as the names.
         */
        public final static int notification_action = 2131427399;
        public final static int notification_action_tombstone = 2131427400;
        public final static int notification_media_action = 2131427401;
        public final static int notification_media_cancel_action = 2131427402;
        public final static int notification_template_big_media = 2131427403;
        public final static int notification_template_big_media_custom = 2131427404;
        public final static int notification_template_big_media_narrow = 2131427405;
        public final static int notification_template_big_media_narrow_custom = 2131427406;
        public final static int notification_template_custom_big = 2131427407;
        public final static int notification_template_icon_group = 2131427408;
        public final static int notification_template_lines_media = 2131427409;
        public final static int notification_template_media = 2131427410;
        public final static int notification_template_media_custom = 2131427411;
        public final static int notification_template_part_chronometer = 2131427412;
        public final static int notification_template_part_time = 2131427413;
        /**
         * place_autocomplete_progress is also declared in ViewIds, with 2131296525 instead of
         * 2131427419. The two are different ids that share a name, so only the enclosing class
         * decides which one a caller gets.
         */
        public final static int place_autocomplete_fragment = 2131427416;
        public final static int place_autocomplete_item_powered_by_google = 2131427417;
        public final static int place_autocomplete_item_prediction = 2131427418;
        public final static int place_autocomplete_progress = 2131427419;
        public final static int select_dialog_item_material = 2131427425;
        public final static int select_dialog_multichoice_material = 2131427426;
        public final static int select_dialog_singlechoice_material = 2131427427;
        public final static int support_simple_spinner_dropdown_item = 2131427428;
        /**
         * tooltip, 2131427435, is the largest value in this class even though three entries follow
         * it.
         */
        public final static int tooltip = 2131427435;

        /**
         * These three come after tooltip, but their values 2131427420, 2131427422 and 2131427423
         * fall between place_autocomplete_progress (2131427419) and select_dialog_item_material
         * (2131427425). The listing is therefore not in numeric order, and an id cannot be
         * inferred from its position; 2131427421 appears nowhere in this class.
         */
        public final static int popup_custom_dialog = 2131427420;
        public final static int popup_custom_edit_dialog = 2131427422;
        public final static int popup_loading = 2131427423;
    }

    /**
     * String values here run from 2131689472 to 2131689689, apart from the layout and view ranges,
     * and are listed in rising numeric order.
     */
    public final static class StringIds
    {
        /**
         * The abc_ strings are consecutive from 2131689472 to 2131689502, thirty-one values.
         */
        public final static int abc_action_bar_home_description = 2131689472;
        public final static int abc_action_bar_home_description_format = 2131689473;
        public final static int abc_action_bar_home_subtitle_description_format = 2131689474;
        public final static int abc_action_bar_up_description = 2131689475;
        public final static int abc_action_menu_overflow_description = 2131689476;
        public final static int abc_action_mode_done = 2131689477;
        public final static int abc_activity_chooser_view_see_all = 2131689478;
        public final static int abc_activitychooserview_choose_application = 2131689479;
        public final static int abc_capital_off = 2131689480;
        public final static int abc_capital_on = 2131689481;
        public final static int abc_font_family_body_1_material = 2131689482;
        public final static int abc_font_family_body_2_material = 2131689483;
        public final static int abc_font_family_button_material = 2131689484;
        public final static int abc_font_family_caption_material = 2131689485;
        public final static int abc_font_family_display_1_material = 2131689486;
        public final static int abc_font_family_display_2_material = 2131689487;
        public final static int abc_font_family_display_3_material = 2131689488;
        public final static int abc_font_family_display_4_material = 2131689489;
        public final static int abc_font_family_headline_material = 2131689490;
        public final static int abc_font_family_menu_material = 2131689491;
        public final static int abc_font_family_subhead_material = 2131689492;
        public final static int abc_font_family_title_material = 2131689493;
        public final static int abc_search_hint = 2131689494;
        public final static int abc_searchview_description_clear = 2131689495;
        public final static int abc_searchview_description_query = 2131689496;
        public final static int abc_searchview_description_search = 2131689497;
        public final static int abc_searchview_description_submit = 2131689498;
        public final static int abc_searchview_description_voice = 2131689499;
        public final static int abc_shareactionprovider_share_with = 2131689500;
        public final static int abc_shareactionprovider_share_with_application = 2131689501;
        public final static int abc_toolbar_collapse_description = 2131689502;
        /**
         * app_name (2131689515) and cancel (2131689537) stand alone, with gaps on both sides that
         * this class does not fill.
         */
        public final static int app_name = 2131689515;
        public final static int cancel = 2131689537;
        /**
         * The common_ entries run without a gap from 2131689568 to 2131689582, fifteen values.
         * 2131689583 is then skipped before the two signin entries at 2131689584 and 2131689585.
         */
        public final static int common_google_play_services_enable_button = 2131689568;
        public final static int common_google_play_services_enable_text = 2131689569;
        public final static int common_google_play_services_enable_title = 2131689570;
        public final static int common_google_play_services_install_button = 2131689571;
        public final static int common_google_play_services_install_text = 2131689572;
        public final static int common_google_play_services_install_title = 2131689573;
        public final static int common_google_play_services_notification_ticker = 2131689574;
        public final static int common_google_play_services_unknown_issue = 2131689575;
        public final static int common_google_play_services_unsupported_text = 2131689576;
        public final static int common_google_play_services_update_button = 2131689577;
        public final static int common_google_play_services_update_text = 2131689578;
        public final static int common_google_play_services_update_title = 2131689579;
        public final static int common_google_play_services_updating_text = 2131689580;
        public final static int common_google_play_services_wear_update_text = 2131689581;
        public final static int common_open_on_phone = 2131689582;
        public final static int common_signin_button_text = 2131689584;
        public final static int common_signin_button_text_long = 2131689585;
        /**
         * The three json_err_ strings are consecutive, 2131689607 to 2131689609, in the same order
         * as their names.
         */
        public final static int json_err_invalid_format = 2131689607;
        public final static int json_err_no_connection = 2131689608;
        public final static int json_err_server_error = 2131689609;
        public final static int ok = 2131689639;
        /**
         * place_autocomplete_clear_button also exists in ViewIds as 2131296521. This one is the
         * string id, and the compiler cannot tell the two apart by type.
         */
        public final static int place_autocomplete_clear_button = 2131689647;
        public final static int place_autocomplete_search_hint = 2131689648;
        public final static int search_menu_title = 2131689657;
        public final static int status_bar_notification_info_overflow = 2131689689;
    }

    /**
     * View values here run from 2131296262 to 2131296677, below both the layout and string ranges.
     */
    public final static class ViewIds
    {
        /**
         * action0 through action_mode_close_button step by one, 2131296262 to 2131296278,
         * seventeen values. 2131296279 is skipped, so action_text is 2131296280.
         */
        public final static int action0 = 2131296262;
        public final static int action_bar = 2131296263;
        public final static int action_bar_activity_content = 2131296264;
        public final static int action_bar_container = 2131296265;
        public final static int action_bar_root = 2131296266;
        public final static int action_bar_spinner = 2131296267;
        public final static int action_bar_subtitle = 2131296268;
        public final static int action_bar_title = 2131296269;
        public final static int action_container = 2131296270;
        public final static int action_context_bar = 2131296271;
        public final static int action_divider = 2131296272;
        public final static int action_image = 2131296273;
        public final static int action_menu_divider = 2131296274;
        public final static int action_menu_presenter = 2131296275;
        public final static int action_mode_bar = 2131296276;
        public final static int action_mode_bar_stub = 2131296277;
        public final static int action_mode_close_button = 2131296278;
        public final static int action_text = 2131296280;
        public final static int actions = 2131296281;
        public final static int activity_chooser_view_content = 2131296282;
        public final static int add = 2131296283;
        public final static int adjust_height = 2131296284;
        public final static int adjust_width = 2131296285;
        public final static int alertTitle = 2131296286;
        public final static int async = 2131296290;
        public final static int auto = 2131296291;
        public final static int blocking = 2131296300;
        public final static int btn_cancel = 2131296306;
        public final static int btn_ok = 2131296315;
        public final static int button = 2131296328;
        public final static int buttonPanel = 2131296329;
        public final static int cancel_action = 2131296332;
        public final static int center = 2131296344;
        public final static int checkbox = 2131296350;
        public final static int chronometer = 2131296351;
        public final static int contentPanel = 2131296368;
        public final static int crash_reporting_present = 2131296370;
        public final static int custom = 2131296371;
        public final static int customPanel = 2131296372;
        public final static int dark = 2131296374;
        public final static int decor_content_parent = 2131296377;
        public final static int default_activity_button = 2131296378;
        public final static int edit_input = 2131296387;
        public final static int edit_query = 2131296389;
        public final static int end_padder = 2131296392;
        public final static int expand_activities_button = 2131296396;
        public final static int expanded_menu = 2131296397;
        public final static int forever = 2131296408;
        public final static int home = 2131296411;
        public final static int hybrid = 2131296413;
        public final static int icon = 2131296415;
        public final static int icon_group = 2131296416;
        public final static int icon_only = 2131296417;
        public final static int image = 2131296419;
        public final static int info = 2131296421;
        public final static int italic = 2131296429;
        public final static int light = 2131296472;
        /**
         * line1 and line3 are the consecutive numbers 2131296473 and 2131296474, and no line2 is
         * declared, so the digits in these names say nothing about the values.
         */
        public final static int line1 = 2131296473;
        public final static int line3 = 2131296474;
        public final static int listMode = 2131296475;
        public final static int list_item = 2131296476;
        public final static int media_actions = 2131296496;
        public final static int message = 2131296497;
        public final static int multiply = 2131296501;
        public final static int none = 2131296506;
        public final static int normal = 2131296507;
        public final static int notification_background = 2131296508;
        public final static int notification_main_column = 2131296509;
        public final static int notification_main_column_container = 2131296510;
        public final static int parentPanel = 2131296517;
        public final static int place_autocomplete_clear_button = 2131296521;
        public final static int place_autocomplete_powered_by_google = 2131296522;
        public final static int place_autocomplete_prediction_primary_text = 2131296523;
        public final static int place_autocomplete_prediction_secondary_text = 2131296524;
        public final static int place_autocomplete_progress = 2131296525;
        public final static int place_autocomplete_search_button = 2131296526;
        public final static int place_autocomplete_search_input = 2131296527;
        public final static int place_autocomplete_separator = 2131296528;
        public final static int popup_bg = 2131296529;
        public final static int popup_container = 2131296530;
        public final static int progress_circular = 2131296532;
        public final static int progress_horizontal = 2131296533;
        public final static int radio = 2131296535;
        public final static int right_icon = 2131296540;
        public final static int right_side = 2131296541;
        public final static int satellite = 2131296543;
        public final static int screen = 2131296548;
        public final static int scrollIndicatorDown = 2131296550;
        public final static int scrollIndicatorUp = 2131296551;
        public final static int scrollView = 2131296552;
        public final static int search_badge = 2131296555;
        public final static int search_bar = 2131296556;
        public final static int search_button = 2131296557;
        public final static int search_close_btn = 2131296558;
        public final static int search_edit_frame = 2131296559;
        public final static int search_go_btn = 2131296560;
        public final static int search_mag_icon = 2131296561;
        public final static int search_plate = 2131296562;
        public final static int search_src_text = 2131296563;
        public final static int search_voice_btn = 2131296564;
        public final static int select_dialog_listview = 2131296569;
        public final static int shortcut = 2131296573;
        public final static int spacer = 2131296582;
        public final static int split_action_bar = 2131296583;
        public final static int src_atop = 2131296586;
        public final static int src_in = 2131296587;
        public final static int src_over = 2131296588;
        public final static int standard = 2131296589;
        public final static int status_bar_latest_event_content = 2131296591;
        public final static int submenuarrow = 2131296592;
        public final static int submit_area = 2131296593;
        public final static int tabMode = 2131296595;
        public final static int terrain = 2131296596;
        public final static int text = 2131296598;
        public final static int text2 = 2131296599;
        public final static int text_message = 2131296603;
        public final static int text_title = 2131296604;
        /**
         * textSpacerNoButtons (2131296600) and textSpacerNoTitle (2131296601) are listed after
         * text_title (2131296604), though their numbers lie between text2 (2131296599) and
         * text_message (2131296603). The order here is by name only.
         */
        public final static int textSpacerNoButtons = 2131296600;
        public final static int textSpacerNoTitle = 2131296601;
        public final static int time = 2131296607;
        public final static int title = 2131296619;
        public final static int titleDividerNoCustom = 2131296620;
        public final static int title_template = 2131296622;
        public final static int topPanel = 2131296626;
        public final static int tv_loading = 2131296642;
        public final static int uniform = 2131296662;
        public final static int up = 2131296664;
        public final static int wide = 2131296673;
        /**
         * wrap_content, 2131296677, is both the last entry and the largest view value in this
         * class.
         */
        public final static int wrap_content = 2131296677;
    }
}
