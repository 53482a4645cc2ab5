/*
 * Gives each drawable resource a name mapped to a fixed int identifier, so code can refer to a
 * drawable by field name instead of a raw number. Every member is a public static final int. Most
 * fields get their value where they are declared, which makes them compile-time constants that
 * javac copies into every class that reads them. Eight fields are blank finals that only the
 * static block assigns, so reads of those fields go through this class at run time and first run
 * its initializer.
 */
package com.google.android.material;

/**
 * Holds only static fields and declares no methods. Callers read values as R$drawable.name, and
 * two names never share a value.
 */
public final class R$drawable {

    /**
     * Values rise in step with the names' alphabetical order, one per entry in a run. For example,
     * 0x7f080012 here is followed by 0x7f080013 on the next field. A new entry keeps this order
     * only if later values are shifted to match.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080012;
    public static final int abc_action_bar_item_background_material = 0x7f080013;
    public static final int abc_btn_borderless_material = 0x7f080014;
    public static final int abc_btn_check_material = 0x7f080015;
    public static final int abc_btn_check_material_anim = 0x7f080016;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080017;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080018;
    public static final int abc_btn_colored_material = 0x7f080019;
    public static final int abc_btn_default_mtrl_shape = 0x7f08001a;
    public static final int abc_btn_radio_material = 0x7f08001b;
    public static final int abc_btn_radio_material_anim = 0x7f08001c;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08001d;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08001e;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08001f;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080020;
    public static final int abc_cab_background_internal_bg = 0x7f080021;
    public static final int abc_cab_background_top_material = 0x7f080022;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080023;
    public static final int abc_control_background_material = 0x7f080024;
    public static final int abc_dialog_material_background = 0x7f080025;
    public static final int abc_edit_text_material = 0x7f080026;
    public static final int abc_ic_ab_back_material = 0x7f080027;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080028;
    public static final int abc_ic_clear_material = 0x7f080029;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08002a;
    public static final int abc_ic_go_search_api_material = 0x7f08002b;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08002c;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08002d;
    public static final int abc_ic_menu_overflow_material = 0x7f08002e;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08002f;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080030;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080031;
    public static final int abc_ic_search_api_material = 0x7f080032;
    public static final int abc_ic_voice_search_api_material = 0x7f080033;
    public static final int abc_item_background_holo_dark = 0x7f080034;
    public static final int abc_item_background_holo_light = 0x7f080035;
    public static final int abc_list_divider_material = 0x7f080036;
    public static final int abc_list_divider_mtrl_alpha = 0x7f080037;
    public static final int abc_list_focused_holo = 0x7f080038;
    public static final int abc_list_longpressed_holo = 0x7f080039;
    public static final int abc_list_pressed_holo_dark = 0x7f08003a;
    public static final int abc_list_pressed_holo_light = 0x7f08003b;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f08003c;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f08003d;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f08003e;
    public static final int abc_list_selector_disabled_holo_light = 0x7f08003f;
    public static final int abc_list_selector_holo_dark = 0x7f080040;
    public static final int abc_list_selector_holo_light = 0x7f080041;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080042;
    public static final int abc_popup_background_mtrl_mult = 0x7f080043;
    public static final int abc_ratingbar_indicator_material = 0x7f080044;
    public static final int abc_ratingbar_material = 0x7f080045;
    public static final int abc_ratingbar_small_material = 0x7f080046;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080047;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080048;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080049;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f08004a;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f08004b;
    public static final int abc_seekbar_thumb_material = 0x7f08004c;
    public static final int abc_seekbar_tick_mark_material = 0x7f08004d;
    public static final int abc_seekbar_track_material = 0x7f08004e;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f08004f;
    public static final int abc_spinner_textfield_background_material = 0x7f080050;
    /**
     * The run breaks here: 0x7f080050 is followed by 0x7f080053. Code should not assume that
     * consecutive fields hold consecutive values or that a value can be derived from a neighbour.
     */
    public static final int abc_switch_thumb_material = 0x7f080053;
    public static final int abc_switch_track_mtrl_alpha = 0x7f080054;
    public static final int abc_tab_indicator_material = 0x7f080055;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f080056;
    public static final int abc_text_cursor_material = 0x7f080057;
    /**
     * Another jump, from 0x7f080057 to 0x7f08005b. Lookups must use the field itself, never an
     * offset from an earlier field.
     */
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f08005b;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f08005c;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08005d;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08005e;
    public static final int abc_textfield_search_material = 0x7f08005f;
    public static final int abc_vector_test = 0x7f080060;
    /**
     * The step from 0x7f080060 to 0x7f080086 shows the largest gap between neighbouring fields in
     * this class.
     */
    public static final int avd_hide_password = 0x7f080086;
    public static final int avd_show_password = 0x7f080087;
    public static final int btn_checkbox_checked_mtrl = 0x7f080088;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080089;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f08008a;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08008b;
    public static final int btn_radio_off_mtrl = 0x7f08008c;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f08008d;
    public static final int btn_radio_on_mtrl = 0x7f08008e;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f08008f;
    /**
     * Fields from here on keep the same alphabetical ordering, and the blank finals below fit into
     * it by value.
     */
    public static final int design_fab_background = 0x7f0800ce;
    public static final int design_ic_visibility = 0x7f0800cf;
    public static final int design_ic_visibility_off = 0x7f0800d0;
    /**
     * Blank final with no initializer, so it is not a compile-time constant. It cannot be a switch
     * case label or an annotation value. Its static-block value 0x7f0800d1 sits between 0x7f0800d0
     * above and 0x7f0800d2 below, matching the ordering.
     */
    public static final int design_password_eye;
    public static final int design_snackbar_background = 0x7f0800d2;
    public static final int ic_clock_black_24dp = 0x7f080137;
    public static final int ic_keyboard_black_24dp = 0x7f080138;
    public static final int ic_m3_chip_check = 0x7f08013a;
    public static final int ic_m3_chip_checked_circle = 0x7f08013b;
    public static final int ic_m3_chip_close = 0x7f08013c;
    public static final int ic_mtrl_checked_circle = 0x7f08013d;
    public static final int ic_mtrl_chip_checked_black = 0x7f08013e;
    public static final int ic_mtrl_chip_checked_circle = 0x7f08013f;
    public static final int ic_mtrl_chip_close_circle = 0x7f080140;
    /**
     * Values continue rising here, from 0x7f080140 on the line above to 0x7f0801bb.
     */
    public static final int m3_appbar_background = 0x7f0801bb;
    public static final int m3_popupmenu_background_overlay = 0x7f0801bc;
    public static final int m3_radiobutton_ripple = 0x7f0801bd;
    public static final int m3_selection_control_ripple = 0x7f0801be;
    public static final int m3_tabs_background = 0x7f0801bf;
    public static final int m3_tabs_line_indicator = 0x7f0801c0;
    public static final int m3_tabs_rounded_line_indicator = 0x7f0801c1;
    public static final int m3_tabs_transparent_background = 0x7f0801c2;
    public static final int material_cursor_drawable = 0x7f0801c3;
    /**
     * Set in the static block to 0x7f0801c4, which sits between its neighbours 0x7f0801c3 and
     * 0x7f0801c5.
     */
    public static final int material_ic_calendar_black_24dp;
    public static final int material_ic_clear_black_24dp = 0x7f0801c5;
    /**
     * Blank final given 0x7f0801c6 in the static block. Unlike the constant fields around it, a
     * changed value here is seen by readers without recompiling them.
     */
    public static final int material_ic_edit_black_24dp;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f0801c7;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f0801c8;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0801c9;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f0801ca;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f0801cb;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f0801cc;
    public static final int mtrl_dialog_background = 0x7f0801cd;
    /**
     * This field and the next are both blank finals, valued 0x7f0801ce and 0x7f0801cf in the
     * static block. Together with the initialized fields around them they keep the run from
     * 0x7f0801cd to 0x7f0801d0 unbroken.
     */
    public static final int mtrl_dropdown_arrow;
    public static final int mtrl_ic_arrow_drop_down;
    public static final int mtrl_ic_arrow_drop_up = 0x7f0801d0;
    public static final int mtrl_ic_cancel;
    public static final int mtrl_ic_error = 0x7f0801d2;
    /**
     * Blank final assigned 0x7f0801d3, which falls between 0x7f0801d2 and 0x7f0801d4.
     */
    public static final int mtrl_navigation_bar_item_background;
    public static final int mtrl_popupmenu_background = 0x7f0801d4;
    public static final int mtrl_popupmenu_background_overlay = 0x7f0801d5;
    public static final int mtrl_tabs_default_indicator = 0x7f0801d6;
    /**
     * Gets 0x7f0801d8 in the static block, following 0x7f0801d6 on the line above. The value in
     * between belongs to no field here.
     */
    public static final int navigation_empty_icon;
    public static final int notification_action_background = 0x7f0801d9;
    public static final int notification_bg = 0x7f0801da;
    public static final int notification_bg_low = 0x7f0801db;
    public static final int notification_bg_low_normal = 0x7f0801dc;
    public static final int notification_bg_low_pressed = 0x7f0801dd;
    public static final int notification_bg_normal = 0x7f0801de;
    public static final int notification_bg_normal_pressed = 0x7f0801df;
    public static final int notification_icon_background = 0x7f0801e0;
    public static final int notification_template_icon_bg = 0x7f0801e1;
    public static final int notification_template_icon_low_bg = 0x7f0801e2;
    public static final int notification_tile_bg = 0x7f0801e3;
    public static final int notify_panel_notification_icon_bg = 0x7f0801e4;
    /**
     * Values jump from 0x7f0801e4 to 0x7f0801eb and then from 0x7f0801eb to 0x7f0801ed.
     */
    public static final int test_custom_background = 0x7f0801eb;
    public static final int tooltip_frame_dark = 0x7f0801ed;
    public static final int tooltip_frame_light = 0x7f0801ee;

    static {
        // Runs once, when the class is initialized, before any read of these fields completes.
        // Each blank final must be assigned exactly once, so dropping a line here fails
        // compilation and a second assignment is rejected. Every assigned value keeps the
        // alphabetical ordering of the declarations above.
        design_password_eye = 0x7f0800d1;
        material_ic_calendar_black_24dp = 0x7f0801c4;
        material_ic_edit_black_24dp = 0x7f0801c6;
        mtrl_dropdown_arrow = 0x7f0801ce;
        mtrl_ic_arrow_drop_down = 0x7f0801cf;
        mtrl_ic_cancel = 0x7f0801d1;
        mtrl_navigation_bar_item_background = 0x7f0801d3;
        // This is the last of the eight blank finals. The static block assigns them in the same
        // order as their declarations.
        navigation_empty_icon = 0x7f0801d8;
    }
}
