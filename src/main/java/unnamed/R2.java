/*
 * Holds integer id constants for colours, drawables, view ids, layouts and strings, with each
 * group in its own static nested class so callers write names such as R2.Layout.all_play_gray.
 * Every field is a static final int with a constant initializer, so the Java compiler copies the
 * value into each class that reads it instead of loading it at run time. Changing a value here
 * therefore only reaches callers once they are recompiled too. The class has no state and no
 * methods, so no call order applies.
 */
package unnamed;

/** Resource ids of the AllPlay screens, grouped by resource type. */
public final class R2 {
  /**
   * Colour ids, listed in alphabetical order by name, which here also gives ascending values. The
   * values are not contiguous: they jump from 0x7f060022 to 0x7f0600cf. No id can be derived from
   * another by adding an offset, so each must be referenced by its own name.
   */
  public static final class Color2 {
    /**
     * allplay_black also names a field in Id with a different value, 0x7f09002f. Each nested class
     * is its own namespace, so the qualifier Color2 or Id decides which value a caller gets.
     * Dropping or mistyping the qualifier after a static import can silently pick the wrong one.
     */
    public static final int allplay_black = 0x7f06001d;
    public static final int allplay_blue = 0x7f06001e;
    public static final int allplay_instruction_bgd = 0x7f06001f;
    public static final int allplay_instruction_text = 0x7f060020;
    public static final int allplay_text_disabled = 0x7f060021;
    public static final int allplay_white = 0x7f060022;
    public static final int seek_bar_disabled = 0x7f0600cf;
    public static final int volume_slider_bgd = 0x7f0600e1;
  }

  /**
   * Drawable ids, again alphabetical with ascending values. Several names come in families that
   * differ only in a suffix, such as the six btn_allplay_checkbox_* entries that combine checked
   * or unchecked with focused, normal or selected. Each is a separate constant, and none is
   * computed from another.
   */
  public static final class Drawable2 {
    public static final int allplay_actionbar_button_anim = 0x7f08005f;
    public static final int allplay_black_actionbar_button = 0x7f080060;
    public static final int allplay_black_button = 0x7f080061;
    public static final int allplay_button_anim = 0x7f080062;
    public static final int allplay_edit_group_button = 0x7f080063;
    public static final int allplay_gray_actionbar_button = 0x7f080064;
    public static final int allplay_gray_button = 0x7f080065;
    public static final int allplay_group_checkbox = 0x7f080066;
    public static final int allplay_select_checkbox = 0x7f080067;
    public static final int allplay_slider_button = 0x7f080068;
    public static final int allplay_volume_seek = 0x7f080069;
    public static final int allplay_white_actionbar_button = 0x7f08006a;
    public static final int allplay_white_button = 0x7f08006b;
    public static final int btn_allplay_actionbar_checked = 0x7f080075;
    public static final int btn_allplay_actionbar_disabled_holo_dark = 0x7f080076;
    public static final int btn_allplay_actionbar_disabled_holo_light = 0x7f080077;
    public static final int btn_allplay_actionbar_focused = 0x7f080078;
    public static final int btn_allplay_actionbar_normal_black = 0x7f080079;
    public static final int btn_allplay_actionbar_normal_gray = 0x7f08007a;
    public static final int btn_allplay_actionbar_normal_holo_dark = 0x7f08007b;
    public static final int btn_allplay_actionbar_normal_holo_light = 0x7f08007c;
    public static final int btn_allplay_actionbar_normal_white = 0x7f08007d;
    public static final int btn_allplay_actionbar_selected = 0x7f08007e;
    public static final int btn_allplay_checkbox_checked_focused = 0x7f08007f;
    public static final int btn_allplay_checkbox_checked_normal = 0x7f080080;
    public static final int btn_allplay_checkbox_checked_selected = 0x7f080081;
    public static final int btn_allplay_checkbox_unchecked_focused = 0x7f080082;
    public static final int btn_allplay_checkbox_unchecked_normal = 0x7f080083;
    public static final int btn_allplay_checkbox_unchecked_selected = 0x7f080084;
    public static final int btn_allplay_checked = 0x7f080085;
    public static final int btn_allplay_edit_group_focused = 0x7f080086;
    public static final int btn_allplay_edit_group_normal = 0x7f080087;
    public static final int btn_allplay_edit_group_selected = 0x7f080088;
    public static final int btn_allplay_focused = 0x7f080089;
    public static final int btn_allplay_normal_black = 0x7f08008a;
    public static final int btn_allplay_normal_gray = 0x7f08008b;
    public static final int btn_allplay_normal_white = 0x7f08008c;
    public static final int btn_allplay_selected = 0x7f08008d;
    /**
     * The fourteen actionbar frame constants hold consecutive values, 0x7f080259 through
     * 0x7f080266. The fourteen icon_allplay_frame_* constants below run from 0x7f08026a through
     * 0x7f080277. Nothing in this class enforces that spacing, so code that steps through the
     * frames should name each field rather than add an index to the first.
     */
    public static final int icon_allplay_actionbar_frame_01 = 0x7f080259;
    public static final int icon_allplay_actionbar_frame_02 = 0x7f08025a;
    public static final int icon_allplay_actionbar_frame_03 = 0x7f08025b;
    public static final int icon_allplay_actionbar_frame_04 = 0x7f08025c;
    public static final int icon_allplay_actionbar_frame_05 = 0x7f08025d;
    public static final int icon_allplay_actionbar_frame_06 = 0x7f08025e;
    public static final int icon_allplay_actionbar_frame_07 = 0x7f08025f;
    public static final int icon_allplay_actionbar_frame_08 = 0x7f080260;
    public static final int icon_allplay_actionbar_frame_09 = 0x7f080261;
    public static final int icon_allplay_actionbar_frame_10 = 0x7f080262;
    public static final int icon_allplay_actionbar_frame_11 = 0x7f080263;
    public static final int icon_allplay_actionbar_frame_12 = 0x7f080264;
    public static final int icon_allplay_actionbar_frame_13 = 0x7f080265;
    public static final int icon_allplay_actionbar_frame_14 = 0x7f080266;
    public static final int icon_allplay_android_phone = 0x7f080267;
    public static final int icon_allplay_android_tablet = 0x7f080268;
    public static final int icon_allplay_checked = 0x7f080269;
    public static final int icon_allplay_frame_01 = 0x7f08026a;
    public static final int icon_allplay_frame_02 = 0x7f08026b;
    public static final int icon_allplay_frame_03 = 0x7f08026c;
    public static final int icon_allplay_frame_04 = 0x7f08026d;
    public static final int icon_allplay_frame_05 = 0x7f08026e;
    public static final int icon_allplay_frame_06 = 0x7f08026f;
    public static final int icon_allplay_frame_07 = 0x7f080270;
    public static final int icon_allplay_frame_08 = 0x7f080271;
    public static final int icon_allplay_frame_09 = 0x7f080272;
    public static final int icon_allplay_frame_10 = 0x7f080273;
    public static final int icon_allplay_frame_11 = 0x7f080274;
    public static final int icon_allplay_frame_12 = 0x7f080275;
    public static final int icon_allplay_frame_13 = 0x7f080276;
    public static final int icon_allplay_frame_14 = 0x7f080277;
    public static final int icon_allplay_speaker = 0x7f080278;
    public static final int icon_allplay_speaker_disabled = 0x7f080279;
    public static final int icon_allplay_speaker_group = 0x7f08027a;
    public static final int icon_allplay_tv = 0x7f08027b;
    public static final int icon_allplay_unchecked = 0x7f08027c;
    public static final int icon_allplay_volume_loud = 0x7f08027d;
    public static final int icon_allplay_volume_soft = 0x7f08027e;
    /**
     * The slider_allplay_* values start at 0x7f0802dd, well past the icon ids that end at
     * 0x7f08027e. This is another gap showing that the ids in this group do not form one dense
     * range.
     */
    public static final int slider_allplay_thumb_disabled = 0x7f0802dd;
    public static final int slider_allplay_thumb_focused = 0x7f0802de;
    public static final int slider_allplay_thumb_normal = 0x7f0802df;
    public static final int slider_allplay_thumb_selected = 0x7f0802e0;
    public static final int slider_allplay_volume_bgd = 0x7f0802e1;
    public static final int slider_allplay_volume_fgd = 0x7f0802e2;
    public static final int slider_allplay_volume_progress = 0x7f0802e3;
  }

  /**
   * View ids, alphabetical with ascending values. allplay_black and allplay_white repeat names
   * used in Color2 but hold different numbers, so a colour id passed where a view id is expected
   * would compile (both are int) yet refer to something else.
   */
  public static final class Id {
    public static final int alert_dialog_button = 0x7f090029;
    public static final int alert_dialog_layout = 0x7f09002a;
    public static final int alert_dialog_message = 0x7f09002b;
    public static final int alert_dialog_ok_button = 0x7f09002c;
    public static final int alert_dialog_title = 0x7f09002d;
    public static final int allplay_black = 0x7f09002f;
    public static final int allplay_black_actionbar = 0x7f090030;
    public static final int allplay_device_checkbox = 0x7f090031;
    public static final int allplay_device_icon = 0x7f090032;
    public static final int allplay_device_layout = 0x7f090033;
    public static final int allplay_device_name = 0x7f090034;
    public static final int allplay_device_volume_bar = 0x7f090035;
    public static final int allplay_dialog_buttons_layout = 0x7f090036;
    public static final int allplay_dialog_cancel_button = 0x7f090037;
    public static final int allplay_dialog_devices_list = 0x7f090038;
    public static final int allplay_dialog_group_button = 0x7f090039;
    public static final int allplay_dialog_layout = 0x7f09003a;
    public static final int allplay_dialog_ok_button = 0x7f09003b;
    public static final int allplay_dialog_title = 0x7f09003c;
    public static final int allplay_dialog_volume_layout = 0x7f09003d;
    public static final int allplay_edit_group_button = 0x7f09003e;
    public static final int allplay_external_source = 0x7f09003f;
    public static final int allplay_gray = 0x7f090040;
    public static final int allplay_gray_actionbar = 0x7f090041;
    public static final int allplay_instruction = 0x7f090042;
    public static final int allplay_volume_bar = 0x7f090043;
    public static final int allplay_white = 0x7f090044;
    public static final int allplay_white_actionbar = 0x7f090045;
    /**
     * check and radio sit far from the allplay_* entries, at 0x7f090082 and 0x7f0901e9. As
     * elsewhere, nearness of names says nothing about nearness of values.
     */
    public static final int check = 0x7f090082;
    public static final int radio = 0x7f0901e9;
  }

  /**
   * Layout ids use the all_play_ prefix with an underscore, unlike the allplay_ prefix used in the
   * other groups. A text search for one spelling will not find the other.
   */
  public static final class Layout {
    public static final int all_play_black = 0x7f0c0028;
    public static final int all_play_black_actionbar = 0x7f0c0029;
    public static final int all_play_black_actionbar_button = 0x7f0c002a;
    public static final int all_play_device_list = 0x7f0c002b;
    public static final int all_play_gray = 0x7f0c002c;
    public static final int all_play_gray_actionbar = 0x7f0c002d;
    public static final int all_play_gray_actionbar_button = 0x7f0c002e;
    public static final int all_play_interruptible_dialog = 0x7f0c002f;
    public static final int all_play_list_item_device = 0x7f0c0030;
    public static final int all_play_list_item_device_in_group = 0x7f0c0031;
    public static final int all_play_list_item_device_volume = 0x7f0c0032;
    public static final int all_play_list_item_group = 0x7f0c0033;
    public static final int all_play_list_item_group_instruction = 0x7f0c0034;
    public static final int all_play_list_item_select_instruction = 0x7f0c0035;
    public static final int all_play_white = 0x7f0c0036;
    public static final int all_play_white_actionbar = 0x7f0c0037;
    public static final int all_play_white_actionbar_button = 0x7f0c0038;
  }

  /**
   * This nested class is named String, so inside R2 the simple name String refers to R2.String
   * rather than java.lang.String. Any code added anywhere in R2 that needs text must write
   * java.lang.String in full. Outside R2, the clash arises only where a caller imports R2.String.
   */
  public static final class String {
    public static final int allplay = 0x7f10004b;
    public static final int allplay_allplayNamespace = 0x7f10004c;
    /**
     * The values skip 0x7f10004d and 0x7f10004e between allplay_allplayNamespace and
     * allplay_create_group. This is one of several gaps in this group, so these ids cannot be
     * walked by counting.
     */
    public static final int allplay_create_group = 0x7f10004f;
    public static final int allplay_create_group_instructions = 0x7f100050;
    public static final int allplay_dialog_cancel = 0x7f100051;
    public static final int allplay_dialog_device_cancel = 0x7f100052;
    public static final int allplay_dialog_ok = 0x7f100053;
    public static final int allplay_dialog_switch_allplay_player = 0x7f100054;
    public static final int allplay_edit_group = 0x7f100055;
    public static final int allplay_edit_group_instructions = 0x7f100056;
    public static final int allplay_group_button = 0x7f100057;
    public static final int allplay_master_volume = 0x7f100058;
    public static final int allplay_media_content_source = 0x7f100059;
    public static final int allplay_please_select_default = 0x7f10005a;
    public static final int allplay_please_select_from_allplay = 0x7f10005b;
    public static final int allplay_please_wait = 0x7f10005c;
    public static final int allplay_sdk_version = 0x7f10005d;
    public static final int allplay_sdk_version_code = 0x7f10005e;
    /**
     * allplay_volume at 0x7f100061 skips two values after allplay_sdk_version_code. The dialog_*
     * entries that follow jump to 0x7f100105 and stay in ascending order up to 0x7f10010c.
     */
    public static final int allplay_volume = 0x7f100061;
    /**
     * The dialog_interruptible_* and dialog_partymode_* names do not carry the allplay prefix, so
     * a search for allplay alone misses these eight string ids.
     */
    public static final int dialog_interruptible_group_message = 0x7f100105;
    public static final int dialog_interruptible_group_title = 0x7f100106;
    public static final int dialog_interruptible_message = 0x7f100107;
    public static final int dialog_interruptible_source_bluetooth = 0x7f100108;
    public static final int dialog_interruptible_source_linein = 0x7f100109;
    public static final int dialog_interruptible_title = 0x7f10010a;
    public static final int dialog_partymode_single_player_message = 0x7f10010b;
    public static final int dialog_partymode_title = 0x7f10010c;
  }
}
