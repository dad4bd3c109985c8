package app.cadence.overlay;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ink = 0x7f010000;
    public static int paper = 0x7f010001;
    public static int terracotta = 0x7f010002;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_gear = 0x7f020000;
    public static int ic_launcher_background = 0x7f020001;
    public static int ic_lock = 0x7f020002;
    public static int ic_stat_notify = 0x7f020003;
    public static int splash = 0x7f020004;
    public static int splash_mark = 0x7f020005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f030000;
    public static int ic_launcher_foreground = 0x7f030001;
    public static int ic_launcher_round = 0x7f030002;
  }

  public static final class string {
    private string() {}

    public static int accessibility_description = 0x7f040000;
    public static int active_look = 0x7f040001;
    public static int add = 0x7f040002;
    public static int allow = 0x7f040003;
    public static int api_key = 0x7f040004;
    public static int api_key_builtin = 0x7f040005;
    public static int api_key_hint = 0x7f040006;
    public static int api_key_need = 0x7f040007;
    public static int app_name = 0x7f040008;
    public static int autostart = 0x7f040009;
    public static int autostart_hint = 0x7f04000a;
    public static int btn_hide = 0x7f04000b;
    public static int btn_setup = 0x7f04000c;
    public static int btn_show = 0x7f04000d;
    public static int cancel = 0x7f04000e;
    public static int clear_history = 0x7f04000f;
    public static int copied = 0x7f040010;
    public static int copy = 0x7f040011;
    public static int device_stay = 0x7f040012;
    public static int dict_add = 0x7f040013;
    public static int dict_empty = 0x7f040014;
    public static int dict_hint = 0x7f040015;
    public static int dict_prompt = 0x7f040016;
    public static int dict_title = 0x7f040017;
    public static int empty_takes_body = 0x7f040018;
    public static int empty_takes_title = 0x7f040019;
    public static int fillers = 0x7f04001a;
    public static int fillers_hint = 0x7f04001b;
    public static int gesture_double = 0x7f04001c;
    public static int gesture_long = 0x7f04001d;
    public static int gesture_tap = 0x7f04001e;
    public static int gesture_triple = 0x7f04001f;
    public static int home_headline = 0x7f040020;
    public static int home_kicker = 0x7f040021;
    public static int how_body = 0x7f040022;
    public static int how_title = 0x7f040023;
    public static int idle_look = 0x7f040024;
    public static int idle_look_hint = 0x7f040025;
    public static int lang_auto = 0x7f040026;
    public static int lang_hint = 0x7f040027;
    public static int lang_more = 0x7f040028;
    public static int lang_title = 0x7f040029;
    public static int learned = 0x7f04002a;
    public static int notif_body = 0x7f04002b;
    public static int notif_channel = 0x7f04002c;
    public static int notif_title = 0x7f04002d;
    public static int off = 0x7f04002e;
    public static int on = 0x7f04002f;
    public static int only_fields = 0x7f040030;
    public static int only_fields_hint = 0x7f040031;
    public static int perm_mic = 0x7f040032;
    public static int perm_mic_hint = 0x7f040033;
    public static int perm_notif = 0x7f040034;
    public static int perm_notif_hint = 0x7f040035;
    public static int perm_overlay = 0x7f040036;
    public static int perm_overlay_hint = 0x7f040037;
    public static int perm_type = 0x7f040038;
    public static int perm_type_hint = 0x7f040039;
    public static int pick_language = 0x7f04003a;
    public static int preview_hint = 0x7f04003b;
    public static int ready = 0x7f04003c;
    public static int recent = 0x7f04003d;
    public static int refine = 0x7f04003e;
    public static int refine_hint = 0x7f04003f;
    public static int remove = 0x7f040040;
    public static int seg_cues = 0x7f040041;
    public static int seg_dict = 0x7f040042;
    public static int settings = 0x7f040043;
    public static int setup_needed = 0x7f040044;
    public static int snip_add = 0x7f040045;
    public static int snip_cue = 0x7f040046;
    public static int snip_empty = 0x7f040047;
    public static int snip_expand = 0x7f040048;
    public static int snip_hint = 0x7f040049;
    public static int snip_title = 0x7f04004a;
    public static int stat_book = 0x7f04004b;
    public static int stat_chapter = 0x7f04004c;
    public static int stat_empty = 0x7f04004d;
    public static int stat_letter = 0x7f04004e;
    public static int stat_tale = 0x7f04004f;
    public static int stat_words = 0x7f040050;
    public static int style_casual = 0x7f040051;
    public static int style_casual_hint = 0x7f040052;
    public static int style_concise = 0x7f040053;
    public static int style_concise_hint = 0x7f040054;
    public static int style_formal = 0x7f040055;
    public static int style_formal_hint = 0x7f040056;
    public static int style_lead = 0x7f040057;
    public static int style_natural = 0x7f040058;
    public static int style_natural_hint = 0x7f040059;
    public static int style_title = 0x7f04005a;
    public static int style_verbatim = 0x7f04005b;
    public static int style_verbatim_hint = 0x7f04005c;
    public static int tab_home = 0x7f04005d;
    public static int tab_style = 0x7f04005e;
    public static int tab_words = 0x7f04005f;
    public static int today = 0x7f040060;
    public static int transparency = 0x7f040061;
  }

  public static final class style {
    private style() {}

    public static int Theme_Cadence = 0x7f050000;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service = 0x7f060000;
  }
}
