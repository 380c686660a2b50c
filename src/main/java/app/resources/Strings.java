/*
 * Maps string names to fixed int identifiers as public static final fields. Some are inline
 * compile-time constants and some are blank finals set in the static block when the class
 * initializes. The values run without a break from 2131820564 to 2131820590 in alphabetical order
 * of names, then jump to 2131820807 and 2131820821.
 */
package app.resources;

public final class Strings {
	
	 public static final int abc_action_bar_home_description = 2131820564;
	 public static final int abc_action_bar_up_description;
	 public static final int abc_action_menu_overflow_description = 2131820566;
	 public static final int abc_action_mode_done = 2131820567;
	 public static final int abc_activity_chooser_view_see_all = 2131820568;
	 public static final int abc_activitychooserview_choose_application = 2131820569;
	 /**
	  * abc_capital_off through abc_prepend_shortcut_label take the consecutive values 2131820570
	  * to 2131820581 in the static block, filling the gap between
	  * abc_activitychooserview_choose_application (2131820569) and abc_search_hint (2131820582).
	  */
	 public static final int abc_capital_off;
	 public static final int abc_capital_on;
	 public static final int abc_menu_alt_shortcut_label;
	 public static final int abc_menu_ctrl_shortcut_label;
	 public static final int abc_menu_delete_shortcut_label;
	 public static final int abc_menu_enter_shortcut_label;
	 public static final int abc_menu_function_shortcut_label;
	 public static final int abc_menu_meta_shortcut_label;
	 public static final int abc_menu_shift_shortcut_label;
	 public static final int abc_menu_space_shortcut_label;
	 public static final int abc_menu_sym_shortcut_label;
	 public static final int abc_prepend_shortcut_label;
	 public static final int abc_search_hint = 2131820582;
	 public static final int abc_searchview_description_clear = 2131820583;
	 public static final int abc_searchview_description_query = 2131820584;
	 public static final int abc_searchview_description_search;
	 public static final int abc_searchview_description_submit = 2131820586;
	 public static final int abc_searchview_description_voice = 2131820587;
	 public static final int abc_shareactionprovider_share_with = 2131820588;
	 public static final int abc_shareactionprovider_share_with_application = 2131820589;
	 public static final int abc_toolbar_collapse_description = 2131820590;
	 /**
	  * search_menu_title and status_bar_notification_info_overflow are inline constants well above
	  * the abc_ run, with gaps between them that this class leaves unassigned.
	  */
	 public static final int search_menu_title = 2131820807;
	 public static final int status_bar_notification_info_overflow = 2131820821;

	 static {
		 // Only reading one of these blank finals, not an inline constant, causes this block to
		 // run.
		 abc_action_bar_up_description = 2131820565;
		 abc_capital_off = 2131820570;
		 abc_capital_on = 2131820571;
		 abc_menu_alt_shortcut_label = 2131820572;
		 abc_menu_ctrl_shortcut_label = 2131820573;
		 abc_menu_delete_shortcut_label = 2131820574;
		 abc_menu_enter_shortcut_label = 2131820575;
		 abc_menu_function_shortcut_label = 2131820576;
		 abc_menu_meta_shortcut_label = 2131820577;
		 abc_menu_shift_shortcut_label = 2131820578;
		 abc_menu_space_shortcut_label = 2131820579;
		 abc_menu_sym_shortcut_label = 2131820580;
		 abc_prepend_shortcut_label = 2131820581;
		 abc_searchview_description_search = 2131820585;
	 }
}
