/*
 * Maps each web service tag to its request URL, its progress text and how its JSON reply is
 * handled. WebServiceBase.AsyncWebService calls addJSONRequestParameters to build the GET URL. It
 * feeds the parsed reply to parseJSONArray, which stores the fields in static variables, and then
 * calls doSomethingAfterJSONResponse on the UI thread to act on them. The parsed values are shared
 * static state, so a later call sees what an earlier one left behind. NOTIFY, and the result
 * handling of both WELCOME and NOTIFY, cast the activity to MainView.
 */
package com.galviNix.utilityPackage.webApplication;

import android.widget.Toast;

import com.galviNix.homeClasses.AppData;
import com.galviNix.homeClasses.MainView;
import com.galviNix.utilityPackage.baseApplication.ActivityBase;
import com.galvinix.campingtallinucci.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticBaseWebMapping {

    public enum WebServigeTagEnum {
        WELCOME,
        NOTIFY,
        PUSH_ID
    }

    public static final String SERVICE_BASDE_PATH = "http://www.campsite-app.example/";
    /**
     * Milliseconds; AsyncWebService keeps its progress indicator up for at least this long.
     */
    final static Long MAX_LOADING_DELAY = 2000L;

    /**
     * Filled by parseJSONArray and read by doSomethingAfterJSONResponse. Because they are static,
     * values from an earlier call persist until they are overwritten.
     */
    private static String welcomeResponseStatus;
    private static String welcomeResponseMessage;
    private static String welcomeResponseUrl;
    private static String welcomeResponseId;

    private static String notifyResponseStatus;
    private static String notifyErrorMsg;
    private static String notifyUrl;

    static String getProgressDialogText(WebServigeTagEnum serviceName, ActivityBase activity) {
        switch (serviceName) {
            case WELCOME:
                return "Loading...";
            case NOTIFY:
                return "Loading...";
            case PUSH_ID:
                return "Loading...";
            default:
                return "";
        }
    }


    /**
     * Builds the full GET URL. For PUSH_ID the result is SERVICE_BASDE_PATH +
     * "webservices_app/setIdRegistration.php?idDevice1=<deviceId>&idRegistration=<pushId>". A null
     * value appears in the URL as the text "null".
     */
    static String addJSONRequestParameters(WebServigeTagEnum serviceName, ActivityBase activity) {
        String requestUrl = null;
        final AppData appData = AppData.loadFromMemory(activity);

        switch (serviceName) {
            case WELCOME:
                requestUrl = getServiceUrl(serviceName) + formatUrlVariable("idDevice1", appData.getDeviceId(), true) +
                        formatUrlVariable("idDevice2", appData.getMacAddress()) +
                        formatUrlVariable("tipoOS", appData.getOsName()) +
                        formatUrlVariable("versioneOS", appData.getOsVersion()) +
                        formatUrlVariable("versioneAPP", appData.getAppVersion()) +
                        formatUrlVariable("idRegistration", appData.getPushId()) +
                        formatUrlVariable("lang", activity.getString(R.string.service_lang_tag));
                break;
            // Reads the notification fields from the activity, which must be a MainView holding
            // the NotificationData.
            case NOTIFY:
                requestUrl = getServiceUrl(serviceName) + formatUrlVariable("idDevice1", appData.getDeviceId(), true) +
                        formatUrlVariable("versioneOS", appData.getOsVersion()) +
                        formatUrlVariable("versioneAPP", appData.getAppVersion()) +
                        formatUrlVariable("BADGE", ((MainView) activity).getNotificationData().getBadge()) +
                        formatUrlVariable("ID_NOTIFICA", ((MainView) activity).getNotificationData().getId()) +
                        formatUrlVariable("TIPOLOGIA_AVVISO", ((MainView) activity).getNotificationData().getTipo()) +
                        formatUrlVariable("ID_CONTENUTO", ((MainView) activity).getNotificationData().getIdContenuto()) +
                        formatUrlVariable("LANG", activity.getString(R.string.service_lang_tag));
                break;
            case PUSH_ID:
                requestUrl = getServiceUrl(serviceName) + formatUrlVariable("idDevice1", appData.getDeviceId(), true) +
                        formatUrlVariable("idRegistration", appData.getPushId());
                break;
        }
        return requestUrl;
    }

    private static String getServiceUrl(WebServigeTagEnum serviceName) {
        switch (serviceName) {
            case WELCOME:
                return SERVICE_BASDE_PATH + "webservices_app/" + "welcome.php";
            case NOTIFY:
                return SERVICE_BASDE_PATH + "webservices_app/" + "openNotifica.php";
            case PUSH_ID:
                return SERVICE_BASDE_PATH + "webservices_app/" + "setIdRegistration.php";
        }
        return null;
    }

    private static String formatUrlVariable(String name, String value) {
        return formatUrlVariable(name, value, false);
    }

    private static String formatUrlVariable(String name, Integer value) {
        return formatUrlVariable(name, String.valueOf(value), false);
    }

    private static String formatUrlVariable(String name, Integer value, boolean isFirstVariable) {
        return formatUrlVariable(name, String.valueOf(value), isFirstVariable);
    }

    /**
     * Values are appended exactly as given. The first parameter gets "?" and all others "&", e.g.
     * ("lang", "it", false) gives "&lang=it".
     */
    private static String formatUrlVariable(String name, String value, boolean isFirstVariable) {
        String firstChar;
        if (isFirstVariable) {
            firstChar = "?";
        } else {
            firstChar = "&";
        }
        return firstChar + name + "=" + value;
    }

    /**
     * getString throws JSONException when a key is missing, and the caller catches that. When the
     * array has several objects, the last one's values win.
     */
    static boolean parseJSONArray(JSONArray jsonArray, WebServigeTagEnum serviceName, ActivityBase activity) throws JSONException {

        switch (serviceName) {
            case WELCOME:
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject oneObject = jsonArray.getJSONObject(i);
                    { // welcome responce
                        welcomeResponseStatus = oneObject.getString("status");
                        welcomeResponseMessage = oneObject.getString("message");
                        welcomeResponseUrl = oneObject.getString("URL");
                        welcomeResponseId = oneObject.getString("idDevice");
                    }
                }
                break;
            case NOTIFY:
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject oneObject = jsonArray.getJSONObject(i);
                    { // notification responce
                        notifyResponseStatus = oneObject.getString("status");
                        notifyErrorMsg = oneObject.getString("message");
                        notifyUrl = oneObject.getString("URL");
                    }
                }
                break;
            case PUSH_ID:
                break;
        }
        // The & operators evaluate every comparison. The result is true, meaning a parsing error,
        // only when neither the welcome set nor the notify set has all its fields non-null,
        // counting values left from earlier calls.
        return !((welcomeResponseStatus != null) & (welcomeResponseMessage != null) & (welcomeResponseUrl != null) & (welcomeResponseId != null)) &
                !((notifyResponseStatus != null) & (notifyErrorMsg != null) & (notifyUrl != null));
    }

    /**
     * downloadError comes from a primitive field and is never null. parsingError stays null when
     * the reply was never parsed, so that case shows the generic connection error.
     */
    static void doSomethingAfterJSONResponse(Boolean downloadError, Boolean parsingError, WebServigeTagEnum serviceName, ActivityBase activity) {

        if (!((downloadError != null) & (parsingError != null))) {
            showServiceError(activity.getResources().getString(R.string.connection_error), activity);
        } else if (!parsingError) {

            // PUSH_ID has no case here, so its reply triggers no action beyond the caller hiding
            // the progress indicator.
            switch (serviceName) {
                case WELCOME:
                    // On status "200", the device id returned by the server is stored before
                    // MainView loads the returned URL.
                    if (welcomeResponseStatus.equals("200") && !downloadError) {
                        AppData.storeDeviceId(welcomeResponseId, activity);
                        ((MainView) activity).loadUrl(welcomeResponseUrl);
                    } else {
                        showServiceError(welcomeResponseMessage, activity);
                        ((MainView) activity).hideProgressBar();
                    }
                    break;
                case NOTIFY:
                    if (notifyResponseStatus.equals("200") && !downloadError) {
                        ((MainView) activity).loadUrl(notifyUrl, false);
                    } else {
                        showServiceError(notifyErrorMsg, activity);
                        ((MainView) activity).hideProgressBar();
                    }
                    break;
            }
        }
    }

    /**
     * A null or empty server message still shows the resource prefix with an empty detail line.
     */
    private static void showServiceError(String message, ActivityBase activity) {
        if (message == null || message.isEmpty()) {
            message = "";
        }
        Toast.makeText(activity, activity.getString(R.string.service_error) + ":\n" + message, ActivityBase.TOAST_MESSAGE_DURATION).show();
    }

    private StaticBaseWebMapping() {
        // This utility class is not publicly instantiable
        throw new AssertionError();
    }
}
