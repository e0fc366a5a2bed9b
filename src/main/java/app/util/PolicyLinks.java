package app.util;

import android.content.Context;

import com.telravio.mdm.samsung.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads legal links from string resources, and also keeps a list of country locale tags.
 */
public final class PolicyLinks {
    /**
     * Tags are language_COUNTRY strings in the form Locale.toString gives. Matching a plain string
     * against this list is exact and case sensitive, so "en_us" would not match "en_US". The list
     * is filled once in the static block, which runs under class initialisation locking. It is
     * private, so only this class can change it.
     */
    private static final List<String> locales = new ArrayList<String>();

    static {
        // Europe
        locales.add("el_GR"); // Greece
        locales.add("nl_NL"); // Netherlands
        // Several countries appear more than once with different languages, as Belgium does here.
        // A lookup must use the full tag, not the country alone.
        locales.add("fr_BE"); // Belgium
        locales.add("nl_BE"); // Belgium
        locales.add("fr_FR"); // France
        locales.add("en_MC"); // Monaco
        // Many countries are listed only under "en". A device set to another language there does
        // not match.
        locales.add("en_AD"); // Andorra
        locales.add("es_ES"); // Spain
        locales.add("hu_HU"); // Hungary
        locales.add("sr_BA"); // Bosnia and Herzegovina
        locales.add("hr_HR"); // Croatia
        locales.add("sr_RS"); // Serbia
        locales.add("it_IT"); // Italy
        locales.add("en_VA"); // Vatican City
        locales.add("ro_RO"); // Romania
        // Switzerland is listed in German and French.
        locales.add("de_CH"); // Switzerland
        locales.add("fr_CH"); // Switzerland
        locales.add("cs_CZ"); // Czech Republic
        locales.add("sk_SK"); // Slovakia
        locales.add("de_AT"); // Austria
        locales.add("en_UK"); // United Kingdom
        locales.add("da_DK"); // Denmark
        locales.add("sv_SE"); // Sweden
        locales.add("no_NO"); // Norway
        locales.add("fi_FI"); // Finland
        locales.add("lt_LT"); // Lithuania
        locales.add("lv_LV"); // Latvia
        locales.add("et_EE"); // Estonia
        locales.add("ru_RU"); // Russian Federation
        locales.add("uk_UA"); // Ukraine
        // The language part need not be the country's main language, as with Russian for Belarus.
        locales.add("ru_BY"); // Belarus
        locales.add("ro_MD"); // Moldova
        locales.add("pl_PL"); // Poland
        locales.add("de_DE"); // Germany
        locales.add("en_GI"); // Gibraltar
        locales.add("pt_PT"); // Portugal
        locales.add("fr_LU"); // Luxembourg
        locales.add("en_IE"); // Ireland
        locales.add("gd_IE"); // Ireland
        locales.add("is_IS"); // Iceland
        locales.add("en_AL"); // Albania
        locales.add("en_MT"); // Malta
        locales.add("el_CY"); // Cyprus
        locales.add("ka_GE"); // Georgia
        locales.add("hy_AM"); // Armenia
        locales.add("bg_BG"); // Bulgaria
        locales.add("tr_TR"); // Turkey
        locales.add("en_FO"); // Faroe Islands
        locales.add("en_GL"); // Greenland
        locales.add("en_SM"); // San Marino
        locales.add("sl_SI"); // Slovenia
        locales.add("mk_MK"); // Macedonia
        locales.add("en_LI"); // Liechtenstein
        locales.add("sr_ME"); // Montenegro

        // North America
        locales.add("en_CA"); // Canada
        // Canada is listed in English and French.
        locales.add("fr_CA"); // Canada
        locales.add("en_US"); // United States of America
        locales.add("es_PR"); // Puerto Rico
        locales.add("es_MX"); // Mexico
        locales.add("en_JM"); // Jamaica
        locales.add("en_BB"); // Barbados
        locales.add("en_AG"); // Antigua and Barbuda
        locales.add("en_KY"); // Cayman Islands
        locales.add("en_BM"); // Bermuda
        locales.add("en_AN"); // Netherlands Antilles
        locales.add("en_AW"); // Aruba
        locales.add("en_BS"); // Bahamas
        locales.add("en_AI"); // Anguilla
        locales.add("en_DM"); // Dominica
        locales.add("en_CU"); // Cuba
        locales.add("es_DO"); // Dominican Republic
        locales.add("en_HT"); // Haiti
        locales.add("en_TT"); // Trinidad and Tobago

        // Asia
        locales.add("az_AZ"); // Azerbaijan
        locales.add("kk_KZ"); // Kazakhstan
        // Kazakhstan is listed in Kazakh and Russian.
        locales.add("ru_KZ"); // Kazakhstan
        locales.add("en_BT"); // Bhutan
        locales.add("hi_IN"); // India
        locales.add("ur_PK"); // Pakistan
        locales.add("en_AF"); // Afghanistan
        locales.add("si_LK"); // Sri Lanka
        locales.add("en_MM"); // Myanmar
        locales.add("ar_LB"); // Lebanon
        locales.add("ar_JO"); // Jordan
        locales.add("ar_SY"); // Syria
        locales.add("ar_IQ"); // Iraq
        locales.add("ar_KW"); // Kuwait
        locales.add("ar_SA"); // Saudi Arabia
        locales.add("ar_YE"); // Yemen
        locales.add("ar_OM"); // Oman
        locales.add("ar_AE"); // United Arab Emirates
        // Locale on Android reports Hebrew as "iw", so the Israel entry keeps that code rather
        // than "he".
        locales.add("iw_IL"); // Israel
        locales.add("ar_BH"); // Bahrain
        locales.add("ar_QA"); // Qatar
        locales.add("en_MN"); // Mongolia
        locales.add("ne_NP"); // Nepal
        locales.add("uz_UZ"); // Uzbekistan
        locales.add("en_TJ"); // Tajikistan
        locales.add("en_KG"); // Kyrgyzstan
        locales.add("en_TM"); // Turkmenistan
        locales.add("ja_JP"); // Japan
        locales.add("ko_KR"); // South Korea
        locales.add("vi_VN"); // Vietnam
        locales.add("zh_HK"); // Hong Kong
        locales.add("zh_MO"); // Macao
        locales.add("en_KH"); // Cambodia
        locales.add("en_LA"); // Laos
        locales.add("zh_CN"); // China
        locales.add("zh_TW"); // Taiwan
        locales.add("bn_BD"); // Bangladesh
        locales.add("en_MV"); // Maldives
        locales.add("ms_MY"); // Malaysia
        locales.add("en_AU"); // Australia
        // Likewise, Indonesian is reported as "in", not "id".
        locales.add("in_ID"); // Indonesia
        locales.add("en_TL"); // East Timor
        locales.add("en_PH"); // Philippines
        locales.add("th_TH"); // Thailand
        locales.add("en_SG"); // Singapore
        // Singapore is listed in English and Chinese.
        locales.add("zh_SG"); // Singapore
        locales.add("en_BN"); // Brunei Darussalam

        // Oceania
        locales.add("en_NZ"); // New Zealand
        locales.add("en_PG"); // Papua New Guinea
        locales.add("en_TO"); // Tonga
        locales.add("en_VU"); // Vanuatu
        locales.add("en_FJ"); // Fiji
        locales.add("en_NC"); // New Caledonia
        locales.add("en_PF"); // French Polynesia
        locales.add("en_CK"); // Cook Islands
        locales.add("en_WS"); // Samoa
        locales.add("en_PW"); // Palau

        // Africa
        locales.add("ar_EG"); // Egypt
        locales.add("ar_DZ"); // Algeria
        locales.add("ar_MA"); // Morocco
        locales.add("ar_TN"); // Tunisia
        locales.add("ar_LY"); // Libyan Arab Jamahiriya
        locales.add("en_GM"); // Gambia
        locales.add("fr_SN"); // Senegal
        locales.add("en_MR"); // Mauritania
        locales.add("en_ML"); // Mali
        locales.add("en_GN"); // Guinea
        locales.add("fr_CI"); // Cote d'Ivoire
        locales.add("en_BF"); // Burkina Faso
        locales.add("en_NE"); // Niger
        locales.add("en_TG"); // Togo
        locales.add("en_BJ"); // Benin
        locales.add("en_MU"); // Mauritius
        locales.add("en_LR"); // Liberia
        locales.add("en_SL"); // Sierra Leone
        locales.add("en_GH"); // Ghana
        locales.add("en_NG"); // Nigeria
        locales.add("en_TD"); // Chad
        locales.add("en_CF"); // Central African Republic
        locales.add("fr_CM"); // Cameroon
        locales.add("en_CV"); // Cape Verde
        locales.add("en_ST"); // Sao Tome and Principe
        locales.add("en_GQ"); // Equatorial Guinea
        locales.add("en_GA"); // Gabon
        locales.add("fr_CG"); // Congo
        locales.add("fr_CD"); // Democratic Republic of the Congo
        locales.add("pt_AO"); // Angola
        locales.add("en_GW"); // Guinea-Bissau
        locales.add("en_SC"); // Seychelles
        locales.add("en_SD"); // Sudan
        locales.add("en_RW"); // Rwanda
        locales.add("en_ET"); // Ethiopia
        locales.add("en_SO"); // Somalia
        locales.add("en_DJ"); // Djibouti
        locales.add("sw_KE"); // Kenya
        locales.add("en_TZ"); // Tanzania
        locales.add("en_UG"); // Uganda
        locales.add("en_BI"); // Burundi
        locales.add("pt_MZ"); // Mozambique
        locales.add("en_ZM"); // Zambia
        locales.add("en_MG"); // Madagascar
        locales.add("en_RE"); // Reunion
        locales.add("en_ZW"); // Zimbabwe
        locales.add("en_NA"); // Namibia
        locales.add("en_MW"); // Malawi
        locales.add("en_LS"); // Lesotho
        locales.add("en_BW"); // Botswana
        locales.add("en_SZ"); // Swaziland
        locales.add("en_KM"); // Comoros
        locales.add("en_ZA"); // South Africa
        locales.add("en_ER"); // Eritrea

        // Central America
        locales.add("en_BZ"); // Belize
        locales.add("es_GT"); // Guatemala
        locales.add("es_SV"); // El Salvador
        locales.add("es_HN"); // Honduras
        locales.add("es_NI"); // Nicaragua
        locales.add("es_CR"); // Costa Rica
        locales.add("es_PA"); // Panama

        // South America
        locales.add("es_PE"); // Peru
        locales.add("es_AR"); // Argentina
        locales.add("pt_BR"); // Brazil
        locales.add("es_CL"); // Chile
        locales.add("es_CO"); // Colombia
        locales.add("es_VE"); // Venezuela
        locales.add("es_BO"); // Bolivia
        locales.add("en_GY"); // Guyana
        locales.add("es_EC"); // Ecuador
        locales.add("en_GF"); // French Guiana
        locales.add("es_PY"); // Paraguay
        locales.add("es_SR"); // Suriname
        locales.add("es_UY"); // Uruguay
        // Guadeloupe sits under South America. The grouping only aids reading and has no effect on
        // matching.
        locales.add("en_GP"); // Guadeloupe

        // Others
        locales.add("en_GB"); // Great Britain
        locales.add("en_TV"); // Tuvalu
    }

    /**
     * Comes from the string resource for the current configuration, so each language can carry its
     * own link through resource qualifiers.
     */
    public static String getPrivacyPolicyUrl(Context context) {
        return context.getString(R.string.setting_privacy_policy_url);
    }

    /**
     * Returns a string resource, the same way as the two URL getters.
     */
    public static String getThirdPartyNotices(Context context) {
        return context.getString(R.string.setting_third_party_notices);
    }

    /**
     * Same resource lookup as the privacy link.
     */
    public static String getTermsOfUseUrl(Context context) {
        return context.getString(R.string.setting_terms_of_use_url);
    }
}
