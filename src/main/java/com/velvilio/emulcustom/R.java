package com.velvilio.emulcustom;

public final class R {

    public static final class anim {
        public static int anim_rotate_with_center = 2130837516;
        public static int anim_scale_max = 2130837517;
        public static int anim_scale_min = 2130837518;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034840;
        public static int purple_500 = 2131034841;
        public static int purple_700 = 2131034842;
        public static int teal_200 = 2131034855;
        public static int teal_700 = 2131034856;
        public static int white = 2131034859;

        private color() {
        }
    }

    public static final class drawable {
        public static int backdefault = 2131165354;
        public static int background_circle = 2131165355;
        public static int background_circle_normal = 2131165356;
        public static int background_circle_pressed = 2131165357;
        public static int background_corner = 2131165358;
        public static int background_corner_normal = 2131165359;
        public static int background_corner_pressed = 2131165360;
        public static int background_dpad = 2131165361;
        public static int background_knob = 2131165362;
        public static int background_menu = 2131165363;
        public static int background_menu_handle = 2131165364;
        public static int background_panel = 2131165365;
        public static int background_round = 2131165366;
        public static int background_round_normal = 2131165367;
        public static int background_round_pressed = 2131165368;
        public static int background_square = 2131165369;
        public static int background_square_normal = 2131165370;
        public static int background_square_pressed = 2131165371;
        public static int backround540_a75 = 2131165372;
        public static int emulsustomapplogo = 2131165386;
        public static int ic_back = 2131165388;
        public static int ic_backspace = 2131165389;
        public static int ic_clear = 2131165390;
        public static int ic_command = 2131165393;
        public static int ic_control = 2131165394;
        public static int ic_delete = 2131165395;
        public static int ic_eject = 2131165396;
        public static int ic_emulcustom = 2131165397;
        public static int ic_enter = 2131165398;
        public static int ic_launcher_background = 2131165400;
        public static int ic_loop = 2131165401;
        public static int ic_menu = 2131165405;
        public static int ic_option = 2131165410;
        public static int ic_shift = 2131165412;
        public static int ic_tab = 2131165413;
        public static int ic_windows = 2131165414;
        public static int image_splash = 2131165415;
        public static int img_logo = 2131165416;
        public static int img_splash = 2131165417;
        public static int led_stick = 2131165418;
        public static int led_stick_off = 2131165419;
        public static int led_stick_on = 2131165420;
        public static int svg_apple = 2131165493;
        public static int svg_arrow_down = 2131165494;
        public static int svg_arrow_left = 2131165495;
        public static int svg_arrow_right = 2131165496;
        public static int svg_arrow_up = 2131165497;
        public static int svg_brightness_down = 2131165498;
        public static int svg_brightness_up = 2131165499;
        public static int svg_circle = 2131165500;
        public static int svg_circle_dark = 2131165501;
        public static int svg_circle_light = 2131165502;
        public static int svg_cst_dpad = 2131165503;
        public static int svg_cst_knob = 2131165504;
        public static int svg_cst_macro = 2131165505;
        public static int svg_cst_mouse = 2131165506;
        public static int svg_cst_simple = 2131165507;
        public static int svg_cst_slider = 2131165508;
        public static int svg_ctl_delete = 2131165509;
        public static int svg_ctl_edit = 2131165510;
        public static int svg_ctl_size = 2131165511;
        public static int svg_custom = 2131165512;
        public static int svg_device = 2131165513;
        public static int svg_dpad_down = 2131165514;
        public static int svg_dpad_left = 2131165515;
        public static int svg_dpad_right = 2131165516;
        public static int svg_dpad_up = 2131165517;
        public static int svg_edit = 2131165518;
        public static int svg_error = 2131165519;
        public static int svg_expand = 2131165520;
        public static int svg_keyboard = 2131165521;
        public static int svg_keypad = 2131165522;
        public static int svg_knob_left = 2131165523;
        public static int svg_knob_right = 2131165524;
        public static int svg_landscape = 2131165525;
        public static int svg_loop = 2131165526;
        public static int svg_media_forward = 2131165527;
        public static int svg_media_nexttrack = 2131165528;
        public static int svg_media_playpause = 2131165529;
        public static int svg_media_pretrack = 2131165530;
        public static int svg_media_rewind = 2131165531;
        public static int svg_media_stop = 2131165532;
        public static int svg_menu = 2131165533;
        public static int svg_mouse = 2131165534;
        public static int svg_mouseleft = 2131165535;
        public static int svg_mousemid = 2131165536;
        public static int svg_mousepointer = 2131165537;
        public static int svg_mouseright = 2131165538;
        public static int svg_mousewheel = 2131165539;
        public static int svg_newbtn = 2131165540;
        public static int svg_pc = 2131165541;
        public static int svg_photo = 2131165542;
        public static int svg_pointer_mouse = 2131165543;
        public static int svg_portrait = 2131165544;
        public static int svg_scan = 2131165545;
        public static int svg_setting = 2131165546;
        public static int svg_slider_left = 2131165547;
        public static int svg_slider_right = 2131165548;
        public static int svg_sound = 2131165549;
        public static int svg_triangle_down = 2131165550;
        public static int svg_triangle_left = 2131165551;
        public static int svg_triangle_right = 2131165552;
        public static int svg_triangle_up = 2131165553;
        public static int svg_volume_down = 2131165554;
        public static int svg_volume_mute = 2131165555;
        public static int svg_volume_up = 2131165556;
        public static int svg_wheeldown = 2131165557;
        public static int svg_wheelup = 2131165558;
        public static int svg_windows = 2131165559;

        private drawable() {
        }
    }

    public static final class id {
        public static int LayoutMain = 2131230725;
        public static int action1 = 2131230769;
        public static int action2 = 2131230770;
        public static int action3 = 2131230771;
        public static int action4 = 2131230772;
        public static int actionGroup1 = 2131230773;
        public static int actionGroup2 = 2131230774;
        public static int btnBackground = 2131230815;
        public static int btnCancel = 2131230816;
        public static int btnDefine = 2131230817;
        public static int btnDefine1 = 2131230818;
        public static int btnDefine2 = 2131230819;
        public static int btnDefine3 = 2131230820;
        public static int btnDefine4 = 2131230821;
        public static int btnOk = 2131230822;
        public static int cbCstName = 2131230825;
        public static int cbForeText = 2131230826;
        public static int cbSound = 2131230827;
        public static int container = 2131230846;
        public static int contentView = 2131230849;
        public static int etCstName = 2131230894;
        public static int etForeText = 2131230895;
        public static int etInput = 2131230896;
        public static int etNoteText = 2131230897;
        public static int frameCustomEdit = 2131230916;
        public static int frameCustomPad = 2131230917;
        public static int groupActionBar = 2131230924;
        public static int groupBackground = 2131230925;
        public static int groupCstName = 2131230926;
        public static int groupDongleInfo = 2131230927;
        public static int groupMenu = 2131230928;
        public static int groupOptionConfig = 2131230929;
        public static int groupOrientation = 2131230930;
        public static int guideline = 2131230933;
        public static int guideline1 = 2131230934;
        public static int guideline2 = 2131230935;
        public static int guideline3 = 2131230936;
        public static int guideline4 = 2131230937;
        public static int guideline5 = 2131230938;
        public static int guidelineAction = 2131230939;
        public static int itemBuyLink = 2131230956;
        public static int itemDongleInfo1 = 2131230957;
        public static int itemDongleInfo2 = 2131230958;
        public static int itemDongleInfo3 = 2131230959;
        public static int itemDongleInfo4 = 2131230960;
        public static int itemLedSwitch = 2131230961;
        public static int itemMouseSens = 2131230962;
        public static int itemPctype = 2131230963;
        public static int itemSoundEnable = 2131230964;
        public static int itemVibAmp = 2131230965;
        public static int itemWebLink = 2131230966;
        public static int ivBackground = 2131230968;
        public static int ivBtn = 2131230969;
        public static int ivBtnDown = 2131230970;
        public static int ivBtnUp = 2131230971;
        public static int ivCenter = 2131230972;
        public static int ivCtlDelete = 2131230973;
        public static int ivCtlEdit = 2131230974;
        public static int ivCtlSize = 2131230975;
        public static int ivDelete = 2131230976;
        public static int ivDown = 2131230977;
        public static int ivEdit = 2131230978;
        public static int ivFirst = 2131230979;
        public static int ivForedown = 2131230980;
        public static int ivForeground = 2131230981;
        public static int ivForeleft = 2131230982;
        public static int ivForeright = 2131230983;
        public static int ivForeup = 2131230984;
        public static int ivIco = 2131230985;
        public static int ivInfo = 2131230986;
        public static int ivKnob = 2131230987;
        public static int ivLandscape = 2131230988;
        public static int ivLeft = 2131230989;
        public static int ivMenuExp = 2131230990;
        public static int ivMouseCenter = 2131230991;
        public static int ivMouseLeft = 2131230992;
        public static int ivMouseRight = 2131230993;
        public static int ivMouseWheel = 2131230994;
        public static int ivPointer = 2131230995;
        public static int ivPortrait = 2131230996;
        public static int ivRight = 2131230997;
        public static int ivSecond = 2131230998;
        public static int ivSound = 2131230999;
        public static int ivTitleImage = 2131231000;
        public static int ivUp = 2131231001;
        public static int layoutBtn = 2131231006;
        public static int layoutConsumer = 2131231007;
        public static int layoutCstInfo = 2131231008;
        public static int layoutCtrlKey = 2131231009;
        public static int layoutCustom = 2131231010;
        public static int layoutMouseButton = 2131231011;
        public static int layoutMousePad = 2131231012;
        public static int layoutRow1 = 2131231013;
        public static int layoutRow2 = 2131231014;
        public static int layoutRow3 = 2131231015;
        public static int layoutRow4 = 2131231016;
        public static int layoutRow5 = 2131231017;
        public static int layoutRow6 = 2131231018;
        public static int layoutRow7 = 2131231019;
        public static int layoutSlider = 2131231020;
        public static int layoutViewpager = 2131231021;
        public static int linearLayout = 2131231028;
        public static int linearLayout2 = 2131231029;
        public static int listLayout = 2131231030;
        public static int mainLayout = 2131231034;
        public static int menuBluetooth = 2131231059;
        public static int menuMain = 2131231060;
        public static int menuframe = 2131231061;
        public static int rbBackDefault = 2131231147;
        public static int rbBackground = 2131231148;
        public static int rbForeDefault = 2131231149;
        public static int rbForeText = 2131231150;
        public static int rbForeground = 2131231151;
        public static int rvList = 2131231161;
        public static int sbValue = 2131231165;
        public static int spaceStatusBar = 2131231197;
        public static int svCstInfo = 2131231219;
        public static int swOnOff = 2131231220;
        public static int tag_view_index = 2131231234;
        public static int tag_view_location_x = 2131231235;
        public static int tag_view_location_y = 2131231236;
        public static int tag_view_touchdown_time = 2131231237;
        public static int textView = 2131231246;
        public static int toolbar = 2131231261;
        public static int tvAddress = 2131231273;
        public static int tvAppVer = 2131231274;
        public static int tvAppVersion = 2131231275;
        public static int tvBackground = 2131231276;
        public static int tvBtn = 2131231277;
        public static int tvCstName = 2131231278;
        public static int tvInfo = 2131231279;
        public static int tvMessage = 2131231280;
        public static int tvNamed = 2131231281;
        public static int tvNormal = 2131231282;
        public static int tvOrientation = 2131231283;
        public static int tvPageName = 2131231284;
        public static int tvTitle = 2131231285;
        public static int tvTitle0 = 2131231286;
        public static int tvTitle1 = 2131231287;
        public static int tvTitle2 = 2131231288;
        public static int tvTitle3 = 2131231289;
        public static int tvTitleSound = 2131231290;
        public static int tvTitleText = 2131231291;
        public static int vgInformation = 2131231297;
        public static int vpMainPad = 2131231305;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int card_cst_button = 2131427357;
        public static int card_cst_dpad = 2131427358;
        public static int card_cst_knob = 2131427359;
        public static int card_cst_macro = 2131427360;
        public static int card_cst_mousepad = 2131427361;
        public static int card_cst_slider = 2131427362;
        public static int card_keyboard_abc = 2131427363;
        public static int card_keyboard_pad = 2131427364;
        public static int card_list = 2131427365;
        public static int card_mouse_pad = 2131427366;
        public static int dialog_actionbtn = 2131427383;
        public static int dialog_confirm = 2131427384;
        public static int dialog_cstpage = 2131427385;
        public static int dialog_list = 2131427386;
        public static int dialog_rename = 2131427387;
        public static int fragment_cstbutton = 2131427388;
        public static int fragment_cstpage = 2131427389;
        public static int fragment_drawermenu = 2131427390;
        public static int fragment_portrait = 2131427391;
        public static int item_actionbutton = 2131427392;
        public static int item_blestatusview = 2131427393;
        public static int item_custompage = 2131427394;
        public static int item_information = 2131427395;
        public static int item_keybutton = 2131427396;
        public static int item_keydpad = 2131427397;
        public static int item_keyknob = 2131427398;
        public static int item_keyslider1 = 2131427399;
        public static int item_ledbutton = 2131427400;
        public static int item_listcell = 2131427401;
        public static int item_listtext = 2131427402;
        public static int item_mousepad = 2131427403;
        public static int item_seekbar = 2131427404;
        public static int item_switch = 2131427405;
        public static int layout_blank = 2131427406;
        public static int setting_dongle = 2131427467;
        public static int setting_option = 2131427468;

        private layout() {
        }
    }

    public static final class menu {
        public static int topbar_menu = 2131558400;

        private menu() {
        }
    }

    public static final class raw {
        public static int btnsound = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static int action_custom = 2131755035;
        public static int action_keyboard = 2131755036;
        public static int action_keypad = 2131755037;
        public static int action_mouse = 2131755038;
        public static int add_custom_deck = 2131755039;
        public static int alphabeta = 2131755040;
        public static int app_name = 2131755042;
        public static int appversion = 2131755044;
        public static int back = 2131755045;
        public static int bleScanPermissionInvalid = 2131755046;
        public static int bleinvalid = 2131755047;
        public static int bluetoothdisable = 2131755048;
        public static int bluetoothinvalid = 2131755049;
        public static int card_add_cstbutton = 2131755056;
        public static int card_background = 2131755057;
        public static int card_button_text = 2131755058;
        public static int card_choose_key = 2131755059;
        public static int card_define_key = 2131755060;
        public static int card_edit_cstbutton = 2131755061;
        public static int card_foreground = 2131755062;
        public static int card_function_note = 2131755063;
        public static int card_function_text = 2131755064;
        public static int card_image_custom = 2131755065;
        public static int card_image_default = 2131755066;
        public static int card_knob_left = 2131755067;
        public static int card_knob_right = 2131755068;
        public static int card_show_image = 2131755069;
        public static int card_show_text = 2131755070;
        public static int card_slider_left = 2131755071;
        public static int card_slider_right = 2131755072;
        public static int card_sound = 2131755073;
        public static int card_sound_enable = 2131755074;
        public static int card_start_record = 2131755075;
        public static int card_stop_record = 2131755076;
        public static int card_type_cross = 2131755077;
        public static int card_type_knob = 2131755078;
        public static int card_type_macrobutton = 2131755079;
        public static int card_type_mousepad = 2131755080;
        public static int card_type_simplebutton = 2131755081;
        public static int card_type_slider = 2131755082;
        public static int device_emulator = 2131755087;
        public static int dialog_btn_choose = 2131755088;
        public static int dialog_btn_delete = 2131755089;
        public static int dialog_btn_goto_album = 2131755090;
        public static int dialog_btn_reset_background = 2131755091;
        public static int dialog_deck_create = 2131755092;
        public static int dialog_deck_load = 2131755093;
        public static int dialog_delete_sound = 2131755094;
        public static int dialog_info_background = 2131755095;
        public static int dialog_info_delete = 2131755096;
        public static int dialog_info_name = 2131755097;
        public static int dialog_info_newname = 2131755098;
        public static int dialog_info_orientation = 2131755099;
        public static int dialog_info_rename = 2131755100;
        public static int dialog_info_showtitle = 2131755101;
        public static int dialog_select_sound = 2131755102;
        public static int dialog_title_createdeck = 2131755103;
        public static int dialog_title_delete = 2131755104;
        public static int dialog_title_expfile = 2131755105;
        public static int dialog_title_newdeck = 2131755106;
        public static int dialog_title_set_background = 2131755107;
        public static int dialog_title_setdeck = 2131755108;
        public static int emulstickalias = 2131755109;
        public static int emulstickmac = 2131755110;
        public static int emulsticksn = 2131755111;
        public static int exit = 2131755114;
        public static int firmwarever = 2131755118;
        public static int go = 2131755119;
        public static int menudisconnect = 2131755161;
        public static int menurescan = 2131755162;
        public static int name_of_composite = 2131755225;
        public static int name_of_emulstickv0 = 2131755226;
        public static int name_of_keyboard = 2131755227;
        public static int name_of_xbox360 = 2131755228;
        public static int policy_restrictions = 2131755234;
        public static int setting_adaptfor = 2131755239;
        public static int setting_dongle = 2131755240;
        public static int setting_mousesenc = 2131755241;
        public static int setting_option = 2131755242;
        public static int setting_pctype = 2131755243;
        public static int setting_pctype_mac = 2131755244;
        public static int setting_pctype_win = 2131755245;
        public static int setting_sound = 2131755246;
        public static int setting_vibration = 2131755247;
        public static int shoplinkname = 2131755248;
        public static int title = 2131755252;
        public static int website = 2131755253;
        public static int websitelink = 2131755254;
        public static int websitename = 2131755255;
        public static int wheretobuy = 2131755256;

        private string() {
        }
    }

    public static final class style {
        public static int BtnTextStyle = 2131820831;
        public static int SplashTheme = 2131820948;
        public static int Theme_EmulCustom = 2131821097;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }

    private R() {
    }
}
