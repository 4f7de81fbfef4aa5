/*
 * Shared key names for the lanveria_godsdk dictionary, plus one integer timing value.
 */
package com.lanveria.entity.godsdk;

public final class GodSDKDictConstants {

    public static final String DICT_NAME = "lanveria_godsdk";
    public static final String KEY_DEFAULT_LOGINTAG = "default_login_tag";
    public static final String KEY_LOGINTAGS = "login_tags";
    public static final String KEY_PAY_PARAMS = "pay_params";
    public static final String KEY_PAY_PMODE = "pay_pmode";
    public static final String KEY_SPECIAL_METHOD = "special_method";
    public static final String KEY_PMODES = "pmodes";
    public static final String KEY_IS_QUIT_REQUIRED = "quit";
    public static final String KEY_CHANNEL_SYMBOL = "channel_symbol";
    public static final String KEY_PRODUCT_ID_CSV = "product_id_csv";
    /**
     * Unlike the String keys above, this is an int millisecond count: 60 * 1000 = 60000, one
     * minute.
     */
    public static final int KEY_UMENG_SESSION_CONTINUEMILLIS = 60 * 1000;
}
