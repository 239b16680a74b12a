/*
 * Holds the six string fields of a push notification: id, idContenuto, tipo, badge, message and
 * title. It builds them from one of three sources: a Firebase message's data map, the extras of
 * the Intent that launched an activity, or a field-by-field copy. Missing keys fall back to
 * class-level defaults, and each fallback is logged. Every constructor except the no-argument one
 * ends in validate, which sets the validity flag. putExtra writes the fields back under the same
 * key names, so an Intent filled by FCMListener can be read by the ActivityBase constructor.
 */
package com.galviNix.utilityPackage.notificationClasses;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.galviNix.utilityPackage.baseApplication.ActivityBase;
import com.galvinix.campingtallinucci.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationData {

    private static String WEBNAME_ID = "id";
    private static String WEBNAME_ID_CONTENUTO = "idContenuto";
    private static String WEBNAME_TIPO = "tipo";
    private static String WEBNAME_BADGE = "badge";
    private static String WEBNAME_MESSAGE = "message";
    private static String WEBNAME_TITLE = "titolo";

    /**
     * None of the four statics below is assigned in this class, so each is null. A message without
     * one of these keys leaves that field null, which validate then marks as invalid.
     */
    private static String WEBVALUE_ID_CNST;
    private static String WEBVALUE_ID_CONTENUTO_CNST;
    private static String WEBVALUE_TIPO_CNST;
    private static String WEBVALUE_BADGE_CNST;
    private static String WEBVALUE_MESSAGE_CNST = "News";
    private static String WEBVALUE_TITLE_CNST = "Holiday Park";

    private String id;
    private String idContenuto;
    private String tipo;
    private String badge;
    private String message;
    private String title;

    private boolean isValid = false;

    /**
     * validate is not called here, so isValid stays false even though message and title get text
     * defaults.
     */
    public NotificationData() {
        this.id = WEBVALUE_ID_CNST;
        idContenuto = WEBVALUE_ID_CONTENUTO_CNST;
        tipo = WEBVALUE_TIPO_CNST;
        badge = WEBVALUE_BADGE_CNST;
        message = WEBVALUE_MESSAGE_CNST;
        title = WEBVALUE_TITLE_CNST;
    }

    /**
     * A null message leaves every field null and isValid false.
     */
    NotificationData(RemoteMessage remoteMessage) {
        if (remoteMessage != null) {
            // Unlike the other fields, id is read straight from the map without a default or a
            // log, so a missing "id" gives null.
            id = remoteMessage.getData().get(WEBNAME_ID);
            idContenuto = fetchMessage(remoteMessage.getData(), WEBNAME_ID_CONTENUTO, WEBVALUE_ID_CONTENUTO_CNST);
            tipo = fetchMessage(remoteMessage.getData(), WEBNAME_TIPO, WEBVALUE_TIPO_CNST);
            badge = fetchMessage(remoteMessage.getData(), WEBNAME_BADGE, WEBVALUE_BADGE_CNST);
            message = fetchMessage(remoteMessage.getData(), WEBNAME_MESSAGE, WEBVALUE_MESSAGE_CNST);
            title = fetchMessage(remoteMessage.getData(), WEBNAME_TITLE, WEBVALUE_TITLE_CNST);
            this.validate();
        } else {
            ActivityBase.log("null Remote Message for NotificationData !!!");
        }
    }

    /**
     * Reads back the extras written by putExtra. When no extras exist, all fields stay null and
     * the object is invalid.
     */
    public NotificationData(ActivityBase activity) {
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null) {
            id = fetchIntent(bundle, WEBNAME_ID, WEBVALUE_ID_CNST);
            idContenuto = fetchIntent(bundle, WEBNAME_ID_CONTENUTO, WEBVALUE_ID_CONTENUTO_CNST);
            tipo = fetchIntent(bundle, WEBNAME_TIPO, WEBVALUE_TIPO_CNST);
            badge = fetchIntent(bundle, WEBNAME_BADGE, WEBVALUE_BADGE_CNST);
            // Here the message and title defaults come from string resources, not from the static
            // constants used for Firebase messages.
            message = fetchIntent(bundle, WEBNAME_MESSAGE, activity.getString(R.string.new_push));
            title = fetchIntent(bundle, WEBNAME_TITLE, activity.getString(R.string.app_name));
            this.validate();
        } else {
            ActivityBase.log("null intent Extra for NotificationData !!!");
        }
    }

    /**
     * Used by copy. Validity is recomputed from the fields, so a copy of an invalidated object
     * becomes valid again if all six fields are non-empty.
     */
    private NotificationData(String id, String idContenuto, String tipo, String badge, String message, String title) {
        this.id = id;
        this.idContenuto = idContenuto;
        this.tipo = tipo;
        this.badge = badge;
        this.message = message;
        this.title = title;
        this.validate();
    }

    /**
     * A key that is present is returned even if its value is empty. An empty value still fails
     * validate later.
     */
    private String fetchMessage(Map<String, String> data, String key, String defaultValue) {
        if (data.containsKey(key)) {
            return data.get(key);
        } else {
            ActivityBase.log("a notification should have a \"" + key + "\" !!");
            return defaultValue;
        }
    }

    private String fetchIntent(Bundle bundle, String key, String defaultValue) {
        if (bundle.containsKey(key)) {
            // Bundle.getString returns null when the stored value is not a String, so a key of
            // another type gives null here.
            return bundle.getString(key);
        } else {
            ActivityBase.log("a notification should have a \"" + key + "\" !!");
            return defaultValue;
        }
    }

    /**
     * Every field is tried before the result is checked, so the non-null fields are still written
     * when one is null. For example, a null badge writes the other five extras and the method
     * returns false.
     */
    boolean putExtra(Intent intent) {
        List<Boolean> checks = new ArrayList<>();
        checks.add(putData(intent, id, WEBNAME_ID));
        checks.add(putData(intent, idContenuto, WEBNAME_ID_CONTENUTO));
        checks.add(putData(intent, tipo, WEBNAME_TIPO));
        checks.add(putData(intent, badge, WEBNAME_BADGE));
        checks.add(putData(intent, message, WEBNAME_MESSAGE));
        checks.add(putData(intent, title, WEBNAME_TITLE));

        for (Boolean c : checks) {
            if (!c) {
                return false;
            }
        }
        return true;
    }

    private boolean putData(Intent intent, String value, String name) {
        if (value != null) {
            intent.putExtra(name, value);
            return true;
        }
        ActivityBase.log("Notification Data on intent error, invalid null " + name);
        return false;
    }

    public NotificationData copy() {
        return new NotificationData(id, idContenuto, tipo, badge, message, title);
    }

    public String getIdContenuto() {
        return idContenuto;
    }

    public String getTipo() {
        return tipo;
    }

    public String getBadge() {
        return badge;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }


    public boolean isValid() {
        return isValid;
    }

    public boolean isInvalid() {
        return !isValid;
    }

    /**
     * Only the flag changes; the fields keep their values.
     */
    public void invalidate() {
        isValid = false;
    }

    /**
     * Valid only when all six fields are non-null and non-empty; one empty string is enough to
     * make the object invalid.
     */
    private void validate() {
        if (this.getIdContenuto() == null || this.getIdContenuto().isEmpty() ||
                this.getTipo() == null || this.getTipo().isEmpty() ||
                this.getBadge() == null || this.getBadge().isEmpty() ||
                this.getId() == null || this.getId().isEmpty() ||
                this.getMessage() == null || this.getMessage().isEmpty() ||
                this.getTitle() == null || this.getTitle().isEmpty()) {
            isValid = false;
        } else {
            isValid = true;
        }
    }

    @Override
    public String toString() {
        return "NotificationData" + "{" +
                "valid:" + (isValid ? "valid" : "invalid") + " -> " +
                "id='" + id + '\'' +
                ", idContenuto='" + idContenuto + '\'' +
                ", tipo='" + tipo + '\'' +
                ", badge='" + badge + '\'' +
                ", message='" + message + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
