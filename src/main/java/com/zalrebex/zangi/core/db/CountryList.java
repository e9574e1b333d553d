/*
 * Holds the built-in list of countries that CommonDatabaseHelper.insertCountries copies into the
 * countries table, one INSERT per entry and in list order. Each entry has a two-letter code, a
 * display title and an international dialing code. The static initializer fills the list once,
 * when the class is first used. Titles are placed into SQL text as written, so every title must
 * stay valid inside a single-quoted SQL literal.
 */
package com.zalrebex.zangi.core.db;

import com.zalrebex.zangi.core.cache.country.Country;

import java.util.LinkedList;
import java.util.List;

public class CountryList {
    /**
     * A shared, mutable list kept in insertion order, so anything that adds or removes entries
     * before insertCountries runs changes what gets seeded. Editing this list only reaches an
     * existing database when onUpgrade rebuilds the table, and it does that only for databases
     * below version 2. A database already at version 2 or 3 keeps its old rows.
     */
    public static final List<Country> countries = new LinkedList<Country>();
    static {
        // As the first entry, this becomes row id 1 in a freshly created countries table, and
        // AUTOINCREMENT hands out the remaining ids in list order. Inserting or removing an entry
        // shifts the id of every later entry after the next rebuild.
        countries.add(new Country("AF","Afghanistan",93));
        countries.add(new Country("AL","Albania",355));
        countries.add(new Country("DZ","Algeria",213));
        // The code column is not unique: this is the first of 22 entries with dialing code 1, from
        // American Samoa through United States. A query for code = 1 matches all of them, so code
        // alone cannot tell these rows apart and the iso column must be used.
        countries.add(new Country("AS","American Samoa",1));
        countries.add(new Country("AD","Andorra",376));
        countries.add(new Country("AO","Angola",244));
        countries.add(new Country("AI","Anguilla",1));
        // Code 672 is also given to Norfolk Island further down, so these two rows collide on
        // code.
        countries.add(new Country("AQ","Antarctica",672));
        countries.add(new Country("AG","Antigua And Barbuda",1));
        countries.add(new Country("AR","Argentina",54));
        countries.add(new Country("AM","Armenia",374));
        countries.add(new Country("AW","Aruba",297));
        // Code 61 appears four times: Australia, Christmas Island, Cocos Islands, and Heard Island
        // And Mcdonald Islands.
        countries.add(new Country("AU","Australia",61));
        countries.add(new Country("AT","Austria",43));
        countries.add(new Country("AZ","Azerbaijan",994));
        countries.add(new Country("BS","Bahamas",1));
        countries.add(new Country("BH","Bahrain",973));
        countries.add(new Country("BD","Bangladesh",880));
        countries.add(new Country("BB","Barbados",1));
        countries.add(new Country("BY","Belarus",375));
        countries.add(new Country("BE","Belgium",32));
        countries.add(new Country("BZ","Belize",501));
        countries.add(new Country("BJ","Benin",229));
        countries.add(new Country("BM","Bermuda",1));
        countries.add(new Country("BT","Bhutan",975));
        countries.add(new Country("BO","Bolivia",591));
        countries.add(new Country("BA","Bosnia And Herzegovina",387));
        countries.add(new Country("BW","Botswana",267));
        // Bouvet Island has no dialing code of its own; no calling code starts with 0, so this
        // entry matches no number.
        countries.add(new Country("BV","Bouvet Island",0));
        countries.add(new Country("BR","Brazil",55));
        countries.add(new Country("IO","British Indian Ocean Territory",246));
        countries.add(new Country("BN","Brunei",673));
        countries.add(new Country("BG","Bulgaria",359));
        countries.add(new Country("BF","Burkina Faso",226));
        countries.add(new Country("BI","Burundi",257));
        countries.add(new Country("KH","Cambodia",855));
        countries.add(new Country("CM","Cameroon",237));
        // Canada falls in the middle of the code-1 group. Its row id is lower than United States,
        // so in id order Canada comes before United States for code 1.
        countries.add(new Country("CA","Canada",1));
        countries.add(new Country("CV","Cape Verde",238));
        countries.add(new Country("KY","Cayman Islands",1));
        countries.add(new Country("CF","Central African Republic",236));
        countries.add(new Country("TD","Chad",235));
        countries.add(new Country("CL","Chile",56));
        countries.add(new Country("CN","China",86));
        countries.add(new Country("CX","Christmas Island",61));
        countries.add(new Country("CC","Cocos Islands",61));
        countries.add(new Country("CO","Colombia",57));
        countries.add(new Country("KM","Comoros",269));
        countries.add(new Country("CG","Congo",242));
        // The commas in this title sit inside the quoted literal built by insertCountries. The
        // INSERT still receives exactly three values: 'CD', the full title, and 243.
        countries.add(new Country("CD","Congo, The Democratic Republic Of The",243));
        countries.add(new Country("CK","Cook Islands",682));
        countries.add(new Country("CR","Costa Rica",506));
        // The doubled apostrophe is SQL escaping. insertCountries wraps the title in single
        // quotes, so '' inside the literal is read as one apostrophe and the stored title is Cote
        // D'ivoire. A single apostrophe here would end the literal early and make that execSQL
        // call throw.
        countries.add(new Country("CI","Cote D''ivoire",225));
        countries.add(new Country("HR","Croatia",385));
        countries.add(new Country("CU","Cuba",53));
        countries.add(new Country("CY","Cyprus",357));
        countries.add(new Country("CZ","Czech Republic",420));
        countries.add(new Country("DK","Denmark",45));
        countries.add(new Country("DJ","Djibouti",253));
        countries.add(new Country("DM","Dominica",1));
        countries.add(new Country("DO","Dominican Republic",1));
        countries.add(new Country("TP","East Timor",670));
        countries.add(new Country("EC","Ecuador",593));
        countries.add(new Country("EG","Egypt",20));
        countries.add(new Country("SV","El Salvador",503));
        countries.add(new Country("GQ","Equatorial Guinea",240));
        countries.add(new Country("ER","Eritrea",291));
        countries.add(new Country("EE","Estonia",372));
        countries.add(new Country("ET","Ethiopia",251));
        // Code 500 is also given to South Georgia And The South Sandwich Islands.
        countries.add(new Country("FK","Falkland Islands",500));
        countries.add(new Country("FO","Faroe Islands",298));
        countries.add(new Country("FJ","Fiji",679));
        countries.add(new Country("FI","Finland",358));
        countries.add(new Country("FR","France",33));
        countries.add(new Country("GF","French Guiana",594));
        countries.add(new Country("PF","French Polynesia",689));
        // Code 262 also belongs to Mayotte and Reunion in this list.
        countries.add(new Country("TF","French Southern Territories",262));
        countries.add(new Country("GA","Gabon",241));
        countries.add(new Country("GM","Gambia",220));
        countries.add(new Country("GE","Georgia",995));
        countries.add(new Country("DE","Germany",49));
        countries.add(new Country("GH","Ghana",233));
        countries.add(new Country("GI","Gibraltar",350));
        countries.add(new Country("GR","Greece",30));
        countries.add(new Country("GL","Greenland",299));
        countries.add(new Country("GD","Grenada",1));
        countries.add(new Country("GP","Guadeloupe",590));
        countries.add(new Country("GU","Guam",1));
        countries.add(new Country("GT","Guatemala",502));
        countries.add(new Country("GN","Guinea",224));
        countries.add(new Country("GW","Guinea-Bissau",245));
        countries.add(new Country("GY","Guyana",592));
        countries.add(new Country("HT","Haiti",509));
        countries.add(new Country("HM","Heard Island And Mcdonald Islands",61));
        // This entry sits out of alphabetical order, between Heard Island and Honduras, and shares
        // code 39 with Italy. Row ids follow list order, so moving it to sort by title would
        // renumber every row between its old and new place.
        countries.add(new Country("VA","Vatican",39));
        countries.add(new Country("HN","Honduras",504));
        countries.add(new Country("HK","Hong Kong",852));
        countries.add(new Country("HU","Hungary",36));
        countries.add(new Country("IS","Iceland",354));
        countries.add(new Country("IN","India",91));
        countries.add(new Country("ID","Indonesia",62));
        countries.add(new Country("IR","Iran, Islamic Republic Of",98));
        countries.add(new Country("IQ","Iraq",964));
        countries.add(new Country("IE","Ireland",353));
        countries.add(new Country("IL","Israel",972));
        countries.add(new Country("IT","Italy",39));
        countries.add(new Country("JM","Jamaica",1));
        countries.add(new Country("JP","Japan",81));
        countries.add(new Country("JO","Jordan",962));
        // Code 7 is shared with Russia, so both rows carry the same code.
        countries.add(new Country("KZ","Kazakhstan",7));
        countries.add(new Country("KE","Kenya",254));
        countries.add(new Country("KI","Kiribati",686));
        // This title needs two escapes. The doubled apostrophe becomes one apostrophe in the
        // stored row, and the comma is plain text inside the quoted literal, giving Korea,
        // Democratic People's Republic Of.
        countries.add(new Country("KP","Korea, Democratic People''s Republic Of",850));
        countries.add(new Country("KR","Korea, Republic Of",82));
        countries.add(new Country("KW","Kuwait",965));
        countries.add(new Country("KG","Kyrgyzstan",996));
        countries.add(new Country("LA","Laos",856));
        countries.add(new Country("LV","Latvia",371));
        countries.add(new Country("LB","Lebanon",961));
        countries.add(new Country("LS","Lesotho",266));
        countries.add(new Country("LR","Liberia",231));
        countries.add(new Country("LY","Libya",218));
        countries.add(new Country("LI","Liechtenstein",423));
        countries.add(new Country("LT","Lithuania",370));
        countries.add(new Country("LU","Luxembourg",352));
        countries.add(new Country("MO","Macau",853));
        countries.add(new Country("MK","Macedonia, The Former Yugoslav Republic Of",389));
        countries.add(new Country("MG","Madagascar",261));
        countries.add(new Country("MW","Malawi",265));
        countries.add(new Country("MY","Malaysia",60));
        countries.add(new Country("MV","Maldives",960));
        countries.add(new Country("ML","Mali",223));
        countries.add(new Country("MT","Malta",356));
        countries.add(new Country("MH","Marshall Islands",692));
        countries.add(new Country("MQ","Martinique",596));
        countries.add(new Country("MR","Mauritania",222));
        countries.add(new Country("MU","Mauritius",230));
        // Third row with code 262, between French Southern Territories and Reunion.
        countries.add(new Country("YT","Mayotte",262));
        countries.add(new Country("MX","Mexico",52));
        countries.add(new Country("FM","Micronesia, Federated States Of",691));
        countries.add(new Country("MD","Moldova",373));
        countries.add(new Country("MC","Monaco",377));
        countries.add(new Country("MN","Mongolia",976));
        // Montserrat precedes Montenegro, another break in title order, so neither this list nor
        // the row ids give a reliable alphabetical order.
        countries.add(new Country("MS","Montserrat",1));
        countries.add(new Country("ME","Montenegro",382));
        // Code 212 is also given to Western Sahara near the end of the list.
        countries.add(new Country("MA","Morocco",212));
        countries.add(new Country("MZ","Mozambique",258));
        countries.add(new Country("MM","Myanmar",95));
        countries.add(new Country("NA","Namibia",264));
        countries.add(new Country("NR","Nauru",674));
        countries.add(new Country("NP","Nepal",977));
        countries.add(new Country("NL","Netherlands",31));
        countries.add(new Country("AN","Netherlands Antilles",599));
        countries.add(new Country("NC","New Caledonia",687));
        countries.add(new Country("NZ","New Zealand",64));
        countries.add(new Country("NI","Nicaragua",505));
        countries.add(new Country("NE","Niger",227));
        countries.add(new Country("NG","Nigeria",234));
        countries.add(new Country("NU","Niue",683));
        // Second row with code 672, after Antarctica.
        countries.add(new Country("NF","Norfolk Island",672));
        countries.add(new Country("MP","Northern Mariana Islands",1));
        countries.add(new Country("NO","Norway",47));
        countries.add(new Country("OM","Oman",968));
        countries.add(new Country("PK","Pakistan",92));
        countries.add(new Country("PW","Palau",680));
        countries.add(new Country("PS","Palestinian Territory",970));
        countries.add(new Country("PA","Panama",507));
        countries.add(new Country("PG","Papua New Guinea",675));
        countries.add(new Country("PY","Paraguay",595));
        countries.add(new Country("PE","Peru",51));
        countries.add(new Country("PH","Philippines",63));
        countries.add(new Country("PL","Poland",48));
        countries.add(new Country("PT","Portugal",351));
        countries.add(new Country("PR","Puerto Rico",1));
        countries.add(new Country("QA","Qatar",974));
        countries.add(new Country("RE","Reunion",262));
        countries.add(new Country("RO","Romania",40));
        // Shares code 7 with Kazakhstan, which comes earlier and so has the lower row id.
        countries.add(new Country("RU","Russia",7));
        countries.add(new Country("RW","Rwanda",250));
        countries.add(new Country("SH","Saint Helena",290));
        countries.add(new Country("KN","Saint Kitts And Nevis",1));
        countries.add(new Country("LC","Saint Lucia",1));
        countries.add(new Country("PM","Saint Pierre And Miquelon",508));
        countries.add(new Country("VC","Saint Vincent And The Grenadines",1));
        countries.add(new Country("WS","Samoa",685));
        countries.add(new Country("SM","San Marino",378));
        countries.add(new Country("ST","Sao Tome And Principe",239));
        countries.add(new Country("SA","Saudi Arabia",966));
        countries.add(new Country("SN","Senegal",221));
        countries.add(new Country("RS","Serbia",381));
        countries.add(new Country("SC","Seychelles",248));
        countries.add(new Country("SL","Sierra Leone",232));
        countries.add(new Country("SG","Singapore",65));
        countries.add(new Country("SK","Slovakia",421));
        countries.add(new Country("SI","Slovenia",386));
        countries.add(new Country("SB","Solomon Islands",677));
        countries.add(new Country("SO","Somalia",252));
        countries.add(new Country("ZA","South Africa",27));
        // Second entry with code 500, after Falkland Islands.
        countries.add(new Country("GS","South Georgia And The South Sandwich Islands",500));
        countries.add(new Country("ES","Spain",34));
        countries.add(new Country("LK","Sri Lanka",94));
        countries.add(new Country("SD","Sudan",249));
        countries.add(new Country("SR","Suriname",597));
        countries.add(new Country("SZ","Swaziland",268));
        countries.add(new Country("SE","Sweden",46));
        countries.add(new Country("CH","Switzerland",41));
        countries.add(new Country("SY","Syria",963));
        countries.add(new Country("TW","Taiwan, Province Of China",886));
        countries.add(new Country("TJ","Tajikistan",992));
        countries.add(new Country("TZ","Tanzania",255));
        countries.add(new Country("TH","Thailand",66));
        countries.add(new Country("TG","Togo",228));
        countries.add(new Country("TK","Tokelau",690));
        countries.add(new Country("TO","Tonga",676));
        countries.add(new Country("TT","Trinidad And Tobago",1));
        countries.add(new Country("TN","Tunisia",216));
        countries.add(new Country("TR","Turkey",90));
        countries.add(new Country("TM","Turkmenistan",993));
        countries.add(new Country("TC","Turks And Caicos Islands",1));
        countries.add(new Country("TV","Tuvalu",688));
        countries.add(new Country("UG","Uganda",256));
        countries.add(new Country("UA","Ukraine",380));
        countries.add(new Country("AE","United Arab Emirates",971));
        countries.add(new Country("GB","United Kingdom",44));
        // Last of the 22 code-1 entries. A query for code 1 ordered by id returns American Samoa
        // first, not this row.
        countries.add(new Country("US","United States",1));
        countries.add(new Country("UM","United States Minor Outlying Islands",699));
        countries.add(new Country("UY","Uruguay",598));
        countries.add(new Country("UZ","Uzbekistan",998));
        countries.add(new Country("VU","Vanuatu",678));
        countries.add(new Country("VE","Venezuela",58));
        countries.add(new Country("VN","Vietnam",84));
        countries.add(new Country("WF","Wallis And Futuna",681));
        // Shares code 212 with Morocco.
        countries.add(new Country("EH","Western Sahara",212));
        countries.add(new Country("YE","Yemen",967));
        countries.add(new Country("ZM","Zambia",260));
        // Final entry. Once insertCountries finishes, the countries table holds one row per entry
        // above, and each code is stored as a number because insertCountries writes it unquoted.
        countries.add(new Country("ZW","Zimbabwe",263));
    }
}
