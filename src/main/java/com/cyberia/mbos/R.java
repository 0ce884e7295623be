package com.cyberia.mbos;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int mbos_activity_close_enter = 0x7f010029;

    public static int mbos_activity_close_exit = 0x7f01002a;

    public static int mbos_activity_open_enter = 0x7f01002b;

    public static int mbos_activity_open_exit = 0x7f01002c;

    public static int mbos_anim_none = 0x7f01002d;
  }

  public static final class attr {
    private attr() {}

    public static int maxWidth = 0x7f03030a;
  }

  public static final class bool {
    private bool() {}

    public static int devtest_only = 0x7f040002;
  }

  public static final class color {
    private color() {}

    public static int mb_accent = 0x7f0502b6;

    public static int mb_accent2 = 0x7f0502b7;

    public static int mb_accent_container = 0x7f0502b8;

    public static int mb_accent_dark = 0x7f0502b9;

    public static int mb_bg = 0x7f0502ba;

    public static int mb_black = 0x7f0502bb;

    public static int mb_board = 0x7f0502bc;

    public static int mb_board_edge = 0x7f0502bd;

    public static int mb_border = 0x7f0502be;

    public static int mb_danger = 0x7f0502bf;

    public static int mb_divider = 0x7f0502c0;

    public static int mb_led_off = 0x7f0502c1;

    public static int mb_led_on = 0x7f0502c2;

    public static int mb_success = 0x7f0502c3;

    public static int mb_surface = 0x7f0502c4;

    public static int mb_text = 0x7f0502c5;

    public static int mb_text_secondary = 0x7f0502c6;

    public static int mb_text_tertiary = 0x7f0502c7;

    public static int mb_warning = 0x7f0502c8;

    public static int mb_white = 0x7f0502c9;
  }

  public static final class dimen {
    private dimen() {}

    public static int big_board_max_height = 0x7f060052;

    public static int btn_height = 0x7f060053;

    public static int btn_height_inline = 0x7f060054;

    public static int btn_height_text = 0x7f060055;

    public static int console_board_image_margin_start = 0x7f060061;

    public static int console_board_image_width = 0x7f060062;

    public static int content_max_width = 0x7f060063;

    public static int icon_circle = 0x7f0600a1;

    public static int led_cell = 0x7f0600a5;

    public static int led_cell_margin = 0x7f0600a6;

    public static int page_gutter_h = 0x7f060325;

    public static int page_gutter_h_wide = 0x7f060326;

    public static int shape_btn = 0x7f060327;

    public static int shape_card = 0x7f060328;

    public static int shape_card_medium = 0x7f060329;

    public static int shape_inner = 0x7f06032a;

    public static int space_card = 0x7f06032b;

    public static int space_section_top = 0x7f06032c;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_badge = 0x7f07007a;

    public static int bg_badge_pill = 0x7f07007b;

    public static int bg_drawer_dot = 0x7f07007c;

    public static int bg_icon_circle = 0x7f07007d;

    public static int bg_mono_block = 0x7f07007e;

    public static int bg_overlay_bubble = 0x7f07007f;

    public static int bg_overlay_sim = 0x7f070080;

    public static int ic_alarm = 0x7f07008e;

    public static int ic_animation = 0x7f07008f;

    public static int ic_app_logo = 0x7f070090;

    public static int ic_arrow_back = 0x7f070091;

    public static int ic_barrage = 0x7f070093;

    public static int ic_bell = 0x7f070094;

    public static int ic_belltimes = 0x7f070095;

    public static int ic_bigdigit = 0x7f070096;

    public static int ic_blackjack = 0x7f070097;

    public static int ic_bluetooth = 0x7f070098;

    public static int ic_bricks = 0x7f070099;

    public static int ic_brightauto = 0x7f07009a;

    public static int ic_brightness = 0x7f07009b;

    public static int ic_button = 0x7f07009c;

    public static int ic_chevron_down = 0x7f0700a3;

    public static int ic_chevron_right = 0x7f0700a4;

    public static int ic_clear = 0x7f0700a5;

    public static int ic_clock = 0x7f0700a7;

    public static int ic_close_sim = 0x7f0700a9;

    public static int ic_code = 0x7f0700aa;

    public static int ic_codecheck = 0x7f0700ab;

    public static int ic_codelib = 0x7f0700ac;

    public static int ic_coin = 0x7f0700ad;

    public static int ic_collapse_sim = 0x7f0700ae;

    public static int ic_commandseq = 0x7f0700af;

    public static int ic_compass = 0x7f0700b0;

    public static int ic_compassrose = 0x7f0700b1;

    public static int ic_countdown = 0x7f0700b2;

    public static int ic_counter = 0x7f0700b3;

    public static int ic_decision = 0x7f0700b4;

    public static int ic_dice = 0x7f0700b5;

    public static int ic_doorbell = 0x7f0700b6;

    public static int ic_droptest = 0x7f0700b7;

    public static int ic_edit = 0x7f0700b8;

    public static int ic_emoji = 0x7f0700b9;

    public static int ic_errordict = 0x7f0700ba;

    public static int ic_expand_sim = 0x7f0700bb;

    public static int ic_flash = 0x7f0700bc;

    public static int ic_flashlog = 0x7f0700bd;

    public static int ic_games = 0x7f0700be;

    public static int ic_gesture = 0x7f0700bf;

    public static int ic_gesturelock = 0x7f0700c0;

    public static int ic_gesturelog = 0x7f0700c1;

    public static int ic_grid = 0x7f0700c2;

    public static int ic_guess = 0x7f0700c3;

    public static int ic_help = 0x7f0700c4;

    public static int ic_holdgame = 0x7f0700c5;

    public static int ic_hotpotato = 0x7f0700c6;

    public static int ic_idlebot = 0x7f0700c7;

    public static int ic_info = 0x7f0700c8;

    public static int ic_launcher_background = 0x7f0700ca;

    public static int ic_launcher_foreground = 0x7f0700cb;

    public static int ic_level = 0x7f0700cc;

    public static int ic_light = 0x7f0700cd;

    public static int ic_linkmonitor = 0x7f0700ce;

    public static int ic_logstream = 0x7f0700cf;

    public static int ic_marquee = 0x7f0700d3;

    public static int ic_melodymix = 0x7f0700d4;

    public static int ic_menu = 0x7f0700d5;

    public static int ic_metronome = 0x7f0700d6;

    public static int ic_more_vert = 0x7f0700d7;

    public static int ic_morse = 0x7f0700d8;

    public static int ic_motiondetector = 0x7f0700d9;

    public static int ic_music = 0x7f0700de;

    public static int ic_nightlight = 0x7f0700df;

    public static int ic_number = 0x7f0700e0;

    public static int ic_piano = 0x7f0700e1;

    public static int ic_pintable = 0x7f0700e2;

    public static int ic_plane = 0x7f0700e3;

    public static int ic_play = 0x7f0700e4;

    public static int ic_plot = 0x7f0700e5;

    public static int ic_pointer = 0x7f0700e6;

    public static int ic_pomodoro = 0x7f0700e7;

    public static int ic_power = 0x7f0700e8;

    public static int ic_quickpanel = 0x7f0700e9;

    public static int ic_quizshow = 0x7f0700ea;

    public static int ic_randomgen = 0x7f0700eb;

    public static int ic_reaction = 0x7f0700ec;

    public static int ic_record = 0x7f0700ed;

    public static int ic_refresh = 0x7f0700ee;

    public static int ic_roulette = 0x7f0700ef;

    public static int ic_rps = 0x7f0700f0;

    public static int ic_scratchpad = 0x7f0700f1;

    public static int ic_scriptinfo = 0x7f0700f2;

    public static int ic_sensor = 0x7f0700f4;

    public static int ic_sensortest = 0x7f0700f5;

    public static int ic_settings = 0x7f0700f6;

    public static int ic_shakebutton = 0x7f0700f7;

    public static int ic_shakecount = 0x7f0700f8;

    public static int ic_siren = 0x7f0700f9;

    public static int ic_snake = 0x7f0700fa;

    public static int ic_soundboard = 0x7f0700fb;

    public static int ic_stopwatch = 0x7f0700fc;

    public static int ic_tapcount = 0x7f0700fd;

    public static int ic_tempchart = 0x7f0700fe;

    public static int ic_terminal = 0x7f0700ff;

    public static int ic_text = 0x7f070100;

    public static int ic_thermometer = 0x7f070101;

    public static int ic_tone = 0x7f070102;

    public static int ic_tool = 0x7f070103;

    public static int ic_torch = 0x7f070104;

    public static int ic_truthdare = 0x7f070105;

    public static int ic_tunepad = 0x7f070106;

    public static int ic_tutorials = 0x7f070107;

    public static int ic_unitconv = 0x7f070108;

    public static int ic_usb = 0x7f070109;

    public static int microbit_v2 = 0x7f070120;
  }

  public static final class id {
    private id() {}

    public static int action_refresh = 0x7f080043;

    public static int bigBoard = 0x7f08005d;

    public static int blockLoading = 0x7f08005e;

    public static int boardImage = 0x7f080060;

    public static int btnAbout = 0x7f080066;

    public static int btnBatteryFix = 0x7f080067;

    public static int btnBuildInfo = 0x7f080068;

    public static int btnCalibrate = 0x7f080069;

    public static int btnChannelExplainer = 0x7f08006a;

    public static int btnCheckUpdate = 0x7f08006b;

    public static int btnClear = 0x7f08006c;

    public static int btnClearLog = 0x7f08006d;

    public static int btnClearUpdateCache = 0x7f08006e;

    public static int btnConnect = 0x7f08006f;

    public static int btnCopy = 0x7f080070;

    public static int btnCopyDiag = 0x7f080071;

    public static int btnCopyLicense = 0x7f080072;

    public static int btnCopyLog = 0x7f080073;

    public static int btnCopyVersion = 0x7f080074;

    public static int btnCrashGuard = 0x7f080075;

    public static int btnDebugUpdate = 0x7f080076;

    public static int btnDependencies = 0x7f080077;

    public static int btnDev = 0x7f080078;

    public static int btnDevConsole = 0x7f080079;

    public static int btnDiagnostic = 0x7f08007a;

    public static int btnDisableDev = 0x7f08007b;

    public static int btnDropDrill = 0x7f08007c;

    public static int btnEditQuick = 0x7f08007d;

    public static int btnEnableService = 0x7f08007e;

    public static int btnEnter = 0x7f08007f;

    public static int btnExportCsv = 0x7f080080;

    public static int btnExportFw = 0x7f080081;

    public static int btnFeedbackTemplate = 0x7f080082;

    public static int btnFlash = 0x7f080083;

    public static int btnFlashFailHelp = 0x7f080084;

    public static int btnFlashHex = 0x7f080085;

    public static int btnFlashSelfCheck = 0x7f080086;

    public static int btnForceCrash = 0x7f080087;

    public static int btnImportHex = 0x7f080088;

    public static int btnImportPy = 0x7f080089;

    public static int btnInject = 0x7f08008a;

    public static int btnInjectInfo = 0x7f08008b;

    public static int btnInjectInfoBare = 0x7f08008c;

    public static int btnLicense = 0x7f08008d;

    public static int btnListAssets = 0x7f08008e;

    public static int btnListBle = 0x7f08008f;

    public static int btnListUsb = 0x7f080090;

    public static int btnNotifFix = 0x7f080091;

    public static int btnOpenAbout = 0x7f080092;

    public static int btnOpenConsole = 0x7f080093;

    public static int btnOpenCustomFlash = 0x7f080094;

    public static int btnOpenDevTools = 0x7f080095;

    public static int btnOpenGuide = 0x7f080096;

    public static int btnOpenMakecode = 0x7f080097;

    public static int btnOpenPreview = 0x7f080098;

    public static int btnPickBonded = 0x7f080099;

    public static int btnPlay = 0x7f08009a;

    public static int btnReconnectNow = 0x7f08009b;

    public static int btnRefreshConn = 0x7f08009c;

    public static int btnReset = 0x7f08009d;

    public static int btnResetFirstLaunch = 0x7f08009e;

    public static int btnResetSens = 0x7f08009f;

    public static int btnSelfCheck = 0x7f0800a0;

    public static int btnSend = 0x7f0800a1;

    public static int btnSendLog = 0x7f0800a2;

    public static int btnSettings = 0x7f0800a3;

    public static int btnShareLog = 0x7f0800a4;

    public static int btnShow = 0x7f0800a5;

    public static int btnSimA = 0x7f0800a6;

    public static int btnSimAttitudeArrow = 0x7f0800a7;

    public static int btnSimAttitudeAuto = 0x7f0800a8;

    public static int btnSimB = 0x7f0800a9;

    public static int btnSimClose = 0x7f0800aa;

    public static int btnSimCollapse = 0x7f0800ab;

    public static int btnSimConnect = 0x7f0800ac;

    public static int btnSimConnectReal = 0x7f0800ad;

    public static int btnSimDisconnect = 0x7f0800ae;

    public static int btnSimDisconnectReal = 0x7f0800af;

    public static int btnSimDown = 0x7f0800b0;

    public static int btnSimLeft = 0x7f0800b1;

    public static int btnSimOverlay = 0x7f0800b2;

    public static int btnSimPeriodic = 0x7f0800b3;

    public static int btnSimRight = 0x7f0800b4;

    public static int btnSimShake = 0x7f0800b5;

    public static int btnSimUp = 0x7f0800b6;

    public static int btnSnapshotCompare = 0x7f0800b7;

    public static int btnStorageCleanup = 0x7f0800b8;

    public static int btnToggleRun = 0x7f0800b9;

    public static int btnUpdate = 0x7f0800ba;

    public static int btnUpdateRetry = 0x7f0800bb;

    public static int btnVerifyHex = 0x7f0800bc;

    public static int btnViewAll = 0x7f0800bd;

    public static int btnViewCrash = 0x7f0800be;

    public static int btnViewFirmware = 0x7f0800bf;

    public static int btnViewFull = 0x7f0800c0;

    public static int btnViewLog = 0x7f0800c1;

    public static int btnVisitPage = 0x7f0800c2;

    public static int cardDevTestTools = 0x7f0800c7;

    public static int cardFaq = 0x7f0800c8;

    public static int cardFlash = 0x7f0800c9;

    public static int cardFwCompare = 0x7f0800ca;

    public static int cardNoConn = 0x7f0800cb;

    public static int cardOffline = 0x7f0800cc;

    public static int cardSelfCheck = 0x7f0800cd;

    public static int cardStabilityTools = 0x7f0800ce;

    public static int cardUpdate = 0x7f0800cf;

    public static int cgConsoleStyle = 0x7f0800d6;

    public static int cgDefaultConn = 0x7f0800d7;

    public static int cgReadInterval = 0x7f0800d8;

    public static int cgThemeColor = 0x7f0800d9;

    public static int cgThemeMode = 0x7f0800da;

    public static int channelPicker = 0x7f0800de;

    public static int chipBle = 0x7f0800e1;

    public static int chipColorDynamic = 0x7f0800e2;

    public static int chipColorForest = 0x7f0800e3;

    public static int chipColorGold = 0x7f0800e4;

    public static int chipColorIndigo = 0x7f0800e5;

    public static int chipColorM3 = 0x7f0800e6;

    public static int chipColorRose = 0x7f0800e7;

    public static int chipColorTeal = 0x7f0800e8;

    public static int chipConnBle = 0x7f0800e9;

    public static int chipConnUsb = 0x7f0800ea;

    public static int chipConsoleGrid = 0x7f0800eb;

    public static int chipConsoleList = 0x7f0800ec;

    public static int chipGroup = 0x7f0800ed;

    public static int chipInterval1s = 0x7f0800ee;

    public static int chipInterval2s = 0x7f0800ef;

    public static int chipInterval5s = 0x7f0800f0;

    public static int chipModeDark = 0x7f0800f1;

    public static int chipModeLight = 0x7f0800f2;

    public static int chipModeSystem = 0x7f0800f3;

    public static int chipUsb = 0x7f0800f4;

    public static int containerCommands = 0x7f080101;

    public static int containerGames = 0x7f080102;

    public static int deviceIconWrap = 0x7f08011b;

    public static int drawer = 0x7f08012c;

    public static int drawerStateChip = 0x7f08012d;

    public static int drawerStateDot = 0x7f08012e;

    public static int emojiContainer = 0x7f080139;

    public static int etCmd = 0x7f08013f;

    public static int etCode = 0x7f080140;

    public static int etDur = 0x7f080141;

    public static int etFreq = 0x7f080142;

    public static int etInput = 0x7f080143;

    public static int etMock = 0x7f080144;

    public static int etX = 0x7f080145;

    public static int etY = 0x7f080146;

    public static int funcList = 0x7f08015b;

    public static int gameBricks = 0x7f08015c;

    public static int gamePlane = 0x7f08015d;

    public static int gameSnake = 0x7f08015e;

    public static int gridLed = 0x7f080164;

    public static int iconWrap = 0x7f080170;

    public static int infoList = 0x7f08017a;

    public static int ivIcon = 0x7f080180;

    public static int ledPreview = 0x7f080185;

    public static int llSteps = 0x7f08018e;

    public static int menu_about = 0x7f0801a9;

    public static int menu_dev = 0x7f0801aa;

    public static int menu_disconnect = 0x7f0801ab;

    public static int menu_help = 0x7f0801ac;

    public static int menu_reconnect = 0x7f0801ad;

    public static int menu_settings = 0x7f0801ae;

    public static int navDeviceGroup = 0x7f0801d1;

    public static int navMoreGroup = 0x7f0801d2;

    public static int navPanel = 0x7f0801d3;

    public static int pbCheckUpdate = 0x7f080203;

    public static int pbDebugUpdate = 0x7f080204;

    public static int pbRefresh = 0x7f080205;

    public static int progressFlash = 0x7f08020d;

    public static int quickRow = 0x7f080210;

    public static int scroll = 0x7f080221;

    public static int seekSimC = 0x7f080230;

    public static int seekSimX = 0x7f080231;

    public static int seekSimY = 0x7f080232;

    public static int seekSimZ = 0x7f080233;

    public static int simAttitudeHeader = 0x7f08023d;

    public static int simAttitudePanel = 0x7f08023e;

    public static int simHeader = 0x7f08023f;

    public static int sliderDeadzone = 0x7f080244;

    public static int sliderPointerSens = 0x7f080245;

    public static int sliderSensitivity = 0x7f080246;

    public static int sliderSmooth = 0x7f080247;

    public static int spinnerBtnA = 0x7f08024f;

    public static int spinnerBtnB = 0x7f080250;

    public static int spinnerCurve = 0x7f080251;

    public static int statusBadge = 0x7f080262;

    public static int swAnimation = 0x7f080268;

    public static int swAnrWatchdog = 0x7f080269;

    public static int swAutoReconnect = 0x7f08026a;

    public static int swDebugConsole = 0x7f08026b;

    public static int swExtApi = 0x7f08026c;

    public static int swHaptic = 0x7f08026d;

    public static int swKeepScreenOn = 0x7f08026e;

    public static int swPacketCapture = 0x7f08026f;

    public static int swRealtime = 0x7f080270;

    public static int swStartupSelfCheck = 0x7f080271;

    public static int switchAutorecenter = 0x7f080272;

    public static int switchOn = 0x7f080273;

    public static int switchScroll = 0x7f080274;

    public static int tag_press_feedback = 0x7f08027d;

    public static int til = 0x7f080294;

    public static int tilCmd = 0x7f080295;

    public static int tilX = 0x7f080296;

    public static int tilY = 0x7f080297;

    public static int toolbar = 0x7f08029d;

    public static int tvAutoReconnect = 0x7f0802ac;

    public static int tvBadge = 0x7f0802ad;

    public static int tvConn = 0x7f0802ae;

    public static int tvConnHint = 0x7f0802af;

    public static int tvConnState = 0x7f0802b0;

    public static int tvConnectHint = 0x7f0802b1;

    public static int tvCount = 0x7f0802b2;

    public static int tvDeadzone = 0x7f0802b3;

    public static int tvDesc = 0x7f0802b4;

    public static int tvDevHint = 0x7f0802b5;

    public static int tvDevNote = 0x7f0802b6;

    public static int tvDevState = 0x7f0802b7;

    public static int tvDeviceSub = 0x7f0802b8;

    public static int tvDrawerDevice = 0x7f0802b9;

    public static int tvDrawerState = 0x7f0802ba;

    public static int tvDrawerVersion = 0x7f0802bb;

    public static int tvDropGuard = 0x7f0802bc;

    public static int tvDynamicHint = 0x7f0802bd;

    public static int tvFlashCheck = 0x7f0802be;

    public static int tvFlashDesc = 0x7f0802bf;

    public static int tvFlashStatus = 0x7f0802c0;

    public static int tvFlashTitle = 0x7f0802c1;

    public static int tvHint = 0x7f0802c2;

    public static int tvInfo = 0x7f0802c3;

    public static int tvLabel = 0x7f0802c4;

    public static int tvLive = 0x7f0802c5;

    public static int tvLog = 0x7f0802c6;

    public static int tvLogStatus = 0x7f0802c7;

    public static int tvMode = 0x7f0802c8;

    public static int tvNotice = 0x7f0802c9;

    public static int tvPointerSens = 0x7f0802ca;

    public static int tvPreviewState = 0x7f0802cb;

    public static int tvRunState = 0x7f0802cc;

    public static int tvScript = 0x7f0802cd;

    public static int tvSensitivity = 0x7f0802ce;

    public static int tvSimAttitudeState = 0x7f0802cf;

    public static int tvSimCVal = 0x7f0802d0;

    public static int tvSimSensors = 0x7f0802d1;

    public static int tvSimStatus = 0x7f0802d2;

    public static int tvSimXVal = 0x7f0802d3;

    public static int tvSimYVal = 0x7f0802d4;

    public static int tvSimZVal = 0x7f0802d5;

    public static int tvSimulatorStatus = 0x7f0802d6;

    public static int tvSmooth = 0x7f0802d7;

    public static int tvStatus = 0x7f0802d8;

    public static int tvTitle = 0x7f0802d9;

    public static int tvTrailing = 0x7f0802da;

    public static int tvUpdateDesc = 0x7f0802db;

    public static int tvUpdateResult = 0x7f0802dc;

    public static int tvUpdateStatus = 0x7f0802dd;

    public static int tvValue = 0x7f0802de;

    public static int tvVersion = 0x7f0802df;

    public static int tvVersionInfo = 0x7f0802e0;
  }

  public static final class layout {
    private layout() {}

    public static int activity_about = 0x7f0b001c;

    public static int activity_console_category = 0x7f0b001d;

    public static int activity_custom_flash = 0x7f0b001e;

    public static int activity_dev = 0x7f0b001f;

    public static int activity_guide = 0x7f0b0020;

    public static int activity_license = 0x7f0b0021;

    public static int activity_main = 0x7f0b0022;

    public static int activity_makecode = 0x7f0b0023;

    public static int activity_pointer = 0x7f0b0024;

    public static int activity_preview = 0x7f0b0025;

    public static int activity_settings = 0x7f0b0026;

    public static int activity_stability_tools = 0x7f0b0027;

    public static int dialog_emoji = 0x7f0b0038;

    public static int dialog_help = 0x7f0b0039;

    public static int dialog_input = 0x7f0b003a;

    public static int dialog_led = 0x7f0b003b;

    public static int dialog_plot = 0x7f0b003c;

    public static int dialog_tone = 0x7f0b003d;

    public static int item_drawer_row = 0x7f0b0040;

    public static int item_func_row = 0x7f0b0041;

    public static int item_func_tile = 0x7f0b0042;

    public static int item_info_row = 0x7f0b0043;

    public static int item_quick_card = 0x7f0b0044;

    public static int overlay_simulator = 0x7f0b007e;
  }

  public static final class menu {
    private menu() {}

    public static int top_main = 0x7f0d0000;

    public static int top_preview = 0x7f0d0001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int about_check_update = 0x7f10001b;

    public static int about_company = 0x7f10001c;

    public static int about_copied = 0x7f10001d;

    public static int about_copy_version = 0x7f10001e;

    public static int about_copyright = 0x7f10001f;

    public static int about_desc = 0x7f100020;

    public static int about_license = 0x7f100021;

    public static int about_powered_by = 0x7f100022;

    public static int about_title = 0x7f100023;

    public static int about_visit_page = 0x7f100024;

    public static int app_name = 0x7f100026;

    public static int app_subtitle = 0x7f100027;

    public static int back_to_guide = 0x7f100029;

    public static int cancel = 0x7f100037;

    public static int conn_ble = 0x7f10003c;

    public static int conn_ble_desc = 0x7f10003d;

    public static int conn_usb = 0x7f10003e;

    public static int conn_usb_desc = 0x7f10003f;

    public static int console_connect_guide = 0x7f100040;

    public static int console_connect_hint = 0x7f100041;

    public static int console_connecting_to = 0x7f100042;

    public static int console_feature_count = 0x7f100043;

    public static int console_features = 0x7f100044;

    public static int console_preview_cta = 0x7f100045;

    public static int console_quick_edit = 0x7f100046;

    public static int console_quick_section = 0x7f100047;

    public static int console_reconnect = 0x7f100048;

    public static int console_reconnect_failed = 0x7f100049;

    public static int console_reconnecting = 0x7f10004a;

    public static int copied = 0x7f10004b;

    public static int crash_prompt_ignore = 0x7f10004c;

    public static int crash_prompt_msg = 0x7f10004d;

    public static int crash_prompt_send = 0x7f10004e;

    public static int crash_prompt_title = 0x7f10004f;

    public static int crash_prompt_view = 0x7f100050;

    public static int custom_desc = 0x7f100051;

    public static int custom_done = 0x7f100052;

    public static int custom_done_main = 0x7f100053;

    public static int custom_fail = 0x7f100054;

    public static int custom_flash = 0x7f100055;

    public static int custom_game_done = 0x7f100056;

    public static int custom_game_loaded = 0x7f100057;

    public static int custom_games_hint = 0x7f100058;

    public static int custom_games_title = 0x7f100059;

    public static int custom_hex_ready = 0x7f10005a;

    public static int custom_import_hex = 0x7f10005b;

    public static int custom_import_py = 0x7f10005c;

    public static int custom_mode_game = 0x7f10005d;

    public static int custom_mode_hex = 0x7f10005e;

    public static int custom_mode_py = 0x7f10005f;

    public static int custom_no_code = 0x7f100060;

    public static int custom_no_otg = 0x7f100061;

    public static int custom_open = 0x7f100062;

    public static int custom_pick = 0x7f100063;

    public static int custom_pick_hex_from_makecode = 0x7f100064;

    public static int custom_py_hint = 0x7f100065;

    public static int custom_py_label = 0x7f100066;

    public static int custom_status_idle = 0x7f100067;

    public static int custom_title = 0x7f100068;

    public static int custom_writing_base = 0x7f100069;

    public static int custom_writing_game = 0x7f10006a;

    public static int custom_writing_hex = 0x7f10006b;

    public static int custom_writing_main = 0x7f10006c;

    public static int dash_title = 0x7f10006d;

    public static int debug_console_notif_channel = 0x7f10006e;

    public static int debug_console_notif_text = 0x7f10006f;

    public static int debug_console_notif_title = 0x7f100070;

    public static int debug_console_stop = 0x7f100071;

    public static int demo_started = 0x7f100072;

    public static int dev_api_authority = 0x7f100073;

    public static int dev_api_authority_hint = 0x7f100074;

    public static int dev_assets_run = 0x7f100075;

    public static int dev_clear_update_cache = 0x7f100076;

    public static int dev_clear_update_done = 0x7f100077;

    public static int dev_close = 0x7f100078;

    public static int dev_closed = 0x7f100079;

    public static int dev_cmd_hint = 0x7f10007a;

    public static int dev_code_copied = 0x7f10007b;

    public static int dev_conn_open_guide = 0x7f10007c;

    public static int dev_conn_refresh = 0x7f10007d;

    public static int dev_console_title = 0x7f10007e;

    public static int dev_content_title = 0x7f10007f;

    public static int dev_copy_code = 0x7f100080;

    public static int dev_copy_diag = 0x7f100081;

    public static int dev_copy_log = 0x7f100082;

    public static int dev_crash_cleared = 0x7f100083;

    public static int dev_crash_copied = 0x7f100084;

    public static int dev_crash_copy = 0x7f100085;

    public static int dev_crash_none = 0x7f100086;

    public static int dev_crash_title = 0x7f100087;

    public static int dev_diag_copied = 0x7f100088;

    public static int dev_entry = 0x7f100089;

    public static int dev_entry_console = 0x7f10008a;

    public static int dev_http_port = 0x7f10008b;

    public static int dev_http_running = 0x7f10008c;

    public static int dev_http_stopped = 0x7f10008d;

    public static int dev_list_ble = 0x7f10008e;

    public static int dev_list_usb = 0x7f10008f;

    public static int dev_log_clear = 0x7f100090;

    public static int dev_log_cleared = 0x7f100091;

    public static int dev_log_copied = 0x7f100092;

    public static int dev_log_empty = 0x7f100093;

    public static int dev_mock_hint = 0x7f100094;

    public static int dev_mock_info = 0x7f100095;

    public static int dev_mock_info_bare = 0x7f100096;

    public static int dev_mock_inject = 0x7f100097;

    public static int dev_mock_injected = 0x7f100098;

    public static int dev_mock_title = 0x7f100099;

    public static int dev_nav_about = 0x7f10009a;

    public static int dev_nav_console = 0x7f10009b;

    public static int dev_nav_customflash = 0x7f10009c;

    public static int dev_nav_preview = 0x7f10009d;

    public static int dev_nav_title = 0x7f10009e;

    public static int dev_note = 0x7f10009f;

    public static int dev_open = 0x7f1000a0;

    public static int dev_preview = 0x7f1000a1;

    public static int dev_reset_first_done = 0x7f1000a2;

    public static int dev_reset_first_launch = 0x7f1000a3;

    public static int dev_reset_title = 0x7f1000a4;

    public static int dev_selfcheck_done = 0x7f1000a5;

    public static int dev_selfcheck_hint = 0x7f1000a6;

    public static int dev_selfcheck_run = 0x7f1000a7;

    public static int dev_selfcheck_title = 0x7f1000a8;

    public static int dev_send = 0x7f1000a9;

    public static int dev_sent = 0x7f1000aa;

    public static int dev_sim_connect = 0x7f1000ab;

    public static int dev_sim_disconnect = 0x7f1000ac;

    public static int dev_sim_done = 0x7f1000ad;

    public static int dev_sim_hint = 0x7f1000ae;

    public static int dev_sim_title = 0x7f1000af;

    public static int dev_simulator_connect = 0x7f1000b0;

    public static int dev_simulator_connected = 0x7f1000b1;

    public static int dev_simulator_disconnect = 0x7f1000b2;

    public static int dev_simulator_hint = 0x7f1000b3;

    public static int dev_simulator_idle = 0x7f1000b4;

    public static int dev_simulator_off = 0x7f1000b5;

    public static int dev_simulator_on = 0x7f1000b6;

    public static int dev_simulator_overlay_close = 0x7f1000b7;

    public static int dev_simulator_overlay_open = 0x7f1000b8;

    public static int dev_simulator_perm = 0x7f1000b9;

    public static int dev_simulator_status = 0x7f1000ba;

    public static int dev_simulator_title = 0x7f1000bb;

    public static int dev_simulator_yield = 0x7f1000bc;

    public static int dev_title = 0x7f1000bd;

    public static int dev_tool_api_selfcheck = 0x7f1000be;

    public static int dev_tool_api_selfcheck_desc = 0x7f1000bf;

    public static int dev_tool_export = 0x7f1000c0;

    public static int dev_tool_export_desc = 0x7f1000c1;

    public static int dev_tool_fuzzer = 0x7f1000c2;

    public static int dev_tool_fuzzer_desc = 0x7f1000c3;

    public static int dev_tool_http = 0x7f1000c4;

    public static int dev_tool_http_desc = 0x7f1000c5;

    public static int dev_tool_inspector = 0x7f1000c6;

    public static int dev_tool_inspector_desc = 0x7f1000c7;

    public static int dev_tool_log_viewer = 0x7f1000c8;

    public static int dev_tool_log_viewer_desc = 0x7f1000c9;

    public static int dev_tool_raw_console = 0x7f1000ca;

    public static int dev_tool_raw_console_desc = 0x7f1000cb;

    public static int dev_tools_subtitle = 0x7f1000cc;

    public static int dev_tools_title = 0x7f1000cd;

    public static int dev_unlock_hint = 0x7f1000ce;

    public static int dev_unlock_hint_plain = 0x7f1000cf;

    public static int dev_unlocked = 0x7f1000d0;

    public static int dev_update_run = 0x7f1000d1;

    public static int dev_update_running = 0x7f1000d2;

    public static int dev_update_title = 0x7f1000d3;

    public static int dev_view_crash = 0x7f1000d4;

    public static int dev_view_firmware = 0x7f1000d5;

    public static int dev_view_game = 0x7f1000d6;

    public static int disconnect = 0x7f1000d7;

    public static int drawer_about = 0x7f1000d8;

    public static int drawer_close = 0x7f1000d9;

    public static int drawer_dev = 0x7f1000da;

    public static int drawer_disconnect = 0x7f1000db;

    public static int drawer_firmware = 0x7f1000dc;

    public static int drawer_group_device = 0x7f1000dd;

    public static int drawer_group_more = 0x7f1000de;

    public static int drawer_open = 0x7f1000df;

    public static int drawer_reconnect = 0x7f1000e0;

    public static int drawer_settings = 0x7f1000e1;

    public static int drawer_state_connected = 0x7f1000e2;

    public static int drawer_state_connecting = 0x7f1000e3;

    public static int drawer_state_disconnected = 0x7f1000e4;

    public static int drawer_state_reconnecting = 0x7f1000e5;

    public static int drawer_version = 0x7f1000e6;

    public static int duration_ms = 0x7f1000e7;

    public static int ext_api_disabled = 0x7f1000eb;

    public static int freq_hz = 0x7f1000ee;

    public static int func_clear = 0x7f1000ef;

    public static int func_clear_desc = 0x7f1000f0;

    public static int func_custom = 0x7f1000f1;

    public static int func_custom_desc = 0x7f1000f2;

    public static int func_demo = 0x7f1000f3;

    public static int func_demo_desc = 0x7f1000f4;

    public static int func_emoji = 0x7f1000f5;

    public static int func_emoji_desc = 0x7f1000f6;

    public static int func_help = 0x7f1000f7;

    public static int func_help_desc = 0x7f1000f8;

    public static int func_led = 0x7f1000f9;

    public static int func_led_desc = 0x7f1000fa;

    public static int func_plot = 0x7f1000fb;

    public static int func_plot_desc = 0x7f1000fc;

    public static int func_scroll = 0x7f1000fd;

    public static int func_scroll_desc = 0x7f1000fe;

    public static int func_sensor = 0x7f1000ff;

    public static int func_sensor_desc = 0x7f100100;

    public static int func_tone = 0x7f100101;

    public static int func_tone_desc = 0x7f100102;

    public static int game_bricks = 0x7f100103;

    public static int game_bricks_desc = 0x7f100104;

    public static int game_plane = 0x7f100105;

    public static int game_plane_desc = 0x7f100106;

    public static int game_snake = 0x7f100107;

    public static int game_snake_desc = 0x7f100108;

    public static int guide_choose_conn = 0x7f100109;

    public static int guide_connect = 0x7f10010a;

    public static int guide_connected = 0x7f10010b;

    public static int guide_connecting = 0x7f10010c;

    public static int guide_desc = 0x7f10010d;

    public static int guide_disconnected = 0x7f10010e;

    public static int guide_enter = 0x7f10010f;

    public static int guide_flash = 0x7f100110;

    public static int guide_flash_desc = 0x7f100111;

    public static int guide_flash_desc_missing = 0x7f100112;

    public static int guide_flash_desc_update = 0x7f100113;

    public static int guide_flash_done = 0x7f100114;

    public static int guide_flash_export = 0x7f100115;

    public static int guide_flash_export_done = 0x7f100116;

    public static int guide_flash_fail = 0x7f100117;

    public static int guide_flash_idle = 0x7f100118;

    public static int guide_flash_no_otg = 0x7f100119;

    public static int guide_flash_pick = 0x7f10011a;

    public static int guide_flash_title = 0x7f10011b;

    public static int guide_flash_title_missing = 0x7f10011c;

    public static int guide_flash_title_update = 0x7f10011d;

    public static int guide_flash_writing = 0x7f10011e;

    public static int guide_need_bluetooth = 0x7f10011f;

    public static int guide_pick_bonded = 0x7f100120;

    public static int guide_please_connect = 0x7f100121;

    public static int guide_title = 0x7f100122;

    public static int guide_version_app_only = 0x7f100123;

    public static int guide_version_loading = 0x7f100124;

    public static int guide_version_with_board = 0x7f100125;

    public static int help_note = 0x7f100126;

    public static int help_proto = 0x7f100127;

    public static int help_step1 = 0x7f100128;

    public static int help_step2 = 0x7f100129;

    public static int help_step3 = 0x7f10012a;

    public static int help_title = 0x7f10012b;

    public static int hint_text = 0x7f10012d;

    public static int inspector_activity = 0x7f10012f;

    public static int inspector_bubble = 0x7f100130;

    public static int inspector_capture_hint = 0x7f100131;

    public static int inspector_class = 0x7f100132;

    public static int inspector_id = 0x7f100133;

    public static int inspector_none = 0x7f100134;

    public static int inspector_path = 0x7f100135;

    public static int inspector_permission = 0x7f100136;

    public static int inspector_uid = 0x7f100137;

    public static int led_clear = 0x7f100139;

    public static int led_hint = 0x7f10013a;

    public static int led_send = 0x7f10013b;

    public static int license_copied = 0x7f10013c;

    public static int license_copy = 0x7f10013d;

    public static int license_copyright = 0x7f10013e;

    public static int license_full_title = 0x7f10013f;

    public static int license_name = 0x7f100140;

    public static int license_repo_note = 0x7f100141;

    public static int license_summary = 0x7f100142;

    public static int license_thirdparty = 0x7f100143;

    public static int license_thirdparty_title = 0x7f100144;

    public static int license_title = 0x7f100145;

    public static int license_view_full = 0x7f100146;

    public static int log_clear = 0x7f100147;

    public static int log_clear_confirm = 0x7f100148;

    public static int log_cleared = 0x7f100149;

    public static int log_copied = 0x7f10014a;

    public static int log_copy = 0x7f10014b;

    public static int log_feedback_desc = 0x7f10014c;

    public static int log_feedback_title = 0x7f10014d;

    public static int log_send_email = 0x7f10014e;

    public static int log_share = 0x7f10014f;

    public static int log_view = 0x7f100150;

    public static int log_view_title = 0x7f100151;

    public static int makecode_flash_btn = 0x7f100162;

    public static int makecode_flash_desc = 0x7f100163;

    public static int makecode_flash_title = 0x7f100164;

    public static int makecode_hero_desc = 0x7f100165;

    public static int makecode_hero_title = 0x7f100166;

    public static int makecode_note = 0x7f100167;

    public static int makecode_open = 0x7f100168;

    public static int makecode_open_failed = 0x7f100169;

    public static int makecode_steps = 0x7f10016a;

    public static int makecode_steps_title = 0x7f10016b;

    public static int makecode_title = 0x7f10016c;

    public static int menu_about = 0x7f100183;

    public static int menu_check_update = 0x7f100184;

    public static int menu_dev = 0x7f100185;

    public static int noconn_hint = 0x7f1001c4;

    public static int noconn_title = 0x7f1001c5;

    public static int offline = 0x7f1001c6;

    public static int online = 0x7f1001c7;

    public static int play = 0x7f1001cd;

    public static int pointer_accessibility_missing = 0x7f1001ce;

    public static int pointer_accessibility_starting = 0x7f1001cf;

    public static int pointer_advanced_hint = 0x7f1001d0;

    public static int pointer_advanced_title = 0x7f1001d1;

    public static int pointer_autorecenter = 0x7f1001d2;

    public static int pointer_btn_a = 0x7f1001d3;

    public static int pointer_btn_b = 0x7f1001d4;

    public static int pointer_btn_enable = 0x7f1001d5;

    public static int pointer_cal = 0x7f1001d6;

    public static int pointer_cal_done = 0x7f1001d7;

    public static int pointer_conn_ok = 0x7f1001d8;

    public static int pointer_curve = 0x7f1001d9;

    public static int pointer_deadzone = 0x7f1001da;

    public static int pointer_deadzone_off = 0x7f1001db;

    public static int pointer_deadzone_on = 0x7f1001dc;

    public static int pointer_diag_no_data = 0x7f1001dd;

    public static int pointer_diag_old_fw = 0x7f1001de;

    public static int pointer_diag_service_off = 0x7f1001df;

    public static int pointer_float_disconnected = 0x7f1001e0;

    public static int pointer_float_running = 0x7f1001e1;

    public static int pointer_float_stop = 0x7f1001e2;

    public static int pointer_fw_stale = 0x7f1001e3;

    public static int pointer_live_hint = 0x7f1001e4;

    public static int pointer_live_idle = 0x7f1001e5;

    public static int pointer_live_title = 0x7f1001e6;

    public static int pointer_need_service = 0x7f1001e7;

    public static int pointer_not_connected = 0x7f1001e8;

    public static int pointer_notif_channel = 0x7f1001e9;

    public static int pointer_notif_channel_desc = 0x7f1001ea;

    public static int pointer_notif_text = 0x7f1001eb;

    public static int pointer_notif_title = 0x7f1001ec;

    public static int pointer_run_hint_connected = 0x7f1001ed;

    public static int pointer_run_hint_disconnected = 0x7f1001ee;

    public static int pointer_run_idle = 0x7f1001ef;

    public static int pointer_run_on = 0x7f1001f0;

    public static int pointer_run_title = 0x7f1001f1;

    public static int pointer_scroll_mode = 0x7f1001f2;

    public static int pointer_sensitivity = 0x7f1001f3;

    public static int pointer_service_desc = 0x7f1001f4;

    public static int pointer_service_label = 0x7f1001f5;

    public static int pointer_service_on = 0x7f1001f6;

    public static int pointer_service_running = 0x7f1001f7;

    public static int pointer_smoothing = 0x7f1001f8;

    public static int pointer_smoothing_val = 0x7f1001f9;

    public static int pointer_start = 0x7f1001fa;

    public static int pointer_status_title = 0x7f1001fb;

    public static int pointer_stop = 0x7f1001fc;

    public static int pointer_title = 0x7f1001fd;

    public static int pointer_usage_text = 0x7f1001fe;

    public static int pointer_usage_title = 0x7f1001ff;

    public static int preview_hint = 0x7f100200;

    public static int preview_no_response = 0x7f100201;

    public static int quick_pick_title = 0x7f100202;

    public static int quick_saved = 0x7f100203;

    public static int quick_sheet_desc = 0x7f100204;

    public static int quick_sheet_title = 0x7f100205;

    public static int quick_slot_1 = 0x7f100206;

    public static int quick_slot_2 = 0x7f100207;

    public static int quick_slot_active = 0x7f100208;

    public static int refresh = 0x7f100209;

    public static int send = 0x7f10020e;

    public static int sensor_acc = 0x7f10020f;

    public static int sensor_btn = 0x7f100210;

    public static int sensor_light = 0x7f100211;

    public static int sensor_temp = 0x7f100212;

    public static int settings_about = 0x7f100213;

    public static int settings_animation = 0x7f100214;

    public static int settings_animation_desc = 0x7f100215;

    public static int settings_check_update = 0x7f100216;

    public static int settings_console_style = 0x7f100217;

    public static int settings_console_style_desc = 0x7f100218;

    public static int settings_console_style_grid = 0x7f100219;

    public static int settings_console_style_list = 0x7f10021a;

    public static int settings_default_conn = 0x7f10021b;

    public static int settings_default_conn_desc = 0x7f10021c;

    public static int settings_ext_api = 0x7f10021d;

    public static int settings_ext_api_desc = 0x7f10021e;

    public static int settings_haptic = 0x7f10021f;

    public static int settings_haptic_desc = 0x7f100220;

    public static int settings_interval_1s = 0x7f100221;

    public static int settings_interval_2s = 0x7f100222;

    public static int settings_interval_5s = 0x7f100223;

    public static int settings_keep_screen_on = 0x7f100224;

    public static int settings_keep_screen_on_desc = 0x7f100225;

    public static int settings_pointer_sensitivity = 0x7f100226;

    public static int settings_pointer_sensitivity_desc = 0x7f100227;

    public static int settings_read_interval = 0x7f100228;

    public static int settings_read_interval_desc = 0x7f100229;

    public static int settings_reset = 0x7f10022a;

    public static int settings_reset_confirm = 0x7f10022b;

    public static int settings_reset_confirm_ok = 0x7f10022c;

    public static int settings_reset_desc = 0x7f10022d;

    public static int settings_reset_done = 0x7f10022e;

    public static int settings_section_appearance = 0x7f10022f;

    public static int settings_section_connection = 0x7f100230;

    public static int settings_section_general = 0x7f100231;

    public static int settings_section_pointer = 0x7f100232;

    public static int settings_theme_color = 0x7f100233;

    public static int settings_theme_color_dynamic = 0x7f100234;

    public static int settings_theme_color_forest = 0x7f100235;

    public static int settings_theme_color_gold = 0x7f100236;

    public static int settings_theme_color_indigo = 0x7f100237;

    public static int settings_theme_color_m3 = 0x7f100238;

    public static int settings_theme_color_rose = 0x7f100239;

    public static int settings_theme_color_teal = 0x7f10023a;

    public static int settings_theme_dynamic_unsupported = 0x7f10023b;

    public static int settings_theme_mode = 0x7f10023c;

    public static int settings_theme_mode_dark = 0x7f10023d;

    public static int settings_theme_mode_light = 0x7f10023e;

    public static int settings_theme_mode_system = 0x7f10023f;

    public static int settings_title = 0x7f100240;

    public static int sim_attitude_auto = 0x7f100243;

    public static int sim_attitude_axis_x = 0x7f100244;

    public static int sim_attitude_axis_y = 0x7f100245;

    public static int sim_attitude_axis_z = 0x7f100246;

    public static int sim_attitude_heading = 0x7f100247;

    public static int sim_attitude_manual = 0x7f100248;

    public static int sim_attitude_resume = 0x7f100249;

    public static int sim_attitude_resumed = 0x7f10024a;

    public static int sim_attitude_title = 0x7f10024b;

    public static int sim_btn_a = 0x7f10024c;

    public static int sim_btn_b = 0x7f10024d;

    public static int sim_btn_shake = 0x7f10024e;

    public static int sim_close = 0x7f10024f;

    public static int sim_collapse = 0x7f100250;

    public static int sim_disconnect = 0x7f100251;

    public static int sim_led_preview = 0x7f100252;

    public static int sim_overlay_title = 0x7f100253;

    public static int sim_periodic_off = 0x7f100254;

    public static int sim_periodic_on = 0x7f100255;

    public static int sim_reconnect = 0x7f100256;

    public static int sim_status_connected = 0x7f100257;

    public static int sim_status_idle = 0x7f100258;

    public static int sim_status_off = 0x7f100259;

    public static int sim_status_yield = 0x7f10025a;

    public static int status_connected = 0x7f10025c;

    public static int status_disconnected = 0x7f10025d;

    public static int update_channel_a11y = 0x7f10025e;

    public static int update_channel_dev = 0x7f10025f;

    public static int update_channel_dev_desc = 0x7f100260;

    public static int update_channel_preview = 0x7f100261;

    public static int update_channel_preview_desc = 0x7f100262;

    public static int update_channel_stable = 0x7f100263;

    public static int update_channel_stable_desc = 0x7f100264;

    public static int update_channel_switched = 0x7f100265;

    public static int update_channel_title = 0x7f100266;

    public static int update_checking = 0x7f100267;

    public static int update_desc = 0x7f100268;

    public static int update_failed = 0x7f100269;

    public static int update_go = 0x7f10026a;

    public static int update_latest = 0x7f10026b;

    public static int update_title = 0x7f10026c;

    public static int update_title_preview = 0x7f10026d;
  }

  public static final class style {
    private style() {}

    public static int Mb_Badge = 0x7f110136;

    public static int Mb_Button_Filled = 0x7f110137;

    public static int Mb_Button_Outlined = 0x7f110138;

    public static int Mb_Button_Text = 0x7f110139;

    public static int Mb_Button_Text_Inline = 0x7f11013a;

    public static int Mb_Button_Tonal = 0x7f11013b;

    public static int Mb_CardDesc = 0x7f11013c;

    public static int Mb_CardTitle = 0x7f11013d;

    public static int Mb_Drawer_Section = 0x7f11013e;

    public static int Mb_InfoLabel = 0x7f11013f;

    public static int Mb_InfoValue = 0x7f110140;

    public static int Mb_MonoBlock = 0x7f110141;

    public static int Mb_Page_Card = 0x7f110142;

    public static int Mb_Page_CardBody = 0x7f110145;

    public static int Mb_Page_Card_Accent = 0x7f110143;

    public static int Mb_Page_Card_Tonal = 0x7f110144;

    public static int Mb_SectionHeader = 0x7f110146;

    public static int Mb_Toolbar_Title = 0x7f110147;

    public static int ShapeAppearance_MBOS_DrawerPanel = 0x7f110180;

    public static int ThemeOverlay_MBOS_Forest = 0x7f110294;

    public static int ThemeOverlay_MBOS_Gold = 0x7f110295;

    public static int ThemeOverlay_MBOS_Indigo = 0x7f110296;

    public static int ThemeOverlay_MBOS_Rose = 0x7f110297;

    public static int ThemeOverlay_MBOS_Teal = 0x7f110298;

    public static int Theme_MBOS = 0x7f11023a;

    public static int Theme_MBOS_Guide = 0x7f11023b;

    public static int Theme_MBOS_Preview = 0x7f11023c;

    public static int WindowAnimation_MBOS = 0x7f110481;

    public static int WindowAnimation_MBOS_None = 0x7f110482;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] MaxWidthFrameLayout = {
      0x7f03030a
    };

    public static int MaxWidthFrameLayout_maxWidth = 0;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f130000;

    public static int pointer_accessibility_service = 0x7f130001;
  }
}
