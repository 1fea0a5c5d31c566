/*
 * Holds the fixed values the app shares: the cloud API base and device addresses, API path
 * segments and argument names, HTTP status codes, login types, a color scale, element ids and a
 * lookup table. Three of these values, the API base and the two device addresses, come from
 * System.getProperty with a default. They are read once, when the class is initialized, so
 * changing a property afterwards has no effect on them.
 */
package com.valrolia.mirubee;

import java.util.HashMap;

/**
 * Classe amb les diferents constants amb les quals s'ha de comunicar amb el webservicei.
 */
public class Constants {
	// Base URL of the cloud API; the system property "mirubee.api.url" points it elsewhere (the replacement in stubs/).
	public final static String urlApi = System.getProperty("mirubee.api.url", "https://api.energy-meter.example/api/v2");

	// The meter's fixed local addresses (its own access point, and the meter on the home network); the system
	// properties "mirubee.device.ip" and "mirubee.device.ap.ip" point them elsewhere (the device stand-in in stubs/).
	public final static String ipDevice = System.getProperty("mirubee.device.ip", "192.168.1.150");
	public final static String ipDeviceAP = System.getProperty("mirubee.device.ap.ip", "192.168.240.1");

	// Object response
	public final static String buildingObjectArg = "buildings";

	//Constants folder
	public final static String urlImage = "http://app.vendor.example/CI_app/images/";

    //Register Type
    public final static Integer LoginMail = 1;
    /**
     * Distinct codes 1, 2 and 3, one for each login type.
     */
    public final static Integer LoginFacebook = 2;
    public final static Integer LoginGoogle = 3;

	// Warning de colores para cuando tenemos una variacion (consumo(+) , venta (-)).
    public final static String positive4Color 	= "#ec370a";
    /**
     * Ordered from the strongest positive variation, through zeroColor, to the strongest negative
     * one; each value is a #RRGGBB hex string.
     */
    public final static String positive3Color 	= "#ec610a";
    public final static String positive2Color 	= "#eb8a0b";
    public final static String positive1Color 	= "#ebb30b";
    public final static String zeroColor 	 	= "#eadb0c";
    public final static String negative1Color 	= "#d0ea0c";
    public final static String negative2Color 	= "#a7ea0c";
    public final static String negative3Color 	= "#7fe90d";
    public final static String negative4Color 	= "#0ee815";
	public final static String GreenMirubee 	= "#fec818";
	// Cuando tenemos el limite por encima en decibelios se muestra un cartel avisandol al usuario.
    public final static int limit_DB = -75;
	public final static String wifiName = "WIBEEE";
	public final static String prefijoWifi = "PT_";
	public final static String urlDomain = "https://home.meter.example/";
	public final static String sufijoWebMirubox = "/gsprov.html";
	/**
	 * Written as a full literal rather than built from ipDeviceAP and sufijoWebMirubox, so the
	 * mirubee.device.ap.ip property does not change it.
	 */
	public final static String WebMirubox = "http://192.168.240.1/gsprov.html";
	/**
	 * Starts with a slash, like sufijoWebMirubox, so it is placed directly after a host, and it
	 * carries its query parameters inside the string.
	 */
	public final static String urlCalibrarMedidor = "/en/loginRedirect.html?user=admin&pwd=DEVICE_PASSWORD";
	public final static String serverWifi       = "wattius.vendor.example";
	public final static String serverWifiPort   = "1f90";
	/**
	 * These paths have a trailing slash and no leading one, unlike sufijoWebMirubox.
	 */
	public final static String urlStringFeedback = "support/";
	public final static String urlManual =  "installation_guide/";
	public final static String urlLegalNotice = "legal/";
	public final static String rememberPassword = "app_front/index.php/login/reset_password";
	public final static String urlManualTraining = "https://app.vendor.example/CI_app/index.php/home/appliances/";
	/**
	 * A second API base written as a literal, so unlike urlApi it ignores the mirubee.api.url
	 * property.
	 */
	public final static String urlRootMirubee = "https://app.vendor.example/api/v2";
	public final static String demoUserAccount = "demo@vendor.example";
	public final static String demoPasswordAccount = "DEMO_PASSWORD";

	public final static String mirubeeV1TypeId    = "mirubox_v1";
	public final static String mirubeeV2TriTypeId = "mirubox_v2_tri";
	public final static String SENDER_ID = "YOUR_SENDER_ID";

	public final static String account_id_Mirubee = "15";
	public final static String khiddeShowText = "Message not available";
	public final static String kpopupServer = "url";


	/**
	 * Standard HTTP status codes under app-specific names, which carry the meaning the app gives
	 * them. For example, 409 (Conflict in HTTP) is named for a device owned by another user, and
	 * 410 (Gone) for an API not found. They are not listed in numeric order.
	 */
	public final static int OKResponseServer = 200;
	public final static int OKObjectCreatedCorrectly = 201;
	public final static int KOContentTypeNotFound = 415;
	public final static int OKUpdateServer = 202;
	public final static int OKObjectDeletedCorrectly = 204;
	public final static int OKObjectNotModified = 304;
	public final static int KORequestIncorrect = 400;
	public final static int KOLoginIncorrect = 401;
	public final static int KOUserNotAuthorized = 403;
	public final static int KOObjectNotFound = 404;
	public final static int KODeviceOtherUser = 409;
	public final static int KOMethodNotAllowed = 405;
	public final static int KOAPINotFound = 410;
	public final static int KOErrorValidations = 422;
    public final static int KOTooManyRequestsServerTooBusy = 429;

	// Response Body
	public final static String groupsObject      = "group";
    public final static String domesticObjectArg = "residential";
    public final static String meterTypes = "meter_types";
    /**
     * Element ids share one numbering with AireElementID, vitroElementID, OtrosElementID and
     * solarElementID further down: 1, 4, 13, 29, 16 and 26, all distinct.
     */
    public final static int generalElementID       = 1;
    /**
     * Consecutive indices 0 to 3, one for each measured quantity.
     */
    public final static int PotenciaActiva       = 0;
    public final static int CosteEnEuros = 1;
    public final static int Voltaje = 2;
    public final static int Intensidad = 3;
    public final static boolean showSolar    = true;
    public final static boolean showFactura    = false;
    public final static String emailArg = "email";
    public final static int iluminacionElementID   = 4;

    // Refresh hardware info
    public static int iMaxSecondsValidationConnectionDevice = 10;
    public final static String passwordArg = "password";
    public final static String dataStreamArg = "datastream";
    // Response body Objects
	public final static String metersObject = "meters";
	public final static String solarArg ="solar_data";
	public final static int AireElementID          = 13;
	public final static int vitroElementID          = 29;
	public final static int OtrosElementID         = 16;
    public final static int solarElementID         = 26;
	public final static String clientIdArg = "client_id";
	public final static String languagedArg = "language";
	public final static String deviceIdArg = "deviceId";
	public final static String autoObjectArg = "auto";
	public final static String clampObjectArg = "second_clamp";
    public final static String questionObjectArg = "question";
    public final static String deviceStatus =     "last";
	/**
	 * Starts with a slash, unlike the other API object names here.
	 */
	public final static String loginServiceType = "/login";
	public static final String channelsObject = "channels";

	// APPLIANCE ATTRIBUTES
	public final static String trainingObjectArg = "self_training";

	/**
	 * Maps the decimal string keys "1" to "32" to one-character strings. Several keys share a
	 * value ("3", "6", "8", "16", "28" and "29" all give "f"), so the map cannot be inverted. get
	 * returns null for any key outside the table, or for a key passed as an Integer instead of a
	 * String.
	 */
	public final static HashMap<String, String> imageDevicesKey;
	static {
		// Filled through an anonymous HashMap subclass with an instance initializer; final fixes
		// only the reference, so code elsewhere can still put or remove entries.
		imageDevicesKey = new HashMap<String, String>() {
			{
				put("1", "e");
				put("2", "D");
				put("3", "f");
				put("4", "g");
				put("5", "b");
				put("6", "f");
				put("7", "c");
				put("8", "f");
				put("9", "d");
				put("10", "h");
				put("11", "j");
				put("12", "i");
				put("13", "l");
				put("14", "k");
				put("15", "a");
				put("16", "f");
				put("17", "F");
				put("18", "m");
				put("19", "l");
				put("20", "n");
				put("21", "o");
				put("22", "G");
				put("23", "q");
				put("24", "p");
				put("25", "r");
				put("26", "s");
				put("27", "t");
				put("28", "f");
				put("29", "f");
				put("30", "h");
				put("31", "j");
				put("32", "d");
			}
		};
	}

	public final static String appliancesObject = "appliances";
    public final static String standByApplianceId = "standby";

    /**
     * The count of 10 is fixed inside the path itself, so asking for a different number means
     * changing this string.
     */
    public final static String questionsObject = "last_questions/count/10";
    public final static String questionsObjectArg = "questions";
    public final static String registerObject = "register";
    public final static String userObjectArg = "users";
    public final static String countriesObject = "countries";

	//Parameters New Register/Login
	public final static String clientTypeIdArg = "client_type_id";

	// Login Objects
	public final static String meObject = "me";
	//Variables Facture
	public final static String buildingsGroupObject = "building_groups";
	public final static String buildingTariffObject = "current_tariff_cost";
	public final static String distributionArg = "distribution";
	public final static String distriCostArg = "distribution_energy_cost";
	//Variables Home realTime Data Segments
	public final static String buildingsObject = "buildings";
	public final static String buildingIdArg = "buildingId";
	//Variable capture last incorporation
	public final static String appliancetypes = "appliance_types";


}
