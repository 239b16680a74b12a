/*
 * Performs one blocking HTTP GET through a Volley request queue and returns the response body as a
 * string, or null on failure. makeServiceCall queues a JsonObjectRequest whose callbacks write
 * into a MyCntainer, then polls that container from the calling thread until a result, a timeout,
 * an interrupt or an offline state fills it. Because the call sleeps while it waits, it must run
 * off the thread that delivers Volley's callbacks. In this code it is called from
 * AsyncWebService.doInBackground.
 */
package com.galviNix.utilityPackage.webApplication;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.galviNix.utilityPackage.webApplication.recheability.NetworkChangeReceiver;

import org.json.JSONObject;

class ServiceHandler {
    private RequestQueue queue;

    ServiceHandler(Context context) {
        queue = Volley.newRequestQueue(context);
    }

    /**
     * Returns the JSON text of the reply, or null on a network error, on a timeout, on an
     * interrupt, or when NetworkChangeReceiver reports no connection.
     */
    String makeServiceCall(String url, final JSONObject jsonObject) {

        final MyCntainer container = new MyCntainer();

        // When offline, no request is queued and null is returned at once.
        if (NetworkChangeReceiver.connected) {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, url, jsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            container.set(response.toString());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            container.set(null);
                        }
                    });
            queue.add(jsObjRequest);
            // poll until the response arrives, giving up after two minutes
            long t = System.currentTimeMillis();
            // The container is checked every 1.5 seconds. A reply that lands after 4 seconds is
            // picked up at the 4.5-second check, and with no reply the loop gives up once more
            // than 120 seconds have passed.
            while (!container.isInitialized()) {
                try {
                    Thread.sleep(1500);
                    if (System.currentTimeMillis() - t > 1000 * 120) {
                        container.set(null);
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The caller is being cancelled: keep its interrupt and give up as on a timeout.
                    Thread.currentThread().interrupt();
                    container.set(null);
                    break;
                }
            }
        } else {
            container.set(null);
        }
        return container.get();
    }

    public class MyCntainer {
        /**
         * A JSONObject's text starts with "{", so a real response can never equal this marker. The
         * value therefore means "no result yet".
         */
        final String INITIAL_RESPONSE = "-1";
        /**
         * volatile so that a value written by the Volley callback is seen by the polling thread.
         */
        volatile String contents = INITIAL_RESPONSE;

        public void set(String newString) {
            contents = newString;
        }

        String get() {
            return contents;
        }

        /**
         * null counts as finished, because every failure path stores null to end the wait.
         */
        boolean isInitialized() {
            if (get() == null) {
                return true;
            }
            return !get().equals(INITIAL_RESPONSE);
        }
    }

}
