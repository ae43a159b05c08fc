/*
 * Holds 1041 named int constants, each with its own value, so other code can name an entry instead
 * of writing a raw number. The fields are static final and set from hex literals, so they are
 * compile-time constants: they need no instance, no set-up call and no order of use. The values
 * all share the upper half 0x7f0a. They count up by exactly one from 0x7f0a0000 to 0x7f0a0410, in
 * the order the names are listed. That order is ascending character-code order of the names, so an
 * entry's value follows from where its name sorts, not from any number inside the name.
 */
package com.dranetor.app;

/**
 * The class is final and declares only static fields, so no subclass can add to it and no object
 * of it carries state. Each field is a constant variable, so any Java class that reads one gets
 * the literal value fixed when that class is compiled. If a value here changes, every reader must
 * be rebuilt, or it keeps the old number. The constants can also serve as switch case labels. This
 * works only while no two names share a value, because a switch holding two equal case constants
 * does not compile.
 */
public final class ResourceIds {
  /**
   * The first entry, at position zero, holds the base value 0x7f0a0000, which is 127 × 16777216 +
   * 10 × 65536 = 2131361792 in decimal. The top byte 0x7f is below 0x80, so every value in the
   * class is a positive int. Signed comparison of two constants therefore agrees with their hex
   * order and with the order of their names.
   */
  public static final int ALT = 0x7f0a0000;

  /**
   * The constant at position k, counting from zero, holds 0x7f0a0000 + k, so this second entry is
   * 0x7f0a0001. Inserting a name anywhere except the end would push the value of every later name
   * up by one.
   */
  public static final int BOTTOM_END = 0x7f0a0001;

  /**
   * BOTTOM_END comes before BOTTOM_START because the names first differ at 'E' (0x45) against 'S'
   * (0x53). The lower character code sorts first and takes the lower value, 0x7f0a0001 against
   * 0x7f0a0002.
   */
  public static final int BOTTOM_START = 0x7f0a0002;

  /**
   * The names in capital letters come before all the lowercase ones. Capitals occupy character
   * codes 0x41 to 0x5A, below lowercase 0x61 to 0x7A, so 'C' here sorts before any name that
   * starts with a lowercase letter.
   */
  public static final int CTRL = 0x7f0a0003;

  public static final int FUNCTION = 0x7f0a0004;

  public static final int META = 0x7f0a0005;

  public static final int NO_DEBUG = 0x7f0a0006;

  public static final int SHIFT = 0x7f0a0007;

  /**
   * SHIFT (0x7f0a0007) sorts before SHOW_ALL (0x7f0a0008) because 'I' is below 'O'. Within the
   * SHOW_ group, "SHOW_PA" sorts before "SHOW_PR", so SHOW_PATH gets 0x7f0a0009 and SHOW_PROGRESS
   * gets 0x7f0a000a.
   */
  public static final int SHOW_ALL = 0x7f0a0008;

  public static final int SHOW_PATH = 0x7f0a0009;

  public static final int SHOW_PROGRESS = 0x7f0a000a;

  public static final int SYM = 0x7f0a000b;

  public static final int TOP_END = 0x7f0a000c;

  /**
   * TOP_START is the last capital-letter name, at position 13 (0x0d), which makes it the
   * fourteenth entry. The capital group therefore fills values 0x7f0a0000 through 0x7f0a000d.
   */
  public static final int TOP_START = 0x7f0a000d;

  /**
   * The first lowercase name sits at position 14, so its value is 0x7f0a0000 + 0x0e = 0x7f0a000e.
   * Its name sorts below "accessibility" because 'e' (0x65) at the third character is below 's'
   * (0x73).
   */
  public static final int accelerate = 0x7f0a000e;

  /**
   * accessibility_action_clickable_span sorts ahead of the accessibility_custom_action_ names
   * because they first differ at 'a' against 'c'. It takes 0x7f0a000f, just before that numbered
   * run begins.
   */
  public static final int accessibility_action_clickable_span = 0x7f0a000f;

  /**
   * The numbered names accessibility_custom_action_0 through _31 fill 32 consecutive values, from
   * 0x7f0a0010 (16) to 0x7f0a002f (47). Their order is by character, not by number, so the value
   * of one action cannot be found by adding its number to the value of _0.
   */
  public static final int accessibility_custom_action_0 = 0x7f0a0010;

  public static final int accessibility_custom_action_1 = 0x7f0a0011;

  /**
   * Number 10 comes right after number 1 because "_1" is a prefix of "_10", and a shorter prefix
   * sorts first. For example, 0x7f0a0010 + 2 gives 0x7f0a0012, which is this _10 entry and not _2.
   */
  public static final int accessibility_custom_action_10 = 0x7f0a0012;

  public static final int accessibility_custom_action_11 = 0x7f0a0013;

  public static final int accessibility_custom_action_12 = 0x7f0a0014;

  public static final int accessibility_custom_action_13 = 0x7f0a0015;

  public static final int accessibility_custom_action_14 = 0x7f0a0016;

  public static final int accessibility_custom_action_15 = 0x7f0a0017;

  public static final int accessibility_custom_action_16 = 0x7f0a0018;

  public static final int accessibility_custom_action_17 = 0x7f0a0019;

  public static final int accessibility_custom_action_18 = 0x7f0a001a;

  public static final int accessibility_custom_action_19 = 0x7f0a001b;

  /**
   * Action 2 lands at 0x7f0a001c (28), after _10 through _19 have taken 0x12 to 0x1b. The
   * character '2' sorts only after every name that continues "_1".
   */
  public static final int accessibility_custom_action_2 = 0x7f0a001c;

  public static final int accessibility_custom_action_20 = 0x7f0a001d;

  public static final int accessibility_custom_action_21 = 0x7f0a001e;

  public static final int accessibility_custom_action_22 = 0x7f0a001f;

  public static final int accessibility_custom_action_23 = 0x7f0a0020;

  public static final int accessibility_custom_action_24 = 0x7f0a0021;

  public static final int accessibility_custom_action_25 = 0x7f0a0022;

  public static final int accessibility_custom_action_26 = 0x7f0a0023;

  public static final int accessibility_custom_action_27 = 0x7f0a0024;

  public static final int accessibility_custom_action_28 = 0x7f0a0025;

  public static final int accessibility_custom_action_29 = 0x7f0a0026;

  /**
   * Action 3 follows _29 (0x7f0a0026) and takes 0x7f0a0027. "_3" sorts after every "_2…" name for
   * the same reason that "_2" sorts after every "_1…" name.
   */
  public static final int accessibility_custom_action_3 = 0x7f0a0027;

  public static final int accessibility_custom_action_30 = 0x7f0a0028;

  public static final int accessibility_custom_action_31 = 0x7f0a0029;

  public static final int accessibility_custom_action_4 = 0x7f0a002a;

  public static final int accessibility_custom_action_5 = 0x7f0a002b;

  public static final int accessibility_custom_action_6 = 0x7f0a002c;

  public static final int accessibility_custom_action_7 = 0x7f0a002d;

  public static final int accessibility_custom_action_8 = 0x7f0a002e;

  /**
   * Action 9 holds the highest value of the numbered run, 0x7f0a002f. The digit '9' sorts after
   * '3'; "_30" and "_31" sort right after "_3"; and '4' through '9' follow in turn.
   */
  public static final int accessibility_custom_action_9 = 0x7f0a002f;

  public static final int action_arrow = 0x7f0a0030;

  /**
   * action_bar (0x7f0a0031) sorts before action_bar_activity_content (0x7f0a0032) because a name
   * that is a full prefix of another always comes first. The same rule places action_bar_container
   * through action_bar_title right after it.
   */
  public static final int action_bar = 0x7f0a0031;

  public static final int action_bar_activity_content = 0x7f0a0032;

  public static final int action_bar_container = 0x7f0a0033;

  public static final int action_bar_root = 0x7f0a0034;

  public static final int action_bar_spinner = 0x7f0a0035;

  public static final int action_bar_subtitle = 0x7f0a0036;

  public static final int action_bar_title = 0x7f0a0037;

  public static final int action_container = 0x7f0a0038;

  public static final int action_context_bar = 0x7f0a0039;

  public static final int action_divider = 0x7f0a003a;

  public static final int action_icon = 0x7f0a003b;

  public static final int action_image = 0x7f0a003c;

  public static final int action_list = 0x7f0a003d;

  public static final int action_menu_divider = 0x7f0a003e;

  public static final int action_menu_presenter = 0x7f0a003f;

  public static final int action_mode_bar = 0x7f0a0040;

  public static final int action_mode_bar_stub = 0x7f0a0041;

  public static final int action_mode_close_button = 0x7f0a0042;

  public static final int action_subtext = 0x7f0a0043;

  public static final int action_text = 0x7f0a0044;

  /**
   * actions (0x7f0a0045) comes after every action_ name, ending with action_text at 0x7f0a0044,
   * because '_' is 0x5F and 's' is 0x73. Any name that continues a shared stem with an underscore
   * therefore sorts before one that continues it with a lowercase letter.
   */
  public static final int actions = 0x7f0a0045;

  public static final int activate_button = 0x7f0a0046;

  public static final int activity_chooser_view_content = 0x7f0a0047;

  /**
   * add (0x7f0a0048) sorts ahead of every longer name that begins with it, because it is a prefix
   * of each of them.
   */
  public static final int add = 0x7f0a0048;

  /**
   * addCardFragment (0x7f0a0049) and addCardHolderInfoFragment (0x7f0a004a) come before
   * add_temp_address (0x7f0a004b) because 'C' (0x43) is below '_' (0x5F). A capital letter at the
   * split point sorts before an underscore, and both sort before a lowercase letter.
   */
  public static final int addCardFragment = 0x7f0a0049;

  public static final int addCardHolderInfoFragment = 0x7f0a004a;

  public static final int add_temp_address = 0x7f0a004b;

  public static final int address_container = 0x7f0a004c;

  public static final int address_text = 0x7f0a004d;

  public static final int address_title = 0x7f0a004e;

  public static final int adjust_height = 0x7f0a004f;

  public static final int adjust_width = 0x7f0a0050;

  public static final int alertTitle = 0x7f0a0051;

  public static final int aligned = 0x7f0a0052;

  public static final int all = 0x7f0a0053;

  public static final int allow_notification = 0x7f0a0054;

  public static final int always = 0x7f0a0055;

  public static final int amount = 0x7f0a0056;

  public static final int amountInputFragment = 0x7f0a0057;

  public static final int amount_layout = 0x7f0a0058;

  public static final int amount_text = 0x7f0a0059;

  public static final int angry_bg = 0x7f0a005a;

  public static final int angry_smiley = 0x7f0a005b;

  public static final int animateToEnd = 0x7f0a005c;

  public static final int animateToStart = 0x7f0a005d;

  public static final int animation = 0x7f0a005e;

  public static final int answerIntroFragment = 0x7f0a005f;

  public static final int answerSentFragment = 0x7f0a0060;

  public static final int answer_list = 0x7f0a0061;

  public static final int answer_text = 0x7f0a0062;

  public static final int app_bar = 0x7f0a0063;

  public static final int apply_button = 0x7f0a0064;

  public static final int areaCode = 0x7f0a0065;

  public static final int arrow = 0x7f0a0066;

  public static final int arrow_icon = 0x7f0a0067;

  public static final int asConfigured = 0x7f0a0068;

  public static final int async = 0x7f0a0069;

  /**
   * auto (0x7f0a006a) leads its group. autoComplete, autoCompleteToEnd, autoCompleteToStart and
   * autoFocus follow at 0x6b to 0x6e, ordered by 'C' below 'F' and then 'E' below 'S' at the later
   * split.
   */
  public static final int auto = 0x7f0a006a;

  public static final int autoComplete = 0x7f0a006b;

  public static final int autoCompleteToEnd = 0x7f0a006c;

  public static final int autoCompleteToStart = 0x7f0a006d;

  public static final int autoFocus = 0x7f0a006e;

  public static final int available_balance = 0x7f0a006f;

  public static final int back = 0x7f0a0070;

  public static final int balanceCell = 0x7f0a0071;

  public static final int balanceSelectionFragment = 0x7f0a0072;

  public static final int balance_amount = 0x7f0a0073;

  public static final int balance_euro = 0x7f0a0074;

  public static final int balance_label = 0x7f0a0075;

  public static final int balance_list = 0x7f0a0076;

  public static final int barrier = 0x7f0a0077;

  public static final int baseline = 0x7f0a0078;

  public static final int bch_container = 0x7f0a0079;

  public static final int beginning = 0x7f0a007a;

  public static final int bg_spacer = 0x7f0a007b;

  public static final int bill_button = 0x7f0a007c;

  /**
   * Each value here again equals the base plus the entry's position. blocking is at position 0x7d
   * = 125, so its decimal value is 2131361792 + 125 = 2131361917.
   */
  public static final int blocking = 0x7f0a007d;

  public static final int border = 0x7f0a007e;

  public static final int bottom = 0x7f0a007f;

  public static final int bottom_nav = 0x7f0a0080;

  public static final int bottom_nav_container = 0x7f0a0081;

  public static final int bottom_to_top = 0x7f0a0082;

  public static final int bounce = 0x7f0a0083;

  public static final int btc_earned = 0x7f0a0084;

  public static final int btn_close = 0x7f0a0085;

  public static final int btn_continue = 0x7f0a0086;

  public static final int btn_filter = 0x7f0a0087;

  public static final int btn_finish = 0x7f0a0088;

  public static final int btn_flash = 0x7f0a0089;

  public static final int btn_invite_friends = 0x7f0a008a;

  public static final int btn_rank2 = 0x7f0a008b;

  public static final int buttonPanel = 0x7f0a008c;

  public static final int button_claim = 0x7f0a008d;

  public static final int button_claim_later = 0x7f0a008e;

  public static final int button_copy = 0x7f0a008f;

  public static final int button_drawable = 0x7f0a0090;

  public static final int button_spacer = 0x7f0a0091;

  public static final int button_text = 0x7f0a0092;

  public static final int buyCryptoErrorFragment = 0x7f0a0093;

  public static final int buy_button = 0x7f0a0094;

  public static final int buy_crypto_button = 0x7f0a0095;

  public static final int buy_crypto_flow = 0x7f0a0096;

  /**
   * camera1, camera2, cameraFragment, camera_button and camera_view take 0x97 through 0x9b in that
   * order. Digits (0x30 to 0x39) sort below capitals, capitals below '_', and '_' below lowercase
   * letters.
   */
  public static final int camera1 = 0x7f0a0097;

  public static final int camera2 = 0x7f0a0098;

  public static final int cameraFragment = 0x7f0a0099;

  public static final int camera_button = 0x7f0a009a;

  public static final int camera_view = 0x7f0a009b;

  public static final int cancel = 0x7f0a009c;

  public static final int cancel_button = 0x7f0a009d;

  public static final int captureProcessingBuyFragment = 0x7f0a009e;

  public static final int captureProcessingFragment = 0x7f0a009f;

  public static final int card3DSecureWebviewFragment = 0x7f0a00a0;

  public static final int cardDepositConfirmationFragment = 0x7f0a00a1;

  public static final int cardDepositStatusFragment = 0x7f0a00a2;

  public static final int cardDepositSuccessFragment = 0x7f0a00a3;

  public static final int cardInfoFragment = 0x7f0a00a4;

  public static final int card_added_info = 0x7f0a00a5;

  public static final int card_disclaimer = 0x7f0a00a6;

  public static final int card_flow = 0x7f0a00a7;

  public static final int card_icon = 0x7f0a00a8;

  public static final int card_info_text = 0x7f0a00a9;

  public static final int card_number = 0x7f0a00aa;

  public static final int category_icon = 0x7f0a00ab;

  public static final int category_list = 0x7f0a00ac;

  public static final int category_name = 0x7f0a00ad;

  public static final int category_title = 0x7f0a00ae;

  /**
   * The cc_ names fill 0x7f0a00af through 0x7f0a00bf, ahead of center at 0x7f0a00c0. "cc" sorts
   * before "ce" because 'c' (0x63) is below 'e' (0x65).
   */
  public static final int cc_button = 0x7f0a00af;

  public static final int cc_cvv = 0x7f0a00b0;

  public static final int cc_cvv_info = 0x7f0a00b1;

  public static final int cc_cvv_layout = 0x7f0a00b2;

  public static final int cc_date = 0x7f0a00b3;

  public static final int cc_date_error = 0x7f0a00b4;

  public static final int cc_date_layout = 0x7f0a00b5;

  public static final int cc_deposit_container = 0x7f0a00b6;

  public static final int cc_deposit_nav = 0x7f0a00b7;

  public static final int cc_first_name = 0x7f0a00b8;

  public static final int cc_icon = 0x7f0a00b9;

  public static final int cc_last_name = 0x7f0a00ba;

  public static final int cc_name = 0x7f0a00bb;

  public static final int cc_name_layout = 0x7f0a00bc;

  public static final int cc_number = 0x7f0a00bd;

  public static final int cc_number_error = 0x7f0a00be;

  public static final int cc_number_layout = 0x7f0a00bf;

  public static final int center = 0x7f0a00c0;

  public static final int center_horizontal = 0x7f0a00c1;

  public static final int center_vertical = 0x7f0a00c2;

  public static final int chain = 0x7f0a00c3;

  public static final int chains = 0x7f0a00c4;

  public static final int charging_value = 0x7f0a00c5;

  public static final int checkImageFragment = 0x7f0a00c6;

  public static final int checkbox = 0x7f0a00c7;

  public static final int checkbox_bg = 0x7f0a00c8;

  public static final int checked = 0x7f0a00c9;

  /**
   * chip (0x7f0a00ca) is followed by chip1, chip2 and chip3 (0xcb to 0xcd), and then by chip_group
   * (0xce), because digits sort below '_'.
   */
  public static final int chip = 0x7f0a00ca;

  public static final int chip1 = 0x7f0a00cb;

  public static final int chip2 = 0x7f0a00cc;

  public static final int chip3 = 0x7f0a00cd;

  public static final int chip_group = 0x7f0a00ce;

  public static final int chronometer = 0x7f0a00cf;

  public static final int city_input = 0x7f0a00d0;

  public static final int claim_button = 0x7f0a00d1;

  public static final int claim_container = 0x7f0a00d2;

  public static final int claim_info_text = 0x7f0a00d3;

  public static final int claim_more_button = 0x7f0a00d4;

  public static final int claim_more_title = 0x7f0a00d5;

  public static final int claim_text = 0x7f0a00d6;

  public static final int claimed_eli_amount = 0x7f0a00d7;

  public static final int claimed_reward = 0x7f0a00d8;

  public static final int claimed_store_name = 0x7f0a00d9;

  public static final int clear_search = 0x7f0a00da;

  public static final int clear_text = 0x7f0a00db;

  public static final int clip_horizontal = 0x7f0a00dc;

  public static final int clip_vertical = 0x7f0a00dd;

  public static final int close = 0x7f0a00de;

  public static final int close_button = 0x7f0a00df;

  public static final int close_icon = 0x7f0a00e0;

  public static final int cloudy = 0x7f0a00e1;

  public static final int coin_icon = 0x7f0a00e2;

  public static final int collapseActionView = 0x7f0a00e3;

  public static final int color = 0x7f0a00e4;

  public static final int column = 0x7f0a00e5;

  public static final int column_reverse = 0x7f0a00e6;

  public static final int confirm_button = 0x7f0a00e7;

  public static final int confirmationFragment = 0x7f0a00e8;

  public static final int constraintLayout = 0x7f0a00e9;

  /**
   * container (0x7f0a00ea) and container1 (0x7f0a00eb) are separate entries one apart. Code that
   * picks either name refers to a different value, even though the names differ by a single digit.
   */
  public static final int container = 0x7f0a00ea;

  public static final int container1 = 0x7f0a00eb;

  public static final int content = 0x7f0a00ec;

  public static final int contentPanel = 0x7f0a00ed;

  public static final int coordinator = 0x7f0a00ee;

  public static final int copy_button = 0x7f0a00ef;

  public static final int copy_button_container = 0x7f0a00f0;

  public static final int copy_info_button = 0x7f0a00f1;

  public static final int cos = 0x7f0a00f2;

  public static final int country = 0x7f0a00f3;

  /**
   * countryPickerFragment (0x7f0a00f4) and countryPickerFragment2 (0x7f0a00f5) are distinct
   * constants. The trailing 2 only makes the second name sort directly after the first, ahead of
   * country_input at 0x7f0a00f6.
   */
  public static final int countryPickerFragment = 0x7f0a00f4;

  public static final int countryPickerFragment2 = 0x7f0a00f5;

  public static final int country_input = 0x7f0a00f6;

  public static final int country_list = 0x7f0a00f7;

  public static final int createAccount = 0x7f0a00f8;

  public static final int creditCardAmountFragment = 0x7f0a00f9;

  public static final int crypto_address = 0x7f0a00fa;

  public static final int crypto_amount = 0x7f0a00fb;

  public static final int crypto_currency_list = 0x7f0a00fc;

  public static final int crypto_display = 0x7f0a00fd;

  public static final int crypto_icon = 0x7f0a00fe;

  /**
   * crypto_input_display is at position 255, giving 0x7f0a00ff. The next entry at position 256
   * rolls the low part over to 0x0100.
   */
  public static final int crypto_input_display = 0x7f0a00ff;

  /**
   * crypto_layout, at position 256, is 0x7f0a0100, which is 2131362048 in decimal. The count
   * carries into the third hex digit with no gap, so 0x00ff is still followed by exactly one more.
   */
  public static final int crypto_layout = 0x7f0a0100;

  public static final int crypto_list = 0x7f0a0101;

  public static final int crypto_value = 0x7f0a0102;

  public static final int currencyAmountSelectFragment = 0x7f0a0103;

  public static final int currencyId = 0x7f0a0104;

  public static final int currencyName = 0x7f0a0105;

  public static final int currencyPickerFragment = 0x7f0a0106;

  public static final int currency_balance = 0x7f0a0107;

  public static final int currency_big_icon = 0x7f0a0108;

  public static final int currency_button = 0x7f0a0109;

  public static final int currency_code = 0x7f0a010a;

  public static final int currency_euro_balance = 0x7f0a010b;

  public static final int currency_icon = 0x7f0a010c;

  public static final int currency_list = 0x7f0a010d;

  public static final int currency_list_bg = 0x7f0a010e;

  public static final int currency_list_title = 0x7f0a010f;

  public static final int currency_list_top_border = 0x7f0a0110;

  public static final int currency_name = 0x7f0a0111;

  public static final int currency_percent = 0x7f0a0112;

  public static final int currency_trend_arrow = 0x7f0a0113;

  public static final int currency_value = 0x7f0a0114;

  public static final int current_password = 0x7f0a0115;

  public static final int current_password_switcher = 0x7f0a0116;

  public static final int custom = 0x7f0a0117;

  public static final int customPanel = 0x7f0a0118;

  public static final int cut = 0x7f0a0119;

  public static final int cutout = 0x7f0a011a;

  public static final int cvv_info_button = 0x7f0a011b;

  public static final int dark = 0x7f0a011c;

  public static final int dashboard_button = 0x7f0a011d;

  public static final int data_container = 0x7f0a011e;

  public static final int data_label = 0x7f0a011f;

  public static final int date = 0x7f0a0120;

  public static final int date_picker_actions = 0x7f0a0121;

  public static final int date_text = 0x7f0a0122;

  public static final int date_title = 0x7f0a0123;

  public static final int day_label = 0x7f0a0124;

  public static final int daylight = 0x7f0a0125;

  public static final int decelerate = 0x7f0a0126;

  public static final int decelerateAndComplete = 0x7f0a0127;

  public static final int decor_content_parent = 0x7f0a0128;

  public static final int default_activity_button = 0x7f0a0129;

  /**
   * deltaRelative (0x7f0a012a) follows default_activity_button (0x7f0a0129) because "def" sorts
   * before "del" on 'f' (0x66) against 'l' (0x6c).
   */
  public static final int deltaRelative = 0x7f0a012a;

  public static final int deposit_amount = 0x7f0a012b;

  public static final int deposit_button = 0x7f0a012c;

  public static final int deposit_date = 0x7f0a012d;

  public static final int deposit_icon = 0x7f0a012e;

  public static final int deposit_time = 0x7f0a012f;

  public static final int deposit_total = 0x7f0a0130;

  public static final int description = 0x7f0a0131;

  public static final int design_bottom_sheet = 0x7f0a0132;

  public static final int design_menu_item_action_area = 0x7f0a0133;

  public static final int design_menu_item_action_area_stub = 0x7f0a0134;

  public static final int design_menu_item_text = 0x7f0a0135;

  public static final int design_navigation_view = 0x7f0a0136;

  public static final int deviceDefault = 0x7f0a0137;

  public static final int dialog_button = 0x7f0a0138;

  public static final int dimensions = 0x7f0a0139;

  public static final int direct = 0x7f0a013a;

  public static final int disableHome = 0x7f0a013b;

  public static final int divider = 0x7f0a013c;

  public static final int divider_vertical = 0x7f0a013d;

  public static final int document_flow = 0x7f0a013e;

  public static final int document_idcard = 0x7f0a013f;

  public static final int document_image = 0x7f0a0140;

  public static final int document_img = 0x7f0a0141;

  public static final int document_list = 0x7f0a0142;

  public static final int document_name = 0x7f0a0143;

  public static final int document_passport = 0x7f0a0144;

  public static final int done_button = 0x7f0a0145;

  public static final int dragDown = 0x7f0a0146;

  public static final int dragLeft = 0x7f0a0147;

  public static final int dragRight = 0x7f0a0148;

  public static final int dragUp = 0x7f0a0149;

  /**
   * draw3x3, draw4x4 and drawPhi take 0x14a, 0x14b and 0x14c. '3' and '4' are digits below 'P', so
   * the numbered names come before the one with a capital.
   */
  public static final int draw3x3 = 0x7f0a014a;

  public static final int draw4x4 = 0x7f0a014b;

  public static final int drawPhi = 0x7f0a014c;

  public static final int drawable_left = 0x7f0a014d;

  public static final int drawable_right = 0x7f0a014e;

  public static final int drop = 0x7f0a014f;

  public static final int dropdown_menu = 0x7f0a0150;

  public static final int earned_eli_text = 0x7f0a0151;

  public static final int easeIn = 0x7f0a0152;

  public static final int easeInOut = 0x7f0a0153;

  public static final int easeOut = 0x7f0a0154;

  public static final int edit_query = 0x7f0a0155;

  public static final int elevated_view = 0x7f0a0156;

  public static final int eli_amount = 0x7f0a0157;

  public static final int eli_earned = 0x7f0a0158;

  public static final int eli_lost = 0x7f0a0159;

  /**
   * elly_message (0x7f0a015a) and elly_message2 (0x7f0a015b) are adjacent because the second name
   * only adds a trailing digit to the first.
   */
  public static final int elly_message = 0x7f0a015a;

  public static final int elly_message2 = 0x7f0a015b;

  public static final int email = 0x7f0a015c;

  public static final int email_input = 0x7f0a015d;

  public static final int email_input_layout = 0x7f0a015e;

  public static final int email_layout = 0x7f0a015f;

  public static final int email_text = 0x7f0a0160;

  public static final int enable_camera = 0x7f0a0161;

  public static final int end = 0x7f0a0162;

  public static final int enterAlways = 0x7f0a0163;

  public static final int enterAlwaysCollapsed = 0x7f0a0164;

  public static final int errorFragment = 0x7f0a0165;

  public static final int error_container = 0x7f0a0166;

  public static final int error_icon = 0x7f0a0167;

  public static final int error_message = 0x7f0a0168;

  public static final int error_price = 0x7f0a0169;

  public static final int error_text = 0x7f0a016a;

  public static final int et_country = 0x7f0a016b;

  public static final int et_phone_number = 0x7f0a016c;

  public static final int et_verification_code = 0x7f0a016d;

  /**
   * eur_label (0x7f0a016e) comes before euro_amount (0x7f0a016f) because '_' (0x5F) sorts below
   * 'o' (0x6F) at the fourth character.
   */
  public static final int eur_label = 0x7f0a016e;

  public static final int euro_amount = 0x7f0a016f;

  public static final int euro_token_amount = 0x7f0a0170;

  public static final int euro_token_container = 0x7f0a0171;

  public static final int euro_token_fee_amount = 0x7f0a0172;

  public static final int euro_token_fee_info = 0x7f0a0173;

  public static final int euro_token_selected_indicator = 0x7f0a0174;

  public static final int euro_token_selected_indicator_container = 0x7f0a0175;

  public static final int euro_token_subtext = 0x7f0a0176;

  public static final int euro_token_text = 0x7f0a0177;

  public static final int exchangePaymentMethodFragment = 0x7f0a0178;

  public static final int exchangeSuccessFragment = 0x7f0a0179;

  public static final int exclamation = 0x7f0a017a;

  public static final int exitUntilCollapsed = 0x7f0a017b;

  public static final int expand_activities_button = 0x7f0a017c;

  public static final int expanded_menu = 0x7f0a017d;

  public static final int expired_border = 0x7f0a017e;

  public static final int expired_container = 0x7f0a017f;

  public static final int expired_icon = 0x7f0a0180;

  public static final int exposureCorrection = 0x7f0a0181;

  public static final int fab_layout = 0x7f0a0182;

  public static final int fade = 0x7f0a0183;

  public static final int favorites_icon = 0x7f0a0184;

  public static final int fee_amount = 0x7f0a0185;

  public static final int fee_description = 0x7f0a0186;

  public static final int fee_info = 0x7f0a0187;

  public static final int fee_list = 0x7f0a0188;

  public static final int fee_name = 0x7f0a0189;

  public static final int fee_text = 0x7f0a018a;

  public static final int fiat_amount = 0x7f0a018b;

  public static final int fiat_display = 0x7f0a018c;

  public static final int fill = 0x7f0a018d;

  public static final int fill_horizontal = 0x7f0a018e;

  public static final int fill_vertical = 0x7f0a018f;

  public static final int filled = 0x7f0a0190;

  public static final int filterControl1 = 0x7f0a0191;

  public static final int filterControl2 = 0x7f0a0192;

  public static final int filter_button = 0x7f0a0193;

  public static final int filter_container = 0x7f0a0194;

  public static final int filter_name = 0x7f0a0195;

  public static final int fingerprint_description = 0x7f0a0196;

  public static final int fingerprint_error = 0x7f0a0197;

  public static final int fingerprint_icon = 0x7f0a0198;

  public static final int fingerprint_subtitle = 0x7f0a0199;

  public static final int finish_button = 0x7f0a019a;

  public static final int fitToContents = 0x7f0a019b;

  public static final int fixed = 0x7f0a019c;

  public static final int flash_button = 0x7f0a019d;

  public static final int flex_end = 0x7f0a019e;

  public static final int flex_start = 0x7f0a019f;

  public static final int flip = 0x7f0a01a0;

  public static final int fluorescent = 0x7f0a01a1;

  public static final int focusMarkerContainer = 0x7f0a01a2;

  public static final int focusMarkerFill = 0x7f0a01a3;

  public static final int focus_thief = 0x7f0a01a4;

  public static final int forever = 0x7f0a01a5;

  public static final int forgot_button = 0x7f0a01a6;

  public static final int form_container = 0x7f0a01a7;

  public static final int fragment_container_view_tag = 0x7f0a01a8;

  public static final int friend_reward_text = 0x7f0a01a9;

  public static final int front = 0x7f0a01aa;

  public static final int gdpr_info = 0x7f0a01ab;

  public static final int gdpr_link = 0x7f0a01ac;

  public static final int gdpr_text = 0x7f0a01ad;

  public static final int gdpr_title = 0x7f0a01ae;

  public static final int get = 0x7f0a01af;

  public static final int ghost_view = 0x7f0a01b0;

  public static final int ghost_view_holder = 0x7f0a01b1;

  public static final int glSurface = 0x7f0a01b2;

  public static final int gl_surface_view = 0x7f0a01b3;

  public static final int glide_custom_view_target_tag = 0x7f0a01b4;

  public static final int goc_gift_container = 0x7f0a01b5;

  public static final int gone = 0x7f0a01b6;

  public static final int graph = 0x7f0a01b7;

  public static final int graph_wrap = 0x7f0a01b8;

  public static final int group_container = 0x7f0a01b9;

  public static final int group_divider = 0x7f0a01ba;

  public static final int groups = 0x7f0a01bb;

  public static final int guide = 0x7f0a01bc;

  public static final int guideline2 = 0x7f0a01bd;

  /**
   * h263 (0x7f0a01be) and h264 (0x7f0a01bf) are ordered by their last digit, '3' below '4'. The
   * value does not encode the number in the name.
   */
  public static final int h263 = 0x7f0a01be;

  public static final int h264 = 0x7f0a01bf;

  public static final int happy_bg = 0x7f0a01c0;

  public static final int happy_smiley = 0x7f0a01c1;

  public static final int header_bg = 0x7f0a01c2;

  public static final int hideable = 0x7f0a01c3;

  public static final int home = 0x7f0a01c4;

  public static final int homeAsUp = 0x7f0a01c5;

  public static final int horizontal = 0x7f0a01c6;

  public static final int howto_button = 0x7f0a01c7;

  public static final int hybrid = 0x7f0a01c8;

  public static final int ic_card = 0x7f0a01c9;

  public static final int ic_temple = 0x7f0a01ca;

  public static final int icon = 0x7f0a01cb;

  public static final int icon_friend = 0x7f0a01cc;

  public static final int icon_group = 0x7f0a01cd;

  public static final int icon_only = 0x7f0a01ce;

  public static final int id_description = 0x7f0a01cf;

  public static final int id_number = 0x7f0a01d0;

  public static final int ifRoom = 0x7f0a01d1;

  public static final int ignore = 0x7f0a01d2;

  /**
   * image (0x7f0a01d3), imageView (0x7f0a01d4), imageView2 (0x7f0a01d5) and image_view
   * (0x7f0a01d9) all hold different values. Two names that differ only by case style or an
   * underscore are not interchangeable.
   */
  public static final int image = 0x7f0a01d3;

  public static final int imageView = 0x7f0a01d4;

  public static final int imageView2 = 0x7f0a01d5;

  public static final int image_container = 0x7f0a01d6;

  public static final int image_divider = 0x7f0a01d7;

  public static final int image_plane = 0x7f0a01d8;

  public static final int image_view = 0x7f0a01d9;

  public static final int img_container = 0x7f0a01da;

  public static final int in_app_button = 0x7f0a01db;

  public static final int incandescent = 0x7f0a01dc;

  public static final int indicator = 0x7f0a01dd;

  public static final int indicator_bg = 0x7f0a01de;

  public static final int info = 0x7f0a01df;

  public static final int info_icon = 0x7f0a01e0;

  public static final int info_text = 0x7f0a01e1;

  public static final int input_cancel_button = 0x7f0a01e2;

  public static final int input_confirm_button = 0x7f0a01e3;

  public static final int instant_buy_slider = 0x7f0a01e4;

  public static final int invisible = 0x7f0a01e5;

  public static final int invite_reward_button = 0x7f0a01e6;

  public static final int italic = 0x7f0a01e7;

  public static final int item_indicator = 0x7f0a01e8;

  public static final int item_list = 0x7f0a01e9;

  public static final int item_touch_helper_previous_elevation = 0x7f0a01ea;

  public static final int iwant_text = 0x7f0a01eb;

  public static final int jumpToEnd = 0x7f0a01ec;

  public static final int jumpToStart = 0x7f0a01ed;

  public static final int keep_button = 0x7f0a01ee;

  /**
   * The camel-case kyc names (0x1ef to 0x1f5) precede kyc_id_flow, kyc_nav and kyc_new_nav (0x1f6
   * to 0x1f8). A capital after the shared stem sorts below the underscore.
   */
  public static final int kycAccountRank = 0x7f0a01ef;

  public static final int kycAddressFragment = 0x7f0a01f0;

  public static final int kycIDNumberFragment = 0x7f0a01f1;

  public static final int kycLayout = 0x7f0a01f2;

  public static final int kycStatusImage = 0x7f0a01f3;

  public static final int kycSubtitle = 0x7f0a01f4;

  public static final int kycTitle = 0x7f0a01f5;

  public static final int kyc_id_flow = 0x7f0a01f6;

  public static final int kyc_nav = 0x7f0a01f7;

  public static final int kyc_new_nav = 0x7f0a01f8;

  /**
   * label_rank1 (0x7f0a01f9) sorts before labeled (0x7f0a01fa) because "label_" and "labele"
   * differ at '_' (0x5F) against 'e' (0x65).
   */
  public static final int label_rank1 = 0x7f0a01f9;

  public static final int labeled = 0x7f0a01fa;

  public static final int language_list = 0x7f0a01fb;

  public static final int largeLabel = 0x7f0a01fc;

  public static final int later_button = 0x7f0a01fd;

  public static final int layout = 0x7f0a01fe;

  public static final int left = 0x7f0a01ff;

  public static final int left_pager_button = 0x7f0a0200;

  public static final int left_to_right = 0x7f0a0201;

  public static final int legislation_link = 0x7f0a0202;

  public static final int light = 0x7f0a0203;

  /**
   * line1 (0x7f0a0204) is followed directly by line3 (0x7f0a0205). Values follow list positions,
   * so a number absent from the names leaves no gap among the values.
   */
  public static final int line1 = 0x7f0a0204;

  public static final int line3 = 0x7f0a0205;

  public static final int linear = 0x7f0a0206;

  public static final int listMode = 0x7f0a0207;

  public static final int list_item = 0x7f0a0208;

  public static final int loadingFragment = 0x7f0a0209;

  public static final int loading_spinner = 0x7f0a020a;

  public static final int location_list = 0x7f0a020b;

  public static final int login_button = 0x7f0a020c;

  public static final int login_text = 0x7f0a020d;

  public static final int logout_btn = 0x7f0a020e;

  public static final int logout_text = 0x7f0a020f;

  public static final int loyalty = 0x7f0a0210;

  public static final int mail_button = 0x7f0a0211;

  public static final int mail_client_button = 0x7f0a0212;

  public static final int mail_text = 0x7f0a0213;

  public static final int main_button = 0x7f0a0214;

  public static final int main_container = 0x7f0a0215;

  public static final int main_content = 0x7f0a0216;

  public static final int main_fab = 0x7f0a0217;

  public static final int main_nav = 0x7f0a0218;

  public static final int main_view = 0x7f0a0219;

  public static final int market_value_text = 0x7f0a021a;

  public static final int masked = 0x7f0a021b;

  public static final int message = 0x7f0a021c;

  public static final int messageFragment = 0x7f0a021d;

  public static final int message_bch = 0x7f0a021e;

  public static final int middle = 0x7f0a021f;

  public static final int mini = 0x7f0a0220;

  public static final int mono = 0x7f0a0221;

  public static final int month_grid = 0x7f0a0222;

  public static final int month_navigation_bar = 0x7f0a0223;

  public static final int month_navigation_fragment_toggle = 0x7f0a0224;

  public static final int month_navigation_next = 0x7f0a0225;

  public static final int month_navigation_previous = 0x7f0a0226;

  public static final int month_title = 0x7f0a0227;

  public static final int more_button = 0x7f0a0228;

  public static final int motion_base = 0x7f0a0229;

  /**
   * The twenty names sharing the mtrl_ prefix sit together at 0x7f0a022a through 0x7f0a023d (0x23d
   * − 0x22a + 1 = 20). Sorting by character always groups names with a common prefix into one run.
   */
  public static final int mtrl_calendar_day_selector_frame = 0x7f0a022a;

  public static final int mtrl_calendar_days_of_week = 0x7f0a022b;

  public static final int mtrl_calendar_frame = 0x7f0a022c;

  public static final int mtrl_calendar_main_pane = 0x7f0a022d;

  public static final int mtrl_calendar_months = 0x7f0a022e;

  public static final int mtrl_calendar_selection_frame = 0x7f0a022f;

  public static final int mtrl_calendar_text_input_frame = 0x7f0a0230;

  public static final int mtrl_calendar_year_selector_frame = 0x7f0a0231;

  public static final int mtrl_card_checked_layer_id = 0x7f0a0232;

  public static final int mtrl_child_content_container = 0x7f0a0233;

  public static final int mtrl_internal_children_alpha_tag = 0x7f0a0234;

  public static final int mtrl_picker_fullscreen = 0x7f0a0235;

  public static final int mtrl_picker_header = 0x7f0a0236;

  public static final int mtrl_picker_header_selection_text = 0x7f0a0237;

  public static final int mtrl_picker_header_title_and_selection = 0x7f0a0238;

  public static final int mtrl_picker_header_toggle = 0x7f0a0239;

  public static final int mtrl_picker_text_input_date = 0x7f0a023a;

  public static final int mtrl_picker_text_input_range_end = 0x7f0a023b;

  public static final int mtrl_picker_text_input_range_start = 0x7f0a023c;

  public static final int mtrl_picker_title_text = 0x7f0a023d;

  public static final int multiply = 0x7f0a023e;

  public static final int name = 0x7f0a023f;

  public static final int name_date_layout = 0x7f0a0240;

  public static final int name_text = 0x7f0a0241;

  public static final int name_title = 0x7f0a0242;

  public static final int nav_controller_view_tag = 0x7f0a0243;

  public static final int nav_dashboard = 0x7f0a0244;

  public static final int nav_loyalty = 0x7f0a0245;

  public static final int nav_settings = 0x7f0a0246;

  public static final int nav_stores = 0x7f0a0247;

  public static final int nav_transactions = 0x7f0a0248;

  public static final int nav_view = 0x7f0a0249;

  public static final int navigation_header_container = 0x7f0a024a;

  public static final int negative_button = 0x7f0a024b;

  public static final int never = 0x7f0a024c;

  public static final int new_password = 0x7f0a024d;

  public static final int new_password_layout = 0x7f0a024e;

  public static final int new_password_switcher = 0x7f0a024f;

  public static final int newsletter_switch = 0x7f0a0250;

  public static final int newsletter_switch_text = 0x7f0a0251;

  public static final int next_button = 0x7f0a0252;

  public static final int nightlife_title = 0x7f0a0253;

  /**
   * noScroll (0x254) comes first, then no_invite_rewards, no_results and no_spots (0x255 to
   * 0x257), then none (0x258) and normal (0x259). 'S' sorts below '_', and '_' sorts below 'n' and
   * 'r'.
   */
  public static final int noScroll = 0x7f0a0254;

  public static final int no_invite_rewards = 0x7f0a0255;

  public static final int no_results = 0x7f0a0256;

  public static final int no_spots = 0x7f0a0257;

  public static final int none = 0x7f0a0258;

  public static final int normal = 0x7f0a0259;

  public static final int notification = 0x7f0a025a;

  public static final int notification_background = 0x7f0a025b;

  public static final int notification_body = 0x7f0a025c;

  public static final int notification_container = 0x7f0a025d;

  public static final int notification_list = 0x7f0a025e;

  public static final int notification_main_column = 0x7f0a025f;

  public static final int notification_main_column_container = 0x7f0a0260;

  public static final int notification_title = 0x7f0a0261;

  public static final int nowrap = 0x7f0a0262;

  public static final int numberVerificationFragment = 0x7f0a0263;

  public static final int number_text = 0x7f0a0264;

  public static final int number_title = 0x7f0a0265;

  public static final int numpad = 0x7f0a0266;

  public static final int off = 0x7f0a0267;

  public static final int ok_button = 0x7f0a0268;

  public static final int on = 0x7f0a0269;

  public static final int online_success_snack = 0x7f0a026a;

  public static final int opening_hours_arrow = 0x7f0a026b;

  public static final int opening_hours_button = 0x7f0a026c;

  public static final int outline = 0x7f0a026d;

  public static final int overlay = 0x7f0a026e;

  public static final int overlay_top = 0x7f0a026f;

  public static final int packed = 0x7f0a0270;

  public static final int pageIndicator = 0x7f0a0271;

  public static final int parallax = 0x7f0a0272;

  public static final int parent = 0x7f0a0273;

  public static final int parentPanel = 0x7f0a0274;

  public static final int parentRelative = 0x7f0a0275;

  public static final int parent_matrix = 0x7f0a0276;

  /**
   * password (0x7f0a0277) leads password_input, password_layout, password_layout_container,
   * password_switcher and password_toggle (0x278 to 0x27c). password_layout sorts before
   * password_layout_container because it is a prefix of it.
   */
  public static final int password = 0x7f0a0277;

  public static final int password_input = 0x7f0a0278;

  public static final int password_layout = 0x7f0a0279;

  public static final int password_layout_container = 0x7f0a027a;

  public static final int password_switcher = 0x7f0a027b;

  public static final int password_toggle = 0x7f0a027c;

  public static final int path = 0x7f0a027d;

  public static final int pathRelative = 0x7f0a027e;

  public static final int pay_at_badge = 0x7f0a027f;

  public static final int pay_with_elly_label = 0x7f0a0280;

  public static final int paymentFailedFragment = 0x7f0a0281;

  public static final int paymentSuccessFragment = 0x7f0a0282;

  public static final int payment_amount = 0x7f0a0283;

  public static final int payment_card_amount = 0x7f0a0284;

  public static final int payment_card_container = 0x7f0a0285;

  public static final int payment_card_fee_amount = 0x7f0a0286;

  public static final int payment_card_fee_info = 0x7f0a0287;

  public static final int payment_card_number = 0x7f0a0288;

  public static final int payment_card_text = 0x7f0a0289;

  public static final int payment_nav = 0x7f0a028a;

  public static final int payment_status = 0x7f0a028b;

  public static final int payment_type_text = 0x7f0a028c;

  public static final int peekHeight = 0x7f0a028d;

  public static final int pending_list = 0x7f0a028e;

  public static final int percent = 0x7f0a028f;

  public static final int perm_city = 0x7f0a0290;

  public static final int perm_city_layout = 0x7f0a0291;

  public static final int perm_container = 0x7f0a0292;

  public static final int perm_country = 0x7f0a0293;

  public static final int perm_country_layout = 0x7f0a0294;

  public static final int perm_street = 0x7f0a0295;

  public static final int perm_street_layout = 0x7f0a0296;

  public static final int phone_button = 0x7f0a0297;

  public static final int phone_text = 0x7f0a0298;

  public static final int phone_verification_flow = 0x7f0a0299;

  public static final int picture = 0x7f0a029a;

  public static final int pin = 0x7f0a029b;

  public static final int placeholders = 0x7f0a029c;

  public static final int position = 0x7f0a029d;

  public static final int positive_button = 0x7f0a029e;

  public static final int postLayout = 0x7f0a029f;

  public static final int previewSellFragment = 0x7f0a02a0;

  public static final int preview_button = 0x7f0a02a1;

  public static final int progress = 0x7f0a02a2;

  public static final int progress_bar = 0x7f0a02a3;

  public static final int progress_circular = 0x7f0a02a4;

  public static final int progress_horizontal = 0x7f0a02a5;

  public static final int qrCodeScannerFragment = 0x7f0a02a6;

  public static final int qr_currency_icon = 0x7f0a02a7;

  public static final int qr_cutout = 0x7f0a02a8;

  public static final int qr_icon = 0x7f0a02a9;

  public static final int qr_image = 0x7f0a02aa;

  public static final int qr_scan_text = 0x7f0a02ab;

  public static final int qrcode_button = 0x7f0a02ac;

  public static final int qrcode_image = 0x7f0a02ad;

  public static final int questionAnswerFragment = 0x7f0a02ae;

  public static final int question_text = 0x7f0a02af;

  public static final int radial = 0x7f0a02b0;

  public static final int radio = 0x7f0a02b1;

  public static final int rank2_label = 0x7f0a02b2;

  public static final int rank_text = 0x7f0a02b3;

  public static final int rate_text = 0x7f0a02b4;

  public static final int ratio = 0x7f0a02b5;

  public static final int receiptUploadedFragment = 0x7f0a02b6;

  public static final int receipt_photo_flow = 0x7f0a02b7;

  public static final int received_amount = 0x7f0a02b8;

  public static final int rectangles = 0x7f0a02b9;

  public static final int refresh_rate_text = 0x7f0a02ba;

  public static final int register_button = 0x7f0a02bb;

  public static final int remove_button = 0x7f0a02bc;

  public static final int remove_card_button = 0x7f0a02bd;

  public static final int resend_code = 0x7f0a02be;

  public static final int reset_button = 0x7f0a02bf;

  public static final int restart = 0x7f0a02c0;

  public static final int retake_button = 0x7f0a02c1;

  public static final int retry_button = 0x7f0a02c2;

  public static final int reverse = 0x7f0a02c3;

  public static final int reverseSawtooth = 0x7f0a02c4;

  public static final int reward_amount = 0x7f0a02c5;

  public static final int reward_button = 0x7f0a02c6;

  public static final int reward_img = 0x7f0a02c7;

  public static final int reward_item = 0x7f0a02c8;

  public static final int reward_list = 0x7f0a02c9;

  public static final int reward_status = 0x7f0a02ca;

  public static final int reward_text = 0x7f0a02cb;

  public static final int rewards_container = 0x7f0a02cc;

  /**
   * The four rfab__ names with a double underscore (0x2cd to 0x2d0) come before
   * rfab_content_text_tv (0x2d1). At the fifth character, '_' (0x5F) is below 'c' (0x63).
   */
  public static final int rfab__content_label_list_icon_iv = 0x7f0a02cd;

  public static final int rfab__content_label_list_label_tv = 0x7f0a02ce;

  public static final int rfab__content_label_list_root_view = 0x7f0a02cf;

  public static final int rfab__id_content_label_list_item_position = 0x7f0a02d0;

  public static final int rfab_content_text_tv = 0x7f0a02d1;

  public static final int right = 0x7f0a02d2;

  public static final int right_icon = 0x7f0a02d3;

  public static final int right_pager_button = 0x7f0a02d4;

  public static final int right_side = 0x7f0a02d5;

  public static final int right_to_left = 0x7f0a02d6;

  public static final int rounded = 0x7f0a02d7;

  public static final int row = 0x7f0a02d8;

  public static final int row_reverse = 0x7f0a02d9;

  public static final int rv_pending_rank1 = 0x7f0a02da;

  public static final int rv_pending_rank2 = 0x7f0a02db;

  public static final int rv_search_result = 0x7f0a02dc;

  public static final int satellite = 0x7f0a02dd;

  public static final int save_non_transition_alpha = 0x7f0a02de;

  public static final int save_overlay_view = 0x7f0a02df;

  public static final int sawtooth = 0x7f0a02e0;

  public static final int scale = 0x7f0a02e1;

  public static final int scale_down = 0x7f0a02e2;

  public static final int scan_button = 0x7f0a02e3;

  public static final int scan_icon = 0x7f0a02e4;

  public static final int scan_text = 0x7f0a02e5;

  public static final int screen = 0x7f0a02e6;

  /**
   * scroll (0x2e7), scrollIndicatorDown, scrollIndicatorUp, scrollView (0x2ea), scroll_view
   * (0x2eb) and scrollable (0x2ec) keep the order capital, then underscore, then lowercase.
   * scrollView and scroll_view are two distinct constants.
   */
  public static final int scroll = 0x7f0a02e7;

  public static final int scrollIndicatorDown = 0x7f0a02e8;

  public static final int scrollIndicatorUp = 0x7f0a02e9;

  public static final int scrollView = 0x7f0a02ea;

  public static final int scroll_view = 0x7f0a02eb;

  public static final int scrollable = 0x7f0a02ec;

  public static final int search_badge = 0x7f0a02ed;

  public static final int search_bar = 0x7f0a02ee;

  public static final int search_button = 0x7f0a02ef;

  public static final int search_close_btn = 0x7f0a02f0;

  public static final int search_edit_frame = 0x7f0a02f1;

  public static final int search_go_btn = 0x7f0a02f2;

  public static final int search_mag_icon = 0x7f0a02f3;

  public static final int search_message = 0x7f0a02f4;

  public static final int search_plate = 0x7f0a02f5;

  public static final int search_result = 0x7f0a02f6;

  public static final int search_src_text = 0x7f0a02f7;

  public static final int search_text = 0x7f0a02f8;

  public static final int search_text_container = 0x7f0a02f9;

  public static final int search_voice_btn = 0x7f0a02fa;

  public static final int secondary_button = 0x7f0a02fb;

  public static final int selectCurrencyFragment = 0x7f0a02fc;

  public static final int select_country_container = 0x7f0a02fd;

  public static final int select_currency_button = 0x7f0a02fe;

  public static final int select_dialog_listview = 0x7f0a02ff;

  public static final int select_title = 0x7f0a0300;

  /**
   * selected (0x7f0a0301) precedes selected_indicator (0x302) and selected_indicator_container
   * (0x303), each a prefix of the next. sellInputFragment (0x304) then sorts ahead of every sell_
   * name.
   */
  public static final int selected = 0x7f0a0301;

  public static final int selected_indicator = 0x7f0a0302;

  public static final int selected_indicator_container = 0x7f0a0303;

  public static final int sellInputFragment = 0x7f0a0304;

  public static final int sell_all_button = 0x7f0a0305;

  public static final int sell_button = 0x7f0a0306;

  public static final int sell_flow_xml = 0x7f0a0307;

  public static final int sell_half_button = 0x7f0a0308;

  public static final int sell_quarter_button = 0x7f0a0309;

  /**
   * The four send…Fragment names (0x30a to 0x30d) come before send_button (0x30e) and
   * send_flow_xml (0x30f), with the capital after "send" sorting below '_'.
   */
  public static final int sendConfirmationFragment = 0x7f0a030a;

  public static final int sendErrorFragment = 0x7f0a030b;

  public static final int sendInputFragment = 0x7f0a030c;

  public static final int sendSuccessFragment = 0x7f0a030d;

  public static final int send_button = 0x7f0a030e;

  public static final int send_flow_xml = 0x7f0a030f;

  public static final int sepa_button = 0x7f0a0310;

  public static final int separator = 0x7f0a0311;

  public static final int setting_arrow = 0x7f0a0312;

  public static final int setting_button = 0x7f0a0313;

  public static final int setting_icon = 0x7f0a0314;

  public static final int setting_name = 0x7f0a0315;

  public static final int setting_toggle = 0x7f0a0316;

  public static final int setting_value = 0x7f0a0317;

  public static final int settings_list = 0x7f0a0318;

  public static final int share_button = 0x7f0a0319;

  public static final int shortcut = 0x7f0a031a;

  public static final int showCustom = 0x7f0a031b;

  public static final int showHome = 0x7f0a031c;

  public static final int showTitle = 0x7f0a031d;

  public static final int show_button = 0x7f0a031e;

  public static final int signIn = 0x7f0a031f;

  public static final int sin = 0x7f0a0320;

  public static final int skipCollapsed = 0x7f0a0321;

  public static final int slide = 0x7f0a0322;

  public static final int smallLabel = 0x7f0a0323;

  public static final int snackbar_action = 0x7f0a0324;

  public static final int snackbar_text = 0x7f0a0325;

  public static final int snap = 0x7f0a0326;

  public static final int snapMargins = 0x7f0a0327;

  public static final int space_around = 0x7f0a0328;

  public static final int space_between = 0x7f0a0329;

  public static final int space_evenly = 0x7f0a032a;

  public static final int spacer = 0x7f0a032b;

  public static final int spline = 0x7f0a032c;

  public static final int split_action_bar = 0x7f0a032d;

  public static final int spot_info = 0x7f0a032e;

  public static final int spot_info_online = 0x7f0a032f;

  public static final int spread = 0x7f0a0330;

  public static final int spread_inside = 0x7f0a0331;

  public static final int square = 0x7f0a0332;

  public static final int src_atop = 0x7f0a0333;

  public static final int src_in = 0x7f0a0334;

  public static final int src_over = 0x7f0a0335;

  public static final int stable_currency_list = 0x7f0a0336;

  public static final int standard = 0x7f0a0337;

  public static final int star_icon = 0x7f0a0338;

  public static final int start = 0x7f0a0339;

  public static final int startHorizontal = 0x7f0a033a;

  public static final int startVertical = 0x7f0a033b;

  public static final int staticLayout = 0x7f0a033c;

  public static final int staticPostLayout = 0x7f0a033d;

  public static final int status = 0x7f0a033e;

  public static final int status_container = 0x7f0a033f;

  public static final int statusbar_background = 0x7f0a0340;

  /**
   * The twenty step names run from step0Fragment (0x7f0a0341) to step9Fragment (0x7f0a0354),
   * sorted by character. A name's step number cannot be turned into its value by arithmetic.
   */
  public static final int step0Fragment = 0x7f0a0341;

  public static final int step0Fragment2 = 0x7f0a0342;

  /**
   * step10Fragment (0x343), step11Fragment and step12Fragment come before step1Fragment (0x346),
   * because after "step1" the digits '0', '1' and '2' sort below 'F' (0x46).
   */
  public static final int step10Fragment = 0x7f0a0343;

  public static final int step11Fragment = 0x7f0a0344;

  public static final int step12Fragment = 0x7f0a0345;

  public static final int step1Fragment = 0x7f0a0346;

  public static final int step1Fragment2 = 0x7f0a0347;

  public static final int step2Fragment = 0x7f0a0348;

  public static final int step2Fragment2 = 0x7f0a0349;

  public static final int step3Fragment = 0x7f0a034a;

  public static final int step3Fragment2 = 0x7f0a034b;

  public static final int step4Fragment = 0x7f0a034c;

  public static final int step4Fragment2 = 0x7f0a034d;

  public static final int step5Fragment = 0x7f0a034e;

  public static final int step5Fragment2 = 0x7f0a034f;

  public static final int step6Fragment = 0x7f0a0350;

  public static final int step6Fragment2 = 0x7f0a0351;

  public static final int step7Fragment = 0x7f0a0352;

  public static final int step8Fragment = 0x7f0a0353;

  public static final int step9Fragment = 0x7f0a0354;

  public static final int stereo = 0x7f0a0355;

  public static final int stop = 0x7f0a0356;

  public static final int store_icon = 0x7f0a0357;

  public static final int store_image = 0x7f0a0358;

  public static final int store_list = 0x7f0a0359;

  public static final int store_location = 0x7f0a035a;

  public static final int store_location_image = 0x7f0a035b;

  public static final int store_logo = 0x7f0a035c;

  public static final int store_name = 0x7f0a035d;

  public static final int store_open_indicator = 0x7f0a035e;

  public static final int store_open_label = 0x7f0a035f;

  public static final int store_subtitle = 0x7f0a0360;

  public static final int store_title = 0x7f0a0361;

  public static final int stores_button = 0x7f0a0362;

  public static final int street_input = 0x7f0a0363;

  public static final int stretch = 0x7f0a0364;

  public static final int submenuarrow = 0x7f0a0365;

  public static final int submit_area = 0x7f0a0366;

  public static final int submit_button = 0x7f0a0367;

  public static final int subtitle = 0x7f0a0368;

  public static final int subtitle_text = 0x7f0a0369;

  public static final int success_icon = 0x7f0a036a;

  public static final int surface = 0x7f0a036b;

  public static final int surface_view = 0x7f0a036c;

  public static final int surface_view_root = 0x7f0a036d;

  public static final int swap = 0x7f0a036e;

  public static final int swipe_text = 0x7f0a036f;

  public static final int switch_button = 0x7f0a0370;

  public static final int tabMode = 0x7f0a0371;

  public static final int tab_layout = 0x7f0a0372;

  public static final int tag_accessibility_actions = 0x7f0a0373;

  public static final int tag_accessibility_clickable_spans = 0x7f0a0374;

  public static final int tag_accessibility_heading = 0x7f0a0375;

  public static final int tag_accessibility_pane_title = 0x7f0a0376;

  public static final int tag_screen_reader_focusable = 0x7f0a0377;

  public static final int tag_transition_group = 0x7f0a0378;

  public static final int tag_unhandled_key_event_manager = 0x7f0a0379;

  public static final int tag_unhandled_key_listeners = 0x7f0a037a;

  public static final int takePicture = 0x7f0a037b;

  public static final int task_text = 0x7f0a037c;

  public static final int temp_city = 0x7f0a037d;

  public static final int temp_city_layout = 0x7f0a037e;

  public static final int temp_container = 0x7f0a037f;

  public static final int temp_country = 0x7f0a0380;

  public static final int temp_country_layout = 0x7f0a0381;

  public static final int temp_street = 0x7f0a0382;

  public static final int temp_street_layout = 0x7f0a0383;

  public static final int temp_title = 0x7f0a0384;

  public static final int terrain = 0x7f0a0385;

  public static final int test_checkbox_android_button_tint = 0x7f0a0386;

  public static final int test_checkbox_app_button_tint = 0x7f0a0387;

  public static final int test_image = 0x7f0a0388;

  /**
   * text (0x389), text2, textEnd, textSpacerNoButtons, textSpacerNoTitle, textStart and textView2
   * to textView4 (up to 0x391) all precede text_container (0x392). The digit, then the capitals,
   * then '_' set that order.
   */
  public static final int text = 0x7f0a0389;

  public static final int text2 = 0x7f0a038a;

  public static final int textEnd = 0x7f0a038b;

  public static final int textSpacerNoButtons = 0x7f0a038c;

  public static final int textSpacerNoTitle = 0x7f0a038d;

  public static final int textStart = 0x7f0a038e;

  public static final int textView2 = 0x7f0a038f;

  public static final int textView3 = 0x7f0a0390;

  public static final int textView4 = 0x7f0a0391;

  public static final int text_container = 0x7f0a0392;

  public static final int text_input_end_icon = 0x7f0a0393;

  public static final int text_input_start_icon = 0x7f0a0394;

  public static final int text_minimum_ammount = 0x7f0a0395;

  /**
   * textinput_counter (0x396) follows text_minimum_ammount (0x395) because "text_" sorts before
   * "texti" on '_' (0x5F) against 'i' (0x69).
   */
  public static final int textinput_counter = 0x7f0a0396;

  public static final int textinput_error = 0x7f0a0397;

  public static final int textinput_helper_text = 0x7f0a0398;

  public static final int textinput_prefix_text = 0x7f0a0399;

  public static final int textinput_suffix_text = 0x7f0a039a;

  public static final int texture = 0x7f0a039b;

  public static final int texture_view = 0x7f0a039c;

  public static final int thinWorm = 0x7f0a039d;

  public static final int ticker = 0x7f0a039e;

  public static final int ticker_icon = 0x7f0a039f;

  public static final int tier1CompleteFragment = 0x7f0a03a0;

  public static final int time = 0x7f0a03a1;

  public static final int time_left = 0x7f0a03a2;

  public static final int time_limit_text = 0x7f0a03a3;

  public static final int time_text = 0x7f0a03a4;

  public static final int title = 0x7f0a03a5;

  public static final int titleDividerNoCustom = 0x7f0a03a6;

  public static final int title_icon = 0x7f0a03a7;

  public static final int title_image = 0x7f0a03a8;

  public static final int title_template = 0x7f0a03a9;

  public static final int title_text = 0x7f0a03aa;

  public static final int toggle = 0x7f0a03ab;

  public static final int toggle_icon = 0x7f0a03ac;

  public static final int toggle_name = 0x7f0a03ad;

  public static final int tokenize_checkbox = 0x7f0a03ae;

  public static final int toolbar = 0x7f0a03af;

  public static final int toolbar_layout = 0x7f0a03b0;

  public static final int toolbar_shadow = 0x7f0a03b1;

  public static final int top = 0x7f0a03b2;

  public static final int topPanel = 0x7f0a03b3;

  public static final int top_to_bottom = 0x7f0a03b4;

  public static final int torch = 0x7f0a03b5;

  public static final int total_count = 0x7f0a03b6;

  public static final int total_crypto_value = 0x7f0a03b7;

  public static final int touch_outside = 0x7f0a03b8;

  /**
   * The camel-case transaction names (0x3b9 to 0x3bd) come first. transaction_amount through
   * transaction_name (0x3be to 0x3c2) follow, then transactions (0x3c3), transactionsTitleCell
   * (0x3c4) and transactions_container (0x3c5), by the rule that a capital sorts below '_' and '_'
   * below a lowercase letter.
   */
  public static final int transactionCell = 0x7f0a03b9;

  public static final int transactionType = 0x7f0a03ba;

  public static final int transactionTypeIcon = 0x7f0a03bb;

  public static final int transactionValue = 0x7f0a03bc;

  public static final int transactionValueEur = 0x7f0a03bd;

  public static final int transaction_amount = 0x7f0a03be;

  public static final int transaction_date = 0x7f0a03bf;

  public static final int transaction_icon = 0x7f0a03c0;

  public static final int transaction_list = 0x7f0a03c1;

  public static final int transaction_name = 0x7f0a03c2;

  public static final int transactions = 0x7f0a03c3;

  public static final int transactionsTitleCell = 0x7f0a03c4;

  public static final int transactions_container = 0x7f0a03c5;

  public static final int transfer_button = 0x7f0a03c6;

  public static final int transfer_date = 0x7f0a03c7;

  public static final int transfer_time = 0x7f0a03c8;

  public static final int transitionToEnd = 0x7f0a03c9;

  public static final int transitionToStart = 0x7f0a03ca;

  public static final int transition_current_scene = 0x7f0a03cb;

  public static final int transition_layout_save = 0x7f0a03cc;

  public static final int transition_position = 0x7f0a03cd;

  public static final int transition_scene_layoutid_cache = 0x7f0a03ce;

  public static final int transition_transform = 0x7f0a03cf;

  public static final int triangle = 0x7f0a03d0;

  public static final int tv_button_text = 0x7f0a03d1;

  public static final int tv_country = 0x7f0a03d2;

  public static final int tv_country_code = 0x7f0a03d3;

  public static final int tv_description = 0x7f0a03d4;

  public static final int tv_error = 0x7f0a03d5;

  /**
   * tv_eur_convert (0x3d6) leads tv_eur_convert_bch (0x3d7) and tv_eur_convert_invite (0x3d8),
   * since it is a prefix of both. 'b' sorts below 'i' between the two longer names.
   */
  public static final int tv_eur_convert = 0x7f0a03d6;

  public static final int tv_eur_convert_bch = 0x7f0a03d7;

  public static final int tv_eur_convert_invite = 0x7f0a03d8;

  public static final int tv_in_app_buy = 0x7f0a03d9;

  public static final int tv_label = 0x7f0a03da;

  public static final int tv_message = 0x7f0a03db;

  public static final int tv_message_invite = 0x7f0a03dc;

  public static final int tv_sepa = 0x7f0a03dd;

  public static final int tv_title = 0x7f0a03de;

  public static final int unchecked = 0x7f0a03df;

  public static final int understand_button = 0x7f0a03e0;

  public static final int uniform = 0x7f0a03e1;

  public static final int unlabeled = 0x7f0a03e2;

  public static final int up = 0x7f0a03e3;

  public static final int uploadCameraFragment = 0x7f0a03e4;

  public static final int uploadFailedFragment = 0x7f0a03e5;

  public static final int uploadIntroFragment = 0x7f0a03e6;

  public static final int uploadingImageFragment = 0x7f0a03e7;

  public static final int useLogo = 0x7f0a03e8;

  public static final int user_icon = 0x7f0a03e9;

  public static final int user_name = 0x7f0a03ea;

  /**
   * value (0x3eb), valueEur (0x3ec), valueIcon (0x3ed) and value_container (0x3ee) are four
   * separate values. 'E' sorts below 'I', and both sort below '_'.
   */
  public static final int value = 0x7f0a03eb;

  public static final int valueEur = 0x7f0a03ec;

  public static final int valueIcon = 0x7f0a03ed;

  public static final int value_container = 0x7f0a03ee;

  public static final int verificationCodeFailFragment = 0x7f0a03ef;

  public static final int verificationCodeFragment = 0x7f0a03f0;

  public static final int verificationSuccessFragment = 0x7f0a03f1;

  public static final int verifyPhoneFragment = 0x7f0a03f2;

  public static final int verify_button = 0x7f0a03f3;

  public static final int vertical = 0x7f0a03f4;

  public static final int vertical_separator = 0x7f0a03f5;

  public static final int viberate_button = 0x7f0a03f6;

  public static final int video = 0x7f0a03f7;

  /**
   * viewPager (0x7f0a03f8) and view_pager (0x7f0a03fc) differ by four because view_balance_btn,
   * view_card_button and view_offset_helper sort between them.
   */
  public static final int viewPager = 0x7f0a03f8;

  public static final int view_balance_btn = 0x7f0a03f9;

  public static final int view_card_button = 0x7f0a03fa;

  public static final int view_offset_helper = 0x7f0a03fb;

  public static final int view_pager = 0x7f0a03fc;

  public static final int visible = 0x7f0a03fd;

  public static final int visible_removing_fragment_view_tag = 0x7f0a03fe;

  /**
   * walletCurrencyFragment sits at position 1023, so its value is 0x7f0a03ff. The next entry,
   * wallet_address at position 1024, takes 0x7f0a0400.
   */
  public static final int walletCurrencyFragment = 0x7f0a03ff;

  public static final int wallet_address = 0x7f0a0400;

  public static final int wallet_address_text = 0x7f0a0401;

  public static final int wallet_title = 0x7f0a0402;

  public static final int website_button = 0x7f0a0403;

  public static final int website_text = 0x7f0a0404;

  public static final int webview = 0x7f0a0405;

  public static final int wide = 0x7f0a0406;

  public static final int withText = 0x7f0a0407;

  /**
   * working_hour_container (0x408) and working_hour_list (0x409) come before working_hours (0x40a)
   * because '_' sorts below 's'. worm (0x40b) then follows, since 'i' sorts below 'm'.
   */
  public static final int working_hour_container = 0x7f0a0408;

  public static final int working_hour_list = 0x7f0a0409;

  public static final int working_hours = 0x7f0a040a;

  public static final int worm = 0x7f0a040b;

  /**
   * wrap (0x40c) is a prefix of wrap_content (0x40d) and wrap_reverse (0x40e), so it comes first,
   * and 'c' below 'r' orders the other two.
   */
  public static final int wrap = 0x7f0a040c;

  public static final int wrap_content = 0x7f0a040d;

  public static final int wrap_reverse = 0x7f0a040e;

  public static final int zip_input = 0x7f0a040f;

  /**
   * zoom is the last entry, at position 1040 (0x410), so its value is 0x7f0a0410 = 2131361792 +
   * 1040 = 2131362832. A new name keeps the one-step pattern without renumbering others only if it
   * sorts after this one and takes 0x7f0a0411.
   */
  public static final int zoom = 0x7f0a0410;
}
