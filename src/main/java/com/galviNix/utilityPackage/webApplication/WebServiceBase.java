/*
 * Runs one of the StaticBaseWebMapping services on an AsyncTask and shows progress while it runs.
 * The progress is either a blocking ProgressDialog or a caller-supplied ProgressBar. The task
 * shows the progress in onPreExecute, performs the blocking call through ServiceHandler in
 * doInBackground, and hands the results to StaticBaseWebMapping in onPostExecute. ServiceData
 * carries the activity, the tag and the error flags from one phase to the next. doInBackground
 * pads each call so that the progress stays visible for at least MAX_LOADING_DELAY.
 */
package com.galviNix.utilityPackage.webApplication;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.galviNix.utilityPackage.baseApplication.ActivityBase;
import com.galvinix.campingtallinucci.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceBase {

    /**
     * With this set to false, printDebug logs nothing.
     */
    private static final Boolean DEBUG = false;

    /**
     * Uses the non-cancelable ProgressDialog, and returns the already started task so the caller
     * can keep or cancel it.
     */
    public AsyncTask<Void, Void, Void> callJSONService(ActivityBase activity, StaticBaseWebMapping.WebServigeTagEnum serviceName) {
        // Sets a JVM-wide property before each call, which disables HTTP keep-alive for
        // connections opened afterwards.
        System.setProperty("http.keepAlive", "false");
        AsyncTask<Void, Void, Void> asyncTask = new AsyncWebService(activity, serviceName);
        asyncTask.execute();
        return asyncTask;
    }

    /**
     * Uses the given ProgressBar instead of a dialog; a null bar simply shows no progress.
     */
    public AsyncTask<Void, Void, Void> callJSONService(ProgressBar progressBar, ActivityBase activity, StaticBaseWebMapping.WebServigeTagEnum serviceName) {
        System.setProperty("http.keepAlive", "false");
        AsyncTask<Void, Void, Void> asyncTask = new AsyncWebService(progressBar, activity, serviceName);
        asyncTask.execute();
        return asyncTask;
    }

    //## Async Task
    static class AsyncWebService extends AsyncTask<Void, Void, Void> {

        private ServiceData serviceData;

        AsyncWebService(ActivityBase activity, StaticBaseWebMapping.WebServigeTagEnum serviceName) {
            serviceData = new ServiceData(true, activity, serviceName);
        }

        AsyncWebService(ProgressBar progressView, ActivityBase activity, StaticBaseWebMapping.WebServigeTagEnum serviceName) {
            serviceData = new ServiceData(false, progressView, activity, serviceName);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the dialog or bar is visible
            // while the request is pending.
            if (serviceData.defaultProgress) {
                serviceData.progressDialog = new ProgressDialog(serviceData.activity);
                serviceData.progressDialog.setMessage(StaticBaseWebMapping.getProgressDialogText(serviceData.serviceTag, serviceData.activity));
                serviceData.progressDialog.setCancelable(false);
                serviceData.progressDialog.show();
            } else {
                if (serviceData.progressBar != null) {
                    serviceData.progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // initialTime is taken when ServiceData is built. If the call finishes after 500 ms,
            // the thread sleeps a further 1500 ms; after 2000 ms or more it does not sleep.
            doInBackgroundJSON();
            // keep the progress visible for at least MAX_LOADING_DELAY
            long elapsed = System.currentTimeMillis();
            if (elapsed - serviceData.initialTime < StaticBaseWebMapping.MAX_LOADING_DELAY) {
                try {
                    Thread.sleep(StaticBaseWebMapping.MAX_LOADING_DELAY - (elapsed - serviceData.initialTime));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        private void doInBackgroundJSON() {
            ServiceHandler sh = new ServiceHandler(serviceData.activity);

            // Making a request to url and getting response
            String requestUrl = StaticBaseWebMapping.addJSONRequestParameters(serviceData.serviceTag, serviceData.activity);
            String jsonStr = sh.makeServiceCall(requestUrl, null);
            printDebug(serviceData.serviceTag, "Call ", requestUrl + ".");
            printDebug(serviceData.serviceTag, "Respose ", jsonStr + ".");
            if (jsonStr != null) {
                try {
                    // The reply is first read as an array. A single object is then wrapped in a
                    // one-element array, so parseJSONArray handles only one shape.
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    serviceData.parsingError = StaticBaseWebMapping.parseJSONArray(jsonArray, serviceData.serviceTag, serviceData.activity);
                } catch (JSONException e) { // not an array, try Object
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(jsonObject);
                        serviceData.parsingError = StaticBaseWebMapping.parseJSONArray(jsonArray, serviceData.serviceTag, serviceData.activity);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        // Text that is neither an array nor an object counts as a download error.
                        // parsingError stays null, so the result handler shows the connection
                        // error.
                        serviceData.errorText = jsonStr;
                        serviceData.downloadError = true;
                    }
                }
            } else {
                // non ho ricevuto dati. Controllare la connessione
                serviceData.errorText = serviceData.activity.getContext().getString(R.string.loading_json_error);
                serviceData.downloadError = true;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground. The result handler is called before the
            // progress is hidden.
            StaticBaseWebMapping.doSomethingAfterJSONResponse(serviceData.downloadError, serviceData.parsingError, serviceData.serviceTag, serviceData.activity);
            if (serviceData.defaultProgress) {
                // The dialog exists only on the defaultProgress path, which is the path that
                // created it in onPreExecute.
                if (serviceData.progressDialog.isShowing()) {
                    serviceData.progressDialog.dismiss();
                }
            } else {
                if (serviceData.progressBar != null) {
                    serviceData.progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Per-task state shared by the three AsyncTask phases. It is written in the constructor
         * and in doInBackground, and read on the UI thread afterwards.
         */
        private class ServiceData {
            ActivityBase activity;
            ProgressBar progressBar;
            ProgressDialog progressDialog;
            StaticBaseWebMapping.WebServigeTagEnum serviceTag;
            long initialTime;
            Boolean defaultProgress;
            private boolean downloadError;
            /**
             * Three states: null means the reply was never parsed, and true or false is the result
             * of parseJSONArray.
             */
            private Boolean parsingError;
            private String errorText;

            ServiceData(boolean defaultProgress, ProgressBar progressBar, ActivityBase activity, StaticBaseWebMapping.WebServigeTagEnum serviceName) {
                this.initialTime = System.currentTimeMillis();
                this.downloadError = false;
                this.parsingError = null;
                this.errorText = "";
                this.defaultProgress = defaultProgress;
                this.activity = activity;
                this.serviceTag = serviceName;
                this.progressBar = progressBar;
            }

            ServiceData(boolean defaultProgress, ActivityBase activity, StaticBaseWebMapping.WebServigeTagEnum serviceName) {
                this.initialTime = System.currentTimeMillis();
                this.downloadError = false;
                this.parsingError = null;
                this.errorText = "";
                this.defaultProgress = defaultProgress;
                this.activity = activity;
                this.serviceTag = serviceName;
            }
        }

        /**
         * Logs at verbose level only when DEBUG is true.
         */
        private void printDebug(StaticBaseWebMapping.WebServigeTagEnum serviceName, String customMessage, String serviceMessage) {
            if (DEBUG != null) {
                if (DEBUG) {
                    ActivityBase.logVerbose(serviceName.name() + " " + customMessage + serviceMessage);
                }
            }
        }

    }
}
