/*
 * Holds the server API path constants and the account URL settings, plus three helpers. isCom
 * picks the date-format family from the device language. parseResponse turns a response body into
 * a JSON value or leaves it as text. getAccountUrl fills a domain into the account URL. BASE_URL
 * and ACCOUNT_URL are mutable statics, so ACCOUNT_URL has to be assigned before getAccountUrl is
 * used.
 */
package com.pelvetra.amocrm.utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONTokener;

public class HttpRequestClient {

    public static final String DOMAINS = "/api/accounts/domains/";
    public static final String ACCOUNT_DETAILS_PATH = "private/api/v2/json/accounts/current";
    public static final String LOGIN_PATH = "account/api_auth.php?type=json";
    public static final String REGISTRATION_PATH = "account/api_account_registration.php?type=json";
    public static final String IP_LOGIN_PATH = "private/api/auth.php?type=json&ACTION=AUTH_USER";
    public static final String PRIVATE_LOGIN_PATH = "/private/api/auth.php?type=json";
    public static final String COMPANY_PATH = "private/api/v2/json/company/list";
    public static final String COMPANY_SET_PATH = "private/api/v2/json/company/set";
    public static final String ACCOUNTS_PATH = "account/api_auth.php?type=json";
    public static final String CONTACTS_PATH = "private/api/v2/json/contacts/list";
    public static final String LINKS_PATH = "private/api/v2/json/contacts/links";
    public static final String LEADS_PATH = "private/api/v2/json/leads/list";
    public static final String NOTES_PATH = "private/api/v2/json/notes/list";
    public static final String TASKS_PATH = "private/api/v2/json/tasks/list";
    public static final String CONTACTS_SET_PATH = "private/api/v2/json/contacts/set";
    public static final String LEADS_SET_PATH = "private/api/v2/json/leads/set";
    public static final String NOTES_SET_PATH = "private/api/v2/json/notes/set";
    public static final String TASKS_SET_PATH = "private/api/v2/json/tasks/set";
    public static String BASE_URL;
    public static String ACCOUNT_URL;

    public static final String WWW = "www.";

    public static boolean isCom() {
        boolean isCom;
        // Only Russian, Belarusian and Ukrainian yield false, and DialogTimeValueSetter then reads
        // dates as day.month.year instead of month/day/year.
        switch (Locale.getDefault().getLanguage()) {
            case "ru":
            case "be":
            case "uk":
                isCom = false;
                break;
            default:
                isCom = true;
        }
        return isCom;
    }

    public static Object parseResponse(String jsonAsString) throws JSONException {
        jsonAsString = jsonAsString.trim();

        Object ret = null;
        // Text that, after trimming, does not begin with a brace or bracket comes back as the
        // trimmed string. Malformed JSON that does begin with one throws JSONException.
        if (jsonAsString.startsWith("{") || jsonAsString.startsWith("[")) {
            JSONTokener tokener = new JSONTokener(jsonAsString);
            ret = tokener.nextValue();
        }

        if (ret == null)
            ret = jsonAsString;

        return ret;
    }

    public static String getAccountUrl(String domain, String path) {
        // ACCOUNT_URL plus path is used as the format pattern, so domain fills any %s in the
        // combined text, and a % inside path is read as a format specifier.
        return String.format(ACCOUNT_URL + path, domain);
    }
}
