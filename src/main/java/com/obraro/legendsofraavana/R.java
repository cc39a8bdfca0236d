package com.obraro.legendsofraavana;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int ArmourImage = 2130903040;
        public static int ArmourQuantity = 2130903041;
        public static int ButtonColor = 2130903042;
        public static int ButtonDiameter = 2130903043;
        public static int MapAssetAddress = 2130903044;
        public static int MapLevel = 2130903045;
        public static int MarkerDrawable = 2130903046;
        public static int PathColor = 2130903047;
        public static int QuantityTextSize = 2130903048;
        public static int StrokeWidth = 2130903051;
        public static int backgroundColor = 2130903130;
        public static int barColor = 2130903157;
        public static int barColorLightGradient = 2130903158;
        public static int barHeight = 2130903159;
        public static int barLengthEachSide = 2130903161;
        public static int bossIconImageIfAny = 2130903182;
        public static int bossName = 2130903183;
        public static int bossTextColor = 2130903184;
        public static int bossTextSize = 2130903185;
        public static int clickColor = 2130903288;
        public static int fillColor = 2130903549;
        public static int innerButtonColor = 2130903657;
        public static int innerButtonDiameter = 2130903658;
        public static int innerButtonName = 2130903659;
        public static int markersSize = 2130903809;
        public static int padColor = 2130903954;
        public static int padOuterDiameter = 2130903955;
        public static int padStrokeColor = 2130903956;
        public static int path1X = 2130903974;
        public static int path1Y = 2130903975;
        public static int playerIconImageIfAny = 2130903989;
        public static int shootType = 2130904066;
        public static int speedControlDimension = 2130904094;
        public static int speedControlDrawable = 2130904095;
        public static int speedControlShift = 2130904096;
        public static int speedMeterDrawable = 2130904097;
        public static int speedMeterRadius = 2130904098;
        public static int speedPointerDrawable = 2130904099;
        public static int speedThrottleDimension = 2130904100;
        public static int speedThrottleDrawable = 2130904101;

        private attr() {
        }
    }

    public static final class color {
        public static int app_logo_background = 2131034141;
        public static int black = 2131034146;
        public static int blackOpacity_1000 = 2131034147;
        public static int blackOpacity_700 = 2131034148;
        public static int blue_button = 2131034149;
        public static int blue_transparent = 2131034150;
        public static int gold = 2131034226;
        public static int gold_bright = 2131034227;
        public static int gold_light = 2131034228;
        public static int gray_1000 = 2131034229;
        public static int gray_400 = 2131034230;
        public static int gray_600 = 2131034231;
        public static int green_button = 2131034232;
        public static int green_transparent = 2131034233;
        public static int light_blue_400 = 2131034236;
        public static int light_blue_600 = 2131034237;
        public static int maroon = 2131034673;
        public static int purple_200 = 2131034903;
        public static int purple_500 = 2131034904;
        public static int purple_700 = 2131034905;
        public static int red_button = 2131034906;
        public static int red_transparent = 2131034907;
        public static int teal_200 = 2131034920;
        public static int teal_700 = 2131034921;
        public static int translucent = 2131034924;
        public static int transparent = 2131034925;
        public static int white = 2131034928;

        private color() {
        }
    }

    public static final class drawable {
        public static int baseline_camera_alt_24 = 2131165309;
        public static int brahma_armour_button = 2131165310;
        public static int btn_custom_shape = 2131165315;
        public static int btn_round_shape = 2131165320;
        public static int btn_trapezium = 2131165321;
        public static int buy_armour_and_fire_arrow = 2131165322;
        public static int home_page = 2131165351;
        public static int ic_launcher_background = 2131165362;
        public static int ic_launcher_foreground = 2131165363;
        public static int inventory_fire_arrow = 2131165374;
        public static int inventory_fire_arrow2 = 2131165375;
        public static int inventory_mace = 2131165376;
        public static int inventory_simple_arrow = 2131165377;
        public static int jump_button = 2131165378;
        public static int levels_button = 2131165379;
        public static int lock = 2131165380;
        public static int message_box_24 = 2131165402;
        public static int outline_check_circle_24 = 2131165456;
        public static int outline_close_24 = 2131165457;
        public static int shockwave_shoot_button512 = 2131165458;
        public static int simple_shoot_button90 = 2131165459;
        public static int vfx_shoot_buttonbw = 2131165463;

        private drawable() {
        }
    }

    public static final class id {
        public static int BuyWeaponFragment = 2131230723;
        public static int FreeStoreInitializeProgressBar = 2131230726;
        public static int FreeWeaponFragment = 2131230727;
        public static int GameInitializeProgressBar = 2131230728;
        public static int GameLevelFragment = 2131230729;
        public static int GameSurfaceViewProgress = 2131230730;
        public static int HomeFragment = 2131230731;
        public static int Level1 = 2131230732;
        public static int Level1Frame = 2131230733;
        public static int Level1Text = 2131230734;
        public static int Level1TickOrLockMark = 2131230735;
        public static int Level2 = 2131230736;
        public static int Level2Frame = 2131230737;
        public static int Level2Text = 2131230738;
        public static int Level2TickOrLockMark = 2131230739;
        public static int Level3 = 2131230740;
        public static int Level3Frame = 2131230741;
        public static int Level3Text = 2131230742;
        public static int Level3TickOrLockMark = 2131230743;
        public static int Level4 = 2131230744;
        public static int Level4Frame = 2131230745;
        public static int Level4Text = 2131230746;
        public static int Level4TickOrLockMark = 2131230747;
        public static int Level5 = 2131230748;
        public static int Level5Frame = 2131230749;
        public static int Level5Text = 2131230750;
        public static int Level5TickOrLockMark = 2131230751;
        public static int Level6 = 2131230752;
        public static int Level6Frame = 2131230753;
        public static int Level6Text = 2131230754;
        public static int Level6TickOrLockMark = 2131230755;
        public static int Level7 = 2131230756;
        public static int Level7Frame = 2131230757;
        public static int Level7Text = 2131230758;
        public static int Level7TickOrLockMark = 2131230759;
        public static int Level8 = 2131230760;
        public static int Level8Frame = 2131230761;
        public static int Level8Text = 2131230762;
        public static int Level8TickOrLockMark = 2131230763;
        public static int Level9 = 2131230764;
        public static int Level9Frame = 2131230765;
        public static int Level9Sub1 = 2131230766;
        public static int Level9Sub1Frame = 2131230767;
        public static int Level9Sub1Text = 2131230768;
        public static int Level9Sub1TickOrLockMark = 2131230769;
        public static int Level9Sub2 = 2131230770;
        public static int Level9Sub2Frame = 2131230771;
        public static int Level9Sub2Text = 2131230772;
        public static int Level9Sub2TickOrLockMark = 2131230773;
        public static int Level9Sub3 = 2131230774;
        public static int Level9Sub3Frame = 2131230775;
        public static int Level9Sub3Text = 2131230776;
        public static int Level9Sub3TickOrLockMark = 2131230777;
        public static int Level9Sub4 = 2131230778;
        public static int Level9Sub4Frame = 2131230779;
        public static int Level9Sub4Text = 2131230780;
        public static int Level9Sub4TickOrLockMark = 2131230781;
        public static int Level9Text = 2131230782;
        public static int Level9TickOrLockMark = 2131230783;
        public static int StoreInitializeProgressBar = 2131230791;
        public static int action_GameLevelFragment_to_GamePlayActivity = 2131230831;
        public static int action_HomeFragment_to_BuyWeaponFragment = 2131230832;
        public static int action_HomeFragment_to_FreeWeaponFragment = 2131230833;
        public static int action_HomeFragment_to_GameLevelFragment = 2131230834;
        public static int action_settings = 2131230851;
        public static int activity_error_dialog_card = 2131230855;
        public static int activity_error_dialog_text_box = 2131230856;
        public static int arrow_hint = 2131230872;
        public static int arrow_hint_text = 2131230873;
        public static int authentication_alert_dialog = 2131230876;
        public static int authentication_status_dialog_box = 2131230877;
        public static int button_buy_weapon = 2131230899;
        public static int button_get_free_weapon = 2131230900;
        public static int button_manual_sign_in = 2131230901;
        public static int button_mission_brief_ = 2131230902;
        public static int button_mission_brief_Frame = 2131230903;
        public static int button_play = 2131230904;
        public static int button_playFrame = 2131230905;
        public static int button_sign_in = 2131230906;
        public static int camera_pan = 2131230909;
        public static int container_free_weapon = 2131230936;
        public static int free_weapon_fragment_title = 2131231011;
        public static int gameMapView = 2131231014;
        public static int gamePadView = 2131231015;
        public static int game_notification = 2131231016;
        public static int gameplayActivity = 2131231017;
        public static int gameplay_activity_close_dialog_box = 2131231018;
        public static int gameplay_activity_container_view = 2131231019;
        public static int gameplay_fragment_container_view = 2131231020;
        public static int jmeSurfaceView = 2131231058;
        public static int layout_mission_brief = 2131231063;
        public static int level10_brief_hint = 2131231067;
        public static int level10_brief_hint_title = 2131231068;
        public static int level11_brief_hint = 2131231069;
        public static int level11_brief_hint_title = 2131231070;
        public static int level12_brief_hint = 2131231071;
        public static int level12_brief_hint_title = 2131231072;
        public static int level13_brief_hint = 2131231073;
        public static int level13_brief_hint_title = 2131231074;
        public static int level1_brief_hint = 2131231075;
        public static int level1_brief_hint_title = 2131231076;
        public static int level2_brief_hint = 2131231077;
        public static int level2_brief_hint_title = 2131231078;
        public static int level3_brief_hint = 2131231079;
        public static int level3_brief_hint_title = 2131231080;
        public static int level4_brief_hint = 2131231081;
        public static int level4_brief_hint_title = 2131231082;
        public static int level5_brief_hint = 2131231083;
        public static int level5_brief_hint_title = 2131231084;
        public static int level6_brief_hint = 2131231085;
        public static int level6_brief_hint_title = 2131231086;
        public static int level7_brief_hint = 2131231087;
        public static int level7_brief_hint_title = 2131231088;
        public static int level8_brief_hint = 2131231089;
        public static int level8_brief_hint_title = 2131231090;
        public static int level9_brief_hint = 2131231091;
        public static int level9_brief_hint_title = 2131231092;
        public static int message_box = 2131231128;
        public static int message_box_container = 2131231129;
        public static int message_box_popup_bar = 2131231130;
        public static int message_box_popup_scrollview = 2131231131;
        public static int message_box_text_view = 2131231132;
        public static int mission_brief_close_button = 2131231135;
        public static int mission_brief_linear_container = 2131231136;
        public static int mission_brief_relative_container = 2131231137;
        public static int mission_brief_scrollview = 2131231138;
        public static int mission_success_notification = 2131231139;
        public static int nav_graph = 2131231172;
        public static int nav_host_fragment_content_main = 2131231174;
        public static int play_game_sign_in_card = 2131231228;
        public static int player_armour_button = 2131231229;
        public static int player_health_bars = 2131231230;
        public static int player_jump_button = 2131231231;
        public static int player_mount_button = 2131231232;
        public static int popup_armour_qty = 2131231234;
        public static int popup_armour_title = 2131231235;
        public static int popup_arrow_qty = 2131231236;
        public static int popup_arrow_title = 2131231237;
        public static int popup_hint_message = 2131231238;
        public static int popup_hint_title = 2131231239;
        public static int popup_inventory_armour_container = 2131231240;
        public static int popup_inventory_arrow_container = 2131231241;
        public static int popup_inventory_title = 2131231242;
        public static int popup_new_purchase_message = 2131231243;
        public static int popup_new_purchase_title = 2131231244;
        public static int privacy_policy_link = 2131231248;
        public static int purchase_alert_dialog = 2131231251;
        public static int purchase_list_recycler_view = 2131231252;
        public static int purchase_status_dialog_box = 2131231253;
        public static int rewarded_armour_ad_button = 2131231259;
        public static int rewarded_armour_card = 2131231260;
        public static int rewarded_armour_description = 2131231261;
        public static int rewarded_armour_image = 2131231262;
        public static int rewarded_armour_title = 2131231263;
        public static int rewarded_fire_arrow_ad_button = 2131231264;
        public static int rewarded_fire_arrow_card = 2131231265;
        public static int rewarded_fire_arrow_description = 2131231266;
        public static int rewarded_fire_arrow_image = 2131231267;
        public static int rewarded_fire_arrow_title = 2131231268;
        public static int scroll_view_free_weapon = 2131231285;
        public static int selectedWeaponItem = 2131231299;
        public static int selectedWeaponItemImage = 2131231300;
        public static int selectedWeaponItemQuantity = 2131231301;
        public static int shockwave_special_shoot_button = 2131231305;
        public static int shoot_buttons_container = 2131231306;
        public static int sign_in_close = 2131231311;
        public static int sign_in_image = 2131231312;
        public static int simple_shoot_button = 2131231313;
        public static int sku_buy_button = 2131231317;
        public static int sku_description = 2131231318;
        public static int sku_image = 2131231319;
        public static int sku_price = 2131231320;
        public static int sku_title = 2131231321;
        public static int splashScreen_image = 2131231332;
        public static int sync_with_cloud = 2131231355;
        public static int toolbar = 2131231391;
        public static int vfx_throw_shoot_button = 2131231412;
        public static int weaponListItemImage = 2131231421;
        public static int weaponListItemQuantity = 2131231422;
        public static int weapon_list_recycler_view = 2131231423;
        public static int weapon_store_notification_card = 2131231424;
        public static int weapon_store_notification_text_box = 2131231425;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_gameplay = 2131427356;
        public static int activity_main = 2131427357;
        public static int fragment_buy_weapon = 2131427378;
        public static int fragment_free_weapon = 2131427379;
        public static int fragment_game_level = 2131427380;
        public static int fragment_gameplay = 2131427381;
        public static int fragment_home = 2131427382;
        public static int inapp_purchase_item_view = 2131427385;
        public static int mission_brief_hint = 2131427405;
        public static int weaponlist_item_view = 2131427453;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int app_logo = 2131623936;
        public static int app_logo_foreground = 2131623937;
        public static int app_logo_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {
        }
    }

    public static final class string {
        public static int Level1 = 2131886080;
        public static int Level2 = 2131886081;
        public static int Level2ButtonB = 2131886082;
        public static int Level2ButtonG = 2131886083;
        public static int Level2ButtonR = 2131886084;
        public static int Level3 = 2131886085;
        public static int Level4 = 2131886086;
        public static int Level5 = 2131886087;
        public static int Level6 = 2131886088;
        public static int Level7 = 2131886089;
        public static int Level8 = 2131886090;
        public static int Level9Sub0 = 2131886091;
        public static int Level9Sub1 = 2131886092;
        public static int Level9Sub2 = 2131886093;
        public static int Level9Sub3 = 2131886094;
        public static int Level9Sub4 = 2131886095;
        public static int LevelFailed = 2131886096;
        public static int Map1 = 2131886097;
        public static int PrivacyPolicy = 2131886098;
        public static int Tutorials = 2131886099;
        public static int action_settings = 2131886127;
        public static int adding_to_inventory = 2131886128;
        public static int app_name = 2131886130;
        public static int arrow_hint = 2131886132;
        public static int authentication_already_done = 2131886133;
        public static int available_free_weapons = 2131886134;
        public static int bestScoreTitle = 2131886135;
        public static int button_pressed = 2131886142;
        public static int buy_in_app_button = 2131886143;
        public static int buy_weapon = 2131886144;
        public static int buy_weapon_fragment_label = 2131886145;
        public static int camera_pan_description = 2131886153;
        public static int close = 2131886158;
        public static int currentScoreTitle = 2131886180;
        public static int dialog_no = 2131886184;
        public static int dialog_yes = 2131886185;
        public static int free_brahma_armour_description = 2131886195;
        public static int free_brahma_armour_title = 2131886196;
        public static int free_fire_arrow_description = 2131886197;
        public static int free_fire_arrow_title = 2131886198;
        public static int free_weapon_fragment_label = 2131886199;
        public static int free_weapon_watch_ad_button = 2131886200;
        public static int free_weapons = 2131886201;
        public static int game_play_activity_close_notification = 2131886202;
        public static int game_play_activity_label = 2131886203;
        public static int game_services_project_id = 2131886204;
        public static int home_fragment_label = 2131886206;
        public static int jump_description = 2131886211;
        public static int level_fragment_label = 2131886212;
        public static int loading = 2131886213;
        public static int loading_game = 2131886214;
        public static int loading_new_level = 2131886215;
        public static int manageSpace = 2131886232;
        public static int message_box = 2131886255;
        public static int message_box_armour_qty = 2131886256;
        public static int message_box_armour_title = 2131886257;
        public static int message_box_arrow_qty = 2131886258;
        public static int message_box_fire_arrow_title = 2131886259;
        public static int message_box_hint_message = 2131886260;
        public static int message_box_hint_title = 2131886261;
        public static int message_box_inventory_title = 2131886262;
        public static int message_box_purchase_armour = 2131886263;
        public static int message_box_purchase_armour_arrow = 2131886264;
        public static int message_box_purchase_arrow = 2131886265;
        public static int message_box_purchase_none = 2131886266;
        public static int message_box_purchase_title = 2131886267;
        public static int message_box_tool_tip_text = 2131886268;
        public static int mission_10_brief = 2131886269;
        public static int mission_10_hint = 2131886270;
        public static int mission_11_brief = 2131886271;
        public static int mission_11_hint = 2131886272;
        public static int mission_12_brief = 2131886273;
        public static int mission_12_hint = 2131886274;
        public static int mission_13_brief = 2131886275;
        public static int mission_13_hint = 2131886276;
        public static int mission_1_brief = 2131886277;
        public static int mission_1_hint = 2131886278;
        public static int mission_2_brief = 2131886279;
        public static int mission_2_hint = 2131886280;
        public static int mission_3_brief = 2131886281;
        public static int mission_3_hint = 2131886282;
        public static int mission_4_brief = 2131886283;
        public static int mission_4_hint = 2131886284;
        public static int mission_5_brief = 2131886285;
        public static int mission_5_hint = 2131886286;
        public static int mission_6_brief = 2131886287;
        public static int mission_6_hint = 2131886288;
        public static int mission_7_brief = 2131886289;
        public static int mission_7_hint = 2131886290;
        public static int mission_8_brief = 2131886291;
        public static int mission_8_hint = 2131886292;
        public static int mission_9_brief = 2131886293;
        public static int mission_9_hint = 2131886294;
        public static int mission_brief = 2131886295;
        public static int mission_complete = 2131886296;
        public static int mission_failed = 2131886297;
        public static int mission_hint = 2131886298;
        public static int mount_description = 2131886299;
        public static int next = 2131886368;
        public static int play_resume = 2131886389;
        public static int previous = 2131886390;
        public static int privacy_link = 2131886391;
        public static int purchase_store = 2131886392;
        public static int restart = 2131886395;
        public static int restore_from_cloud = 2131886396;
        public static int restore_game_state_from_cloud = 2131886397;
        public static int sign_in = 2131886412;
        public static int snapshot_task_failure = 2131886413;
        public static int video_tutorials = 2131886418;
        public static int weapon_added = 2131886420;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_LegendsOfRaavana_Night = 2131951705;
        public static int Base_Theme_LegendsOfRaavana_NoActionBar = 2131951706;
        public static int Base_Theme_LegendsOfRaavana_Starting = 2131951707;
        public static int Theme_LegendsOfRaavana = 2131952182;
        public static int Widget_Base_Theme_LegendsOfRaavana_NoActionBar_MyView = 2131952451;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082690;

        private xml() {
        }
    }

    public static final class styleable {
        public static int[] AnalogPadView = {2130903657, 2130903658, 2130903659, 2130903954, 2130903955, 2130903956};
        public static int AnalogPadView_innerButtonColor = 0;
        public static int AnalogPadView_innerButtonDiameter = 1;
        public static int AnalogPadView_innerButtonName = 2;
        public static int AnalogPadView_padColor = 3;
        public static int AnalogPadView_padOuterDiameter = 4;
        public static int AnalogPadView_padStrokeColor = 5;
        public static int[] ArmourView = {2130903040, 2130903041, 2130903042, 2130903043, 2130903048};
        public static int ArmourView_ArmourImage = 0;
        public static int ArmourView_ArmourQuantity = 1;
        public static int ArmourView_ButtonColor = 2;
        public static int ArmourView_ButtonDiameter = 3;
        public static int ArmourView_QuantityTextSize = 4;
        public static int[] GameMapView = {2130903044, 2130903045, 2130903809};
        public static int GameMapView_MapAssetAddress = 0;
        public static int GameMapView_MapLevel = 1;
        public static int GameMapView_markersSize = 2;
        public static int[] HealthBarMain = {2130903130, 2130903157, 2130903158, 2130903159, 2130903161, 2130903182, 2130903183, 2130903184, 2130903185, 2130903989};
        public static int HealthBarMain_backgroundColor = 0;
        public static int HealthBarMain_barColor = 1;
        public static int HealthBarMain_barColorLightGradient = 2;
        public static int HealthBarMain_barHeight = 3;
        public static int HealthBarMain_barLengthEachSide = 4;
        public static int HealthBarMain_bossIconImageIfAny = 5;
        public static int HealthBarMain_bossName = 6;
        public static int HealthBarMain_bossTextColor = 7;
        public static int HealthBarMain_bossTextSize = 8;
        public static int HealthBarMain_playerIconImageIfAny = 9;
        public static int[] JumpButtonForTouch = {2130903288};
        public static int JumpButtonForTouch_clickColor = 0;
        public static int[] PathView = {2130903046, 2130903047, 2130903051, 2130903974, 2130903975};
        public static int PathView_MarkerDrawable = 0;
        public static int PathView_PathColor = 1;
        public static int PathView_StrokeWidth = 2;
        public static int PathView_path1X = 3;
        public static int PathView_path1Y = 4;
        public static int[] SpeedoMeterView = {2130904094, 2130904095, 2130904096, 2130904097, 2130904098, 2130904099, 2130904100, 2130904101};
        public static int SpeedoMeterView_speedControlDimension = 0;
        public static int SpeedoMeterView_speedControlDrawable = 1;
        public static int SpeedoMeterView_speedControlShift = 2;
        public static int SpeedoMeterView_speedMeterDrawable = 3;
        public static int SpeedoMeterView_speedMeterRadius = 4;
        public static int SpeedoMeterView_speedPointerDrawable = 5;
        public static int SpeedoMeterView_speedThrottleDimension = 6;
        public static int SpeedoMeterView_speedThrottleDrawable = 7;
        public static int[] WeaponShootImageButton = {2130903549, 2130904066};
        public static int WeaponShootImageButton_fillColor = 0;
        public static int WeaponShootImageButton_shootType = 1;

        private styleable() {
        }
    }
}
