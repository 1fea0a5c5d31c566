package com.valrolia.mirubee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.UrlArgument;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.customViews.CustomSpinner_ArrayAdapter;
import com.valrolia.model.ApplianceGroup;
import com.valrolia.model.Building;
import com.valrolia.model.Country;
import com.valrolia.model.DeviceType;
import com.valrolia.model.User;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens, controllers and models: logging, dialogs, view sizing,
 * the screen stack, number and date formatting, and session checks.
 */
public final class Utils {

    private static final String TAG = "Utils";

    private Utils() {
    }

    //region ============================================================ LOG

    /**
     * Debug log line. A null message is written as "null".
     */
    public static void Escriure(String msg) {
        Log.d(TAG, msg == null ? "null" : msg);
    }
    //endregion

    //region ============================================================ DIALOGS

    /**
     * Answer of mostrarPregunta_Si_No: yes() for the positive button, no() for the negative one or
     * when the dialog is cancelled.
     */
    public interface mostrarPregunta_Si_No_Resposta {
        void yes();
        void no();
    }

    /**
     * Error dialog for a failed request, with an OK button. The text is the server's message when
     * the response carries a non-empty one; otherwise code 429 (also every local network failure)
     * says there is no connection to the server, and anything else, including a null response,
     * gets the generic error text.
     */
    public static void mostrarOneButton_Error(Activity activity, ResponseServices response) {
        mostrarOneButton_Error(activity, response, activity.getString(R.string.error_generico));
    }

    /**
     * As above, with fallback in place of the generic error text.
     */
    public static void mostrarOneButton_Error(Activity activity, ResponseServices response, String fallback) {
        String message = fallback;
        if (response != null && response.getObjectResponse() instanceof String
                && ((String) response.getObjectResponse()).trim().length() > 0) {
            message = (String) response.getObjectResponse();
        } else if (response != null && response.getResponseCode() != null
                && response.getResponseCode().intValue() == Constants.KOTooManyRequestsServerTooBusy) {
            message = activity.getString(R.string.no_conexion_servidor);
        }
        mostrarOneButtonText(activity, activity.getString(R.string.errorTitle), message);
    }

    /**
     * Message dialog whose OK button only closes it. An empty title shows no title.
     */
    public static void mostrarOneButtonText(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title.length() > 0)
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Yes/No question. An empty title shows no title. Cancelling with the back key counts as No.
     */
    public static void mostrarPregunta_Si_No(Activity activity, String title, String message, final mostrarPregunta_Si_No_Resposta resposta) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title.length() > 0)
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                resposta.yes();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                resposta.no();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                resposta.no();
            }
        });
        builder.show();
    }
    //endregion

    //region ============================================================ VIEWS

    public static void mySetBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * The drawable for the current theme.
     */
    public static Drawable MyGetDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    // Same range and wrap-around as View.generateViewId, for versions that lack it.
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * A new positive view id, unique in the process and below the range used by resource ids
     * (0x7F......), so it can name a container for FragmentTransaction.add. Thread-safe.
     */
    public static int getNextIdVista() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return View.generateViewId();
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1;
            if (sNextGeneratedId.compareAndSet(result, newValue))
                return result;
        }
    }

    /**
     * dp to pixels for the screen density: 10 dp is 10 px at 160 dpi and 30 px at 480 dpi.
     */
    public static float convertDpToPixel(float dp, Resources resources) {
        return dp * (resources.getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Makes a list inside a ScrollView as tall as all its rows, so it does not scroll by itself.
     * For an ExpandableListView the rows are the groups plus the children of expanded groups, so
     * it is called again after each expand or collapse. Rows are measured at the list's width, or
     * unbounded before the list has been laid out.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        int width = listView.getWidth();
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        ajustarAlturaLista(listView, widthSpec);
    }

    /**
     * As above, but rows are measured at most as wide as the screen, so wrapped text gets its real
     * height even before the list has been laid out.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, Resources resources) {
        ajustarAlturaLista(listView, View.MeasureSpec.makeMeasureSpec(resources.getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST));
    }

    private static void ajustarAlturaLista(ListView listView, int widthSpec) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return;

        int count = adapter.getCount();
        int totalHeight = 0;
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < count; i++) {
            View row = adapter.getView(i, null, listView);
            // Rows inflated without a parent have no layout params, which some layouts need to
            // be measured.
            if (row.getLayoutParams() == null)
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.measure(widthSpec, heightSpec);
            totalHeight += row.getMeasuredHeight();
        }

        int height = totalHeight
                + listView.getDividerHeight() * Math.max(0, count - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Moves the group arrow of an expandable list to its right end: between 50 dp and 10 dp from
     * the right edge of the list, or of the screen while the list has no width yet. From API 18
     * the bounds are relative, so in right-to-left layouts the arrow goes to the end side.
     */
    public static void IndicatorRight(Activity activity, Resources resources, ExpandableListView list) {
        int width = list.getWidth() > 0 ? list.getWidth() : resources.getDisplayMetrics().widthPixels;
        int left = width - Math.round(convertDpToPixel(50, resources));
        int right = width - Math.round(convertDpToPixel(10, resources));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            list.setIndicatorBoundsRelative(left, right);
        else
            list.setIndicatorBounds(left, right);
    }

    /**
     * Hides the soft keyboard of the activity's window, whichever view has the focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * A blurred picture of what the activity shows now, for the background of a full-screen
     * dialog: the screen drawn, scaled down to a sixteenth and stretched back with filtering.
     */
    public static Drawable getFondoBlur(Activity activity, Resources resources) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 16), Math.max(1, bitmap.getHeight() / 16), true);
        return new BitmapDrawable(resources, Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true));
    }

    /**
     * Fills the spinner with the country names of SingletonMirubee.getCountryList(), in list order,
     * so the selected item id is the index into that list. layoutCerrado styles the closed spinner.
     * With seleccionarPais, the user's country (its code) is selected, or else the phone's country;
     * without a match the first one stays selected. No list gives an empty spinner.
     */
    public static void CargarSpinnerCountry(Activity activity, Spinner spinner, int layoutCerrado, boolean seleccionarPais) {
        ArrayList<Country> countries = SingletonMirubee.getInstance().getCountryList();
        String[] names = new String[countries == null ? 0 : countries.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = countries.get(i).getNameCountry();

        CustomSpinner_ArrayAdapter adapter = new CustomSpinner_ArrayAdapter(activity, layoutCerrado, names);
        spinner.setAdapter(adapter);

        if (seleccionarPais && names.length > 0) {
            User user = SingletonMirubee.getInstance().userData();
            int position = posicionPais(countries, user != null ? user.getCountry() : null);
            if (position == -1)
                position = posicionPais(countries, Locale.getDefault().getCountry());
            if (position != -1)
                spinner.setSelection(position);
        }
    }

    private static int posicionPais(ArrayList<Country> countries, String code) {
        if (code == null || code.length() == 0)
            return -1;
        for (int i = 0; i < countries.size(); i++) {
            if (code.equalsIgnoreCase(countries.get(i).getCodeCountry()))
                return i;
        }
        return -1;
    }

    /**
     * Replaces the static Typeface field named staticTypefaceFieldName (for example "MONOSPACE")
     * with the font file fontAssetName from the assets, so views using that family get the font.
     * A missing font or field leaves the typeface as it was.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, regular);
        } catch (Exception e) {
            Escriure("setDefaultFont " + fontAssetName + " not set: " + e);
        }
    }

    /**
     * The colour at amount of the way from one colour to the other, channel by channel including
     * alpha. amount is held to 0..1: 0 gives from, 1 gives to.
     */
    public static int getColor(int from, int to, float amount) {
        float t = Math.max(0f, Math.min(1f, amount));
        int a = Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t);
        int r = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t);
        int g = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t);
        int b = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t);
        return Color.argb(a, r, g, b);
    }
    //endregion

    //region ============================================================ SCREEN STACK

    /**
     * Records position as the current screen on top of the stack. Nothing is pushed when it is
     * already on top, so navigating again to the screen just taken by DesampilarPantalla does not
     * repeat it. addPila does not change this: callers pass false both to record a new screen and
     * when going back, and true on forward navigation, and both cases need the same push.
     */
    public static void PushPila(Stack<Integer> pila, int position, boolean addPila) {
        if (!pila.isEmpty() && pila.peek() == position)
            return;
        pila.push(position);
    }

    /**
     * Drops the current screen and returns the one before it, which stays on the stack as the new
     * current one. -1 when there is no previous screen; the only screen is then kept.
     */
    public static int DesampilarPantalla(Stack<Integer> pila) {
        if (pila.size() < 2)
            return -1;
        pila.pop();
        return pila.peek();
    }
    //endregion

    //region ============================================================ NUMBERS

    /**
     * Rounds half up to the given decimals: 1234.6 with 0 gives 1235, 2.345 with 1 gives 2.3.
     * The float is read by its shortest decimal text, so 0.15 with 1 gives 0.2 although its binary
     * value lies just below 0.15. NaN and infinities come back unchanged.
     */
    public static float myRound(float value, int decimals) {
        if (Float.isNaN(value) || Float.isInfinite(value))
            return value;
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }

    private static float suma(float[] values) {
        float total = 0f;
        for (float value : values)
            total += value;
        return total;
    }

    /**
     * Each value's share of the sum, in degrees, so the sweeps add up to 360. A zero sum gives all
     * zeros.
     */
    public static float[] scaleDegree(float[] values) {
        return scaleShares(values, 360f);
    }

    /**
     * Each value's share of the sum, as an angle in units of pi, so the angles add up to 2. A zero
     * sum gives all zeros.
     */
    public static float[] scaleRadiant(float[] values) {
        return scaleShares(values, 2f);
    }

    private static float[] scaleShares(float[] values, float whole) {
        float total = suma(values);
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = total != 0f ? values[i] / total * whole : 0f;
        return result;
    }

    /**
     * Each value as a whole percentage of total (not of the values' own sum), rounded half up. A
     * zero total gives all zeros.
     */
    public static int[] scaledTantoPorCiento(float[] values, float total) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = total != 0f ? Math.round(values[i] * 100f / total) : 0;
        return result;
    }
    //endregion

    //region ============================================================ DATES

    /**
     * The calendar's local date and time, in its own time zone, as yyyy-MM-dd'T'HH:mm:ss with no
     * zone, e.g. 2016-03-01T23:59:59. It goes unencoded into request paths.
     */
    public static String Cal_toString_iso8601(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }

    /**
     * A full timestamp as the server sends it, 2016-03-01T13:05:00+01:00, or as
     * Cal_toString_iso8601 writes it, in local time. A date alone or anything else gives null.
     */
    public static Date String_To_Date(String text) {
        String value = text.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        return parseExacto(value, value.length() > 19 ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss");
    }

    // Parses the whole text with the pattern, at local midnight; any leftover text gives null.
    private static Date parseExacto(String text, String pattern) {
        String value = text.trim();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = sdf.parse(value, position);
        if (date == null || position.getIndex() != value.length())
            return null;
        return date;
    }

    /**
     * A day, yyyy-MM-dd, at local midnight. Anything else gives null.
     */
    public static Date String_To_Date_OnlyDate(String text) {
        return parseExacto(text, "yyyy-MM-dd");
    }

    /**
     * A month, yyyy-MM, at local midnight of its first day. Anything else gives null.
     */
    public static Date String_To_Date_OnlyMonth(String text) {
        return parseExacto(text, "yyyy-MM");
    }

    // Timestamp, then day, then month, as the chart screens try them.
    private static Calendar calendarioDe(String datetime) {
        Date date = String_To_Date(datetime);
        if (date == null)
            date = String_To_Date_OnlyDate(datetime);
        if (date == null)
            date = String_To_Date_OnlyMonth(datetime);
        if (date == null)
            return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Hour of the day, 0 to 23, in local time. 0 when the text is not a date.
     */
    public static int getHour(String datetime) {
        Calendar calendar = calendarioDe(datetime);
        return calendar != null ? calendar.get(Calendar.HOUR_OF_DAY) : 0;
    }

    /**
     * Day of the month, 1 to 31, in local time. 0 when the text is not a date.
     */
    public static int getDay(String datetime) {
        Calendar calendar = calendarioDe(datetime);
        return calendar != null ? calendar.get(Calendar.DAY_OF_MONTH) : 0;
    }

    /**
     * Month, 1 to 12, in local time. 0 when the text is not a date.
     */
    public static int getMonth(String datetime) {
        Calendar calendar = calendarioDe(datetime);
        return calendar != null ? calendar.get(Calendar.MONTH) + 1 : 0;
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
    //endregion

    //region ============================================================ JSON

    /**
     * A JSON object with one field per argument, name to value, in list order. A null value
     * becomes JSON null.
     */
    public static JSONObject getArguments(ArrayList<UrlArgument> arguments) {
        JSONObject json = new JSONObject();
        for (UrlArgument argument : arguments) {
            try {
                json.put(argument.getName(), argument.getValue() != null ? argument.getValue() : JSONObject.NULL);
            } catch (JSONException e) {
                Escriure("getArguments: " + argument.getName() + " not added");
            }
        }
        return json;
    }

    /**
     * Every field of the object as text, e.g. {"answer":2,"text":"Yes"} gives answer="2" and
     * text="Yes". A null object throws, so the caller can skip it.
     */
    public static HashMap<String, String> toMap(JSONObject object) throws JSONException {
        if (object == null)
            throw new JSONException("toMap: null object");
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, String.valueOf(object.get(key)));
        }
        return map;
    }
    //endregion

    //region ============================================================ APP, DEVICES AND SESSION

    /**
     * The installed versionCode; the build's own one if the package cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_CODE;
        }
    }

    /**
     * The group name used in appliance_types/group/..., e.g. "residential". "" without a group.
     */
    public static String getApplianceGroupDescription(ApplianceGroup group) {
        if (group == null || group.group == null)
            return "";
        return group.group;
    }

    // Wi-Fi configuration of the "smilics" kind; false for a missing type or field.
    private static boolean esConfiguracionSmilics(DeviceType deviceType) {
        return deviceType != null && deviceType.wifi_configuration != null && deviceType.isWiBeeeDevice();
    }

    /**
     * Whether the meter type with this id is configured over Wi-Fi the "smilics" way. False when
     * the types are not loaded yet or the id is unknown.
     */
    public static boolean isWiBeeeDevice(String meterTypeId) {
        SingletonMirubee singleton = SingletonMirubee.getInstance();
        if (meterTypeId == null || singleton.deviceTypes == null)
            return false;
        return esConfiguracionSmilics(singleton.getDeviceTypeById(meterTypeId));
    }

    /**
     * Whether the type id is a second-generation box, single or three-phase ("mirubox_v2...").
     */
    public static boolean isMiruboxV2(String meterTypeId) {
        return meterTypeId != null && meterTypeId.startsWith("mirubox_v2");
    }

    public static boolean isMiruboxV2Tri(String meterTypeId) {
        return Constants.mirubeeV2TriTypeId.equals(meterTypeId);
    }

    /**
     * Whether any building of the logged-in user has at least one meter.
     */
    public static boolean getMiruboxInstalado() {
        User user = SingletonMirubee.getInstance().userData();
        if (user == null || user.getBuildings() == null)
            return false;
        for (Building building : user.getBuildings()) {
            if (building.meters != null && !building.meters.isEmpty())
                return true;
        }
        return false;
    }

    /**
     * Checks that the session loaded at login is still in memory, and tells whether the user has
     * a building. Throws IllegalStateException when it is gone (no token, no user id or no
     * building list), which happens when the system has killed and recreated the process.
     */
    public static boolean IsConfiguracionCasaHecha() {
        SingletonMirubee singleton = SingletonMirubee.getInstance();
        User user = singleton.userData();
        if (singleton.tockenSession() == null || user == null || user.getId() == null || user.getBuildings() == null)
            throw new IllegalStateException("Session data not loaded");
        return !user.getBuildings().isEmpty();
    }

    /**
     * SSID of the access point a box opens for its set-up: the prefix and its sid.
     */
    public static String getWifiName(String sid) {
        return Constants.prefijoWifi + (sid != null ? sid : "");
    }

    /**
     * Signal bars, 0 to 5, of a network in a device's scan list. A device of the "smilics"
     * configuration gives a strength from 0 to 100, taken as a percentage; any other value is an
     * RSSI in dBm, where a positive number is read as the size of a negative one (52 as -52).
     * A negative value is always dBm. Text that is not a number gives -1.
     */
    public static int getWifiRssi(String rssi) {
        if (rssi == null)
            return -1;
        float value;
        try {
            value = Float.parseFloat(rssi.trim());
        } catch (NumberFormatException e) {
            return -1;
        }

        if (value >= 0 && esConfiguracionSmilics(SingletonMirubee.getInstance().getDeviceTypeConfiguration())) {
            return Math.round(Math.min(value, 100f) * 5f / 100f);
        }
        int dBm = Math.round(value > 0 ? -value : value);
        return WifiManager.calculateSignalLevel(dBm, 6);
    }
    //endregion
}
