package com.sonyericsson.android.socialphonebook;

public final class R {
	    public static final class integer {
		public static final int config_anim_dialpad_in_from_y = 2131492864;
		public static final int config_anim_dialpad_in_to_y = 2131492865;
		public static final int config_anim_dialpad_duration = 2131492866;
		public static final int config_anim_dialpad_out_from_y = 2131492867;
		public static final int config_anim_dialpad_out_to_y = 2131492868;
		public static final int config_anim_call_button_duration = 2131492869;
		public static final int config_default_max_input_length = 2131492870;
		public static final int config_max_input_length_for_special_area = 2131492871;
		public static final int config_max_input_length_for_note = 2131492872;
		public static final int contacts_checklist_item_photo_list_item_data_max_lines = 2131492873;
		public static final int contacts_checklist_item_list_item_data_max_lines = 2131492874;
		public static final int contacts_list_join_blurb_max_lines = 2131492875;
		public static final int edit_contact_picture_selector_column_num = 2131492876;
		public static final int favorites_grid_column_num = 2131492877;
		public static final int config_export_file_min_index = 2131492878;
		public static final int config_export_file_max_index = 2131492879;
		}
	    public static final class id {
		public static final int header_phones = 2131230723;
		public static final int header_all_contacts = 2131230724;
		public static final int header_online_contacts = 2131230725;
		public static final int header_display_order_contacts = 2131230726;
		public static final int header_sort_order_contacts = 2131230727;
		
		public static final int dialog_label_custom = 2131230732;
		public static final int dialog_sync_add = 2131230733;
		public static final int dialog_import_export = 2131230734;
		public static final int dialog_searching_vcard = 2131230735;
		public static final int dialog_sdcard_not_found = 2131230736;
		public static final int dialog_vcard_not_found = 2131230737;
		public static final int dialog_select_import_type = 2131230738;
		public static final int dialog_select_one_vcard = 2131230739;
		public static final int dialog_select_multiple_vcard = 2131230740;
		
		public static final int dialog_error_with_message = 2131230743;
		
		public static final int dialog_multiple_contact_delete_confirmation = 2131230746;
		public static final int dialog_readonly_contact_delete_confirmation = 2131230747;
		
		public static final int contact = 2131230757;
		public static final int txt_aggregated_contact_name = 2131230759;
		public static final int call_button = 2131230760;
		public static final int call_animation = 2131230761;
		public static final int call_background = 2131230762;
		public static final int call_content = 2131230763;
		public static final int call_icon = 2131230764;
		public static final int call_text = 2131230765;
		public static final int icon = 2131230766;
		public static final int information = 2131230767;
		public static final int label = 2131230769;
		public static final int number = 2131230770;
		public static final int date = 2131230771;
		public static final int time = 2131230772;
		public static final int duration = 2131230773;
		public static final int type = 2131230774;
		public static final int list_divider = 2131230775;
		public static final int count = 2131230777;
		public static final int line1 = 2131230778;
		public static final int divider = 2131230779;
		public static final int detail_icon = 2131230780;
		public static final int type_count = 2131230781;
		public static final int checklist_double_item = 2131230782;
		public static final int checklist_image = 2131230783;
		public static final int list_item_sub_line = 2131230784;
		public static final int list_item_icn = 2131230785;
		public static final int list_item_data = 2131230786;
		public static final int im_presence_icon = 2131230787;
		public static final int checklist_text = 2131230788;
		public static final int voicemail = 2131230791;
		public static final int header_extra_top_padding = 2131230922;
		public static final int group_title = 2131230932;
		public static final int emptytext = 2131230933;

		public static final int arrow_down = 2131231019;
		public static final int arrow_down_stub = 2131231020;

		public static final int anchor_view = 2131230899;

		public static final int group_view = 2131230950;
		public static final int groups_fragment = 2131230951;
		public static final int choice_label = 2131230952;

		public static final int group = 2131230964;

		public static final int sect_general = 2131230962;
		public static final int sect_secondary = 2131230963;

		public static final int group_list = 2131230975;
		public static final int kind_editors = 2131230976;

		public static final int read_only_contact_content = 2131230979;
		public static final int read_only_name = 2131230980;
		public static final int read_only_warning = 2131230981;
		public static final int read_only_divider = 2131230982;

		public static final int account_icon = 2131230923;
		public static final int account_name = 2131230925;
		public static final int account_type = 2131230924;

		public static final int btn_delete = 2131230809;
		public static final int delete_button = 2131230897;

		public static final int spinner = 2131230902;

		public static final int data = 2131230722;

		public static final int list = 2131230926;
		public static final int progress = 2131230921;
		public static final int header = 2131231010;
		public static final int footer = 2131231016;

		public static final int digits = 2131231053;

		public static final int switch_btn = 2131230945;

		public static final int search_result_layout = 2131231034;
		public static final int call_log_empty = 2131231035;
		public static final int twelve_key_dialer_layout = 2131231036;
		public static final int name_and_snippet_container = 2131231040;

		public static final int one = 2131230842;
		public static final int oneNum = 2131230843;
		public static final int oneSearchLabel = 2131230865;
		public static final int two = 2131230844;
		public static final int twoNum = 2131230845;
		public static final int twoSearchLabel = 2131230866;
		public static final int three = 2131230846;
		public static final int threeNum = 2131230847;
		public static final int threeSearchLabel = 2131230867;
		public static final int four = 2131230848;
		public static final int fourNum = 2131230849;
		public static final int fourSearchLabel = 2131230868;
		public static final int five = 2131230850;
		public static final int fiveNum = 2131230851;
		public static final int fiveSearchLabel = 2131230869;
		public static final int six = 2131230852;
		public static final int sixNum = 2131230853;
		public static final int sixSearchLabel = 2131230870;
		public static final int seven = 2131230854;
		public static final int sevenNum = 2131230855;
		public static final int sevenSearchLabel = 2131230871;
		public static final int eight = 2131230856;
		public static final int eightNum = 2131230857;
		public static final int eightSearchLabel = 2131230872;
		public static final int nine = 2131230858;
		public static final int nineNum = 2131230859;
		public static final int nineSearchLabel = 2131230873;

		public static final int zero = 2131230862;
		public static final int zeroNum = 2131230863;
		public static final int zeroSearchLabel = 2131230874;
		public static final int pound = 2131230864;
		public static final int star = 2131230860;
		public static final int starNum = 2131230861;
		public static final int button_linear_layout = 2131231004;

		public static final int list_alphabet_item = 2131230816;
		public static final int contacts_list_item = 2131230817;
		public static final int contacts_list_item_photo = 2131230822;
		public static final int list_item_status = 2131230825;

		public static final int listitem_head_photo = 2131230819;
		public static final int listitem_head_text = 2131230820;
		public static final int listitem_head_text_second = 2131230821;
		public static final int contacts_list_item_head = 2131230818;
		public static final int expansion_view = 2131230898;
		public static final int background_picture = 2131230891;
		public static final int expansion_view_container = 2131230989;

		public static final int buttons_relative_layout = 2131231003;
		public static final int add_field_set = 2131230965;

		public static final int seek_container = 2131230996;
		public static final int dial_textfield_bottom_layer = 2131231050;

		public static final int rate_decrease_button = 2131230991;
		public static final int rate_increase_button = 2131230995;
		public static final int spd_icon = 2131231042;
		public static final int favorites_pane_view = 2131230912;

		public static final int add_group_member = 2131230931;

		public static final int group_name = 2131230937;

		public static final int group_membership_view = 2131230974;
		public static final int editor_wrap = 2131230973;
		public static final int item_picture_selector_field = 2131230977;
		public static final int contacts_list_item_photo_status = 2131230823;
		public static final int list_header = 2131230815;
		public static final int list_item_photo_layout = 2131230813;
		public static final int favorites_item = 2131230913;
		public static final int item_picture_selector_photo = 2131230978;

		public static final int header_large = 2131231013;

		public static final int kind_title = 2131230900;
		public static final int header_icon = 2131230887;

		public static final int item_small_header = 2131230983;
		public static final int item_small_header_content = 2131230984;
		public static final int multi_choice_contacts_root = 2131230985;
		public static final int mlt_contcts_all_btn = 2131230986;
		public static final int mlt_contcts_done_btn = 2131230987;
		public static final int empty = 2131230988;
		public static final int name = 2131231022;
		public static final int status = 2131231023;

		public static final int contactinfo_listitem_default = 2131231006;
		public static final int listitem_bodyfirst = 2131231009;
		public static final int listitem_primary_indicator = 2131231007;
		public static final int listitem_title = 2131231008;

		public static final int item_display_name_picture = 2131230890;

		public static final int header_medium = 2131231012;

		public static final int header_small = 2131231011;

		public static final int group_list_header = 2131230927;
		public static final int group_detail_fragment = 2131230929;
		public static final int group_detail = 2131230930;
		public static final int delete_member = 2131230941;
		public static final int group_send_email = 2131230942;
		public static final int group_send_message = 2131230943;
		public static final int new_contact_button = 2131231031;
		public static final int groupedit = 2131230936;

		public static final int dialerScreen = 2131231033;

		public static final int favorites_fragment = 2131230949;

		public static final int btn_favorite = 2131230946;
		public static final int btn_group = 2131230947;
		public static final int favorite_view = 2131230948;
		public static final int list_item_status_icon = 2131230935;
		public static final int list_item_status_layout = 2131230934;

		public static final int list_item_sns_icon = 2131230824;

		public static final int searchContactItem = 2131231028;

		public static final int addFavorite = 2131230907;
		public static final int add_field = 2131230966;
		public static final int add_members = 2131230938;
		public static final int addicon = 2131230833;
		public static final int aggregated_contact_icon = 2131230758;
		public static final int alphabet_bar = 2131230801;
		public static final int alphabet_indexed_list = 2131230798;
		public static final int arrow_up = 2131231018;
		public static final int border = 2131231039;
		public static final int btn_add = 2131230796;
		public static final int btn_discard = 2131230752;
		public static final int btn_done = 2131230753;
		public static final int btn_ok = 2131231005;
		public static final int btn_rlist = 2131230808;
		public static final int buttonAddNewFavorite = 2131230904;
		public static final int buttonContainer = 2131230751;
		public static final int buttons = 2131230799;
		public static final int buttons_linear_layout = 2131230990;
		public static final int checkable = 2131230883;
		public static final int checkbox = 2131230884;
		public static final int checklist_check = 2131230789;
		public static final int contact_display_picture_gridview = 2131230895;
		public static final int contacts_checklist_item = 2131230811;
		public static final int contacts_checklist_item_photo = 2131230812;
		public static final int contacts_list_root = 2131230794;
		public static final int content = 2131230806;
		public static final int create_group = 2131230832;
		public static final int datePicker = 2131230840;
		public static final int date_view = 2131230896;
		public static final int day = 2131230838;
		public static final int deleteButton = 2131231054;
		public static final int delete_button_container = 2131230903;
		public static final int desc_join = 2131230828;
		public static final int desc_title = 2131230826;
		public static final int dialog_checklist_check = 2131230792;
		public static final int dialog_delete = 2131230728;
		public static final int dialog_delete_contact_confirmation = 2131230744;
		public static final int dialog_io_exception = 2131230742;
		public static final int dialog_label = 2131230731;
		public static final int dialog_name = 2131230730;
		public static final int dialog_photo = 2131230729;
		public static final int dialog_reading_vcard = 2131230741;
		public static final int dialog_readonly_contact_hide_confirmation = 2131230745;
		public static final int dialpad = 2131231055;
		public static final int dialpad_accent_layer = 2131230875;
		public static final int dialpad_bottom_layer = 2131230841;
		public static final int digitsAndBackspace = 2131231051;
		public static final int display_group_local_account = 2131230876;
		public static final int divider1 = 2131230992;
		public static final int divider2 = 2131230994;
		public static final int done_discard_container = 2131230755;
		public static final int drawer_icon = 2131230880;
		public static final int edit_adn_number = 2131230959;
		public static final int edit_anr_number = 2131230960;
		public static final int edit_contact_header = 2131230885;
		public static final int edit_delete = 2131230969;
		public static final int edit_delete_wrap = 2131230940;
		public static final int edit_display_picture = 2131230892;
		public static final int edit_email = 2131230961;
		public static final int edit_fields = 2131230970;
		public static final int edit_label = 2131230894;
		public static final int edit_more = 2131230972;
		public static final int edit_name = 2131230958;
		public static final int edit_photo = 2131230879;
		public static final int edit_photo_box = 2131230878;
		public static final int edit_spinner = 2131230893;
		public static final int edit_title = 2131230968;
		public static final int editors = 2131230754;
		public static final int emptyFavoriteList = 2131230906;
		public static final int emptyFavoriteListAddNewButton = 2131230909;
		public static final int emptyText = 2131230803;
		public static final int entry_group = 2131230881;
		public static final int entry_ringtone = 2131230882;
		public static final int favorites_contact_photo_box = 2131230914;
		public static final int favorites_empty_photo_box = 2131230908;
		public static final int favorites_transfer_view = 2131230911;
		public static final int footer_disambig = 2131231017;
		public static final int gal_contacts_list_divider = 2131230916;
		public static final int group_label = 2131230831;
		public static final int group_member_list = 2131230939;
		public static final int handle = 2131230805;
		public static final int header_account_name = 2131230888;
		public static final int header_contact_name = 2131230886;
		public static final int icons = 2131230928;
		public static final int image = 2131231038;
		public static final int image_join = 2131230827;
		public static final int imageview_favoritePhoto = 2131230915;
		public static final int importGuide_footer_button = 2131230957;
		public static final int importGuide_importButton = 2131230956;
		public static final int importGuide_setupButton = 2131230954;
		public static final int importGuide_syncButton = 2131230955;
		public static final int importGuide_wrapper = 2131230953;
		public static final int index_box = 2131230802;
		public static final int join_contact_blurb = 2131230830;
		public static final int left = 2131230720;
		public static final int line2 = 2131230768;
		public static final int linear_edit_more = 2131230971;
		public static final int link_to_other = 2131230889;
		public static final int list_item_label = 2131230793;
		public static final int list_item_name = 2131230810;
		public static final int list_item_photo = 2131230814;
		public static final int list_right_padding_when_no_alphabet_bar = 2131230800;
		public static final int list_search_panel = 2131230795;
		public static final int menu_add_to_contact = 2131231059;
		public static final int menu_create_group = 2131231058;
		public static final int menu_delete = 2131231065;
		public static final int menu_delete_group = 2131231069;
		public static final int menu_edit_group = 2131231068;
		public static final int menu_export = 2131231062;
		public static final int menu_filter = 2131231063;
		public static final int menu_import = 2131231061;
		public static final int menu_join = 2131231057;
		public static final int menu_send = 2131231064;
		public static final int menu_send_sms = 2131231060;
		public static final int menu_settings = 2131231066;
		public static final int menu_split = 2131231056;
		public static final int menu_traceview = 2131231067;
		public static final int month = 2131230837;
		public static final int name_and_snippet = 2131231041;
		public static final int parent = 2131230836;
		public static final int phonetic_name = 2131230901;
		public static final int photo = 2131231021;
		public static final int playback_information = 2131230999;
		public static final int playback_notification_text = 2131231001;
		public static final int playback_position_text = 2131231000;
		public static final int playback_seek = 2131230997;
		public static final int playback_speakerphone = 2131230998;
		public static final int playback_speed_text = 2131231002;
		public static final int playback_start_stop = 2131230993;
		public static final int preference = 2131230877;
		public static final int presence = 2131231025;
		public static final int quickContact = 2131231030;
		public static final int quickcontact = 2131231015;
		public static final int recipient_text = 2131230807;
		public static final int result_txt = 2131230756;
		public static final int right = 2131230721;
		public static final int ringtone = 2131230790;
		public static final int scroll = 2131231014;
		public static final int sdnRoot = 2131231027;
		public static final int search_box = 2131230797;
		public static final int search_contact_left_part = 2131231029;
		public static final int separatorText = 2131230920;
		public static final int setPrimary = 2131231032;
		public static final int slidingdrawer = 2131230804;
		public static final int snsicon = 2131231026;
		public static final int spd_count = 2131231043;
		public static final int spd_label = 2131231044;
		public static final int spd_line1 = 2131231045;
		public static final int split_raw_contact_icon = 2131231048;
		public static final int split_raw_contacts = 2131231047;
		public static final int switch_layout = 2131230944;
		public static final int tag_number = 2131230748;
		public static final int tag_position = 2131230750;
		public static final int tag_protocol = 2131230749;
		public static final int text1 = 2131230918;
		public static final int text2 = 2131230919;
		public static final int textAddFavorite = 2131230910;
		public static final int textAddNewFavorite = 2131230905;
		public static final int text_join = 2131230829;
		public static final int timestamp = 2131231024;
		public static final int title = 2131230834;
		public static final int toggleButton = 2131231052;
		public static final int top = 2131231049;
		public static final int txtDivider = 2131230917;
		public static final int txt_raw_contact_name = 2131231046;
		public static final int type_icon = 2131230776;
		public static final int unlink_field = 2131230967;
		public static final int widget_container = 2131231037;
		public static final int year = 2131230839;
		public static final int yearToggle = 2131230835;

	    }
	    public static final class fraction {
	    	public static final int tab_width_screen_width_percentage = 2131623936;
	    	public static final int tab_height_screen_width_percentage = 2131623937;
	    }
}
