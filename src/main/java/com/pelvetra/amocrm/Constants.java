/*
 * Holds app-wide constants: server URL templates, message codes exchanged with the service, batch
 * limits, lead status values, account-type strings and key names. Every value is fixed at compile
 * time except USER_AGENT, which is assembled once when the class is initialised.
 */
package com.pelvetra.amocrm;

public class Constants {
    /**
     * The %s sits in the subdomain position of the host, so it is filled with the account's
     * subdomain.
     */
    public static final String EN_ACCOUNT_URL = "https://%s.amocrm.com/";
    public static final String RU_ACCOUNT_URL = "https://%s.amocrm.ru/";

    public static final String FORGOT_PASSWORD_URL_EN =
            "http://www.amocrm.com/auth.php?forgot_password=yes";
    public static final String FORGOT_PASSWORD_URL_RU =
            "http://www.amocrm.ru/auth.php?forgot_password=yes";

    public static final String COM_BASE_URL = "https://www.amocrm.com/";
    public static final String RU_BASE_URL = "https://www.amocrm.ru/";
    public static final String AMO_CALENDAR_NAME = "amoCRM";

    public static final int BULK_INSERT_LIMIT = 100;
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3600000.
     */
    public static final int REPEAT_TIME = 60 * 60 * 1000;

    /**
     * Evaluated once at class initialisation, so the version code stays fixed for the life of the
     * process; AmoService sends it on the update fetch.
     */
    public static final String USER_AGENT = "Android amoCRM v." +
            amocrmApp.getVersionCode();
    public static final String FROM_BIZ_CARD = "from_biz_card";

    /**
     * Message codes delivered to bound clients through AmoService.report; MODEL_SYNCED is sent
     * after a successful push.
     */
    public static final int UPDATE_LIST = 11;
    public static final int MODEL_SYNCED = 10;

    public static final int SELECT_CONTACT = 101;
    public static final int SELECT_LEAD = 102;
    public static final int SELECT_COMPANY = 103;
    public static final int EDIT_CONTACT = 104;
    public static final int EDIT_LEAD = 105;
    public static final int EDIT_TASK = 106;

    public static final String CALENDAR_COLOR_INDEX = "calendar_color_index";
    public static final String CALENDAR_OWNER_ACCOUNT = "ownerAccount";

    public static final String TYPE = "TYPE";
    public static final String LABEL = "LABEL";
    public static final String NUMBER = "NUMBER";

    public static final String CONTACT_INNER_ID = "contact_inner_id";
    public static final String COMPANY_INNER_ID = "company_inner_id";

    public static final int LIMIT = 100;

    public static final int LEAD_STATUS_LOST = 143;
    public static final int LEAD_STATUS_WON = 142;
    /**
     * Won and lost together make up the closed lead statuses.
     */
    public static final Integer[] LEAD_CLOSED_STATUSES = {
            LEAD_STATUS_WON, LEAD_STATUS_LOST
    };

    public static final int CONTENT_PROVIDER_OPERATIONS_LIMIT = 445;

    public static final Integer[] ELEMENT_TYPES = {1, 3, 2, 4};


    public static final String ENCODING = "UTF-8";

    public static final String ACCOUNT_TYPE = "com.pelvetra.amocrm";
    public static final String AUTHTOKEN_TYPE = "com.pelvetra.amocrm";


    public static final String USER_LOGIN =
            "USER_LOGIN";
    public static final String USER_PASSWORD =
            "USER_PASSWORD";

    public static final String ADDRESS = "ADDRESS";

    public static final int REQUEST_CODE_GET_BIS_CARD = 321;



}
