/*
 * Shows a speech dialog, recognizes the spoken text through the API.AI client and turns the result
 * into one string for the caller. startAITextRecognition builds the dialog from the shared
 * configuration. Its result listener closes the dialog, then maps a recognized action to a URL or
 * search query before calling the listener's onComplete. Recognition errors, cancellation and any
 * exception while reading the result all end in onError instead.
 */
package com.dalnolor.kidsafebrowser.controllers;

import ai.api.android.AIConfiguration;
import ai.api.model.AIError;
import ai.api.model.AIResponse;
import ai.api.ui.AIDialog;

import android.content.Context;
import android.widget.Toast;

import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kpsbcontrolpanel.Utility;

import java.util.Locale;

public class AITextController {

    public static final String ACCESS_TOKEN = "YOUR_API_AI_ACCESS_TOKEN";
    private static final String TAG = "AITextController";
    private AITextControllerListener listener;
    /**
     * Built once per instance; the recognition language is the default locale's language code at
     * construction time, so later locale changes are not picked up by an existing controller.
     */
    final AIConfiguration config = new AIConfiguration(
            ACCESS_TOKEN,
            ai.api.AIConfiguration.SupportedLanguages.fromLanguageTag(Locale.getDefault().getLanguage()),
            AIConfiguration.RecognitionEngine.System);

    public void startAITextRecognition(final Context context, AITextControllerListener listener) {
        final AIDialog aiDialog = new AIDialog(context, config, R.layout.aidialog_dark);
        aiDialog.setResultsListener(new AIDialog.AIDialogListener() {
            @Override
            public void onResult(AIResponse result) {
                try {
                    String input;

                    // The resolved query is the fallback result: it is kept when there is no
                    // action, or an action other than browser.open or web.search.
                    input = result.getResult().getResolvedQuery();
                    aiDialog.close();

                    if (result.getResult().getAction() != null) {
                        String action = result.getResult().getAction();
                        if (action != null) {
                            if (action.equals("browser.open")) {
                                // For browser.open the url parameter replaces the query, with no
                                // fallback to the resolved query.
                                input = result.getResult().getStringParameter("url");
                                Utility.trackThings("successBrowserVoiceNavigation", context);

                            } else if (action.equals("web.search")) {
                                input = result.getResult().getStringParameter("q");
                                // A web.search without a usable q parameter falls back to the
                                // resolved query; the search success event is recorded only on
                                // this fallback path.
                                if (input == null || input.isEmpty()) {
                                    input = result.getResult().getResolvedQuery();
                                    Utility.trackThings("successSearchVoiceNavigation", context);
                                }

                            }
                        }
                    }
                    listener.onComplete(input);

                } catch (Exception e) {
                    // Any exception while reading the response, for example a missing result
                    // object, is reported with a toast and onError instead of onComplete.
                    Toast.makeText(context, R.string.voice_navigaion_error, Toast.LENGTH_LONG).show();
                    listener.onError();
                    Utility.logErrorMsg("onResult ", TAG, e);
                    Utility.trackThings("errorVoiceNavigation", context);
                }

            }

            @Override
            public void onError(final AIError error) {
                aiDialog.close();
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                listener.onError();
                Utility.trackThings("errorVoiceNavigation", context);
            }

            @Override
            public void onCancelled() {
                aiDialog.close();
                Toast.makeText(context, "Process cancelled", Toast.LENGTH_SHORT).show();
                // Cancellation is reported through onError as well, so callers see it the same way
                // as a recognition failure.
                listener.onError();
                Utility.trackThings("cancelledVoiceNavigation", context);
            }
        });

        // Results arrive later through the listener set above, not from this call.
        aiDialog.showAndListen();
    }

    public interface AITextControllerListener {
        void onComplete(String command);

        void onError();
    }

}
