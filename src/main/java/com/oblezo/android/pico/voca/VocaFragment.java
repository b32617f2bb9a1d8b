/*
 * Lets the user speak a contact name, then opens a call screen or a contact list from the result.
 * onResume sets this fragment's recognition callback and registers two VocanomManager readiness
 * callbacks, then sets the main button and the two texts from the static engine and contact-list
 * flags. onPause undoes the registrations and cancels any running recognition. A press on the main
 * button starts VocanomManager.recognizeContacts, after which the service calls listening
 * (animation on), prepared (start beep) and recognizedContacts (animation off, result beep,
 * contact routing). View updates are posted to handler rather than applied directly in the
 * callbacks.
 */
package com.oblezo.android.pico.voca;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.acnlp.data.AcNlpUserOption;
import com.ixlator.android.media.acnlp.data.AcNlpUserResult;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.BaseFragment;
import com.oblezo.android.pico.fragments.DialPadFragment;
import com.oblezo.android.pico.fragments.StartFragment;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;

import java.util.ArrayList;
import java.util.List;

public class VocaFragment extends BaseFragment {

    private static final String TAG = "VocaFragment";
    /**
     * Argument key read in onCreateView; when true, onResume starts listening once, and only if
     * the engine and the contact list are both ready.
     */
    public static final String AUTO_START = "AUTO_START";

    
    /**
     * Debounce window in milliseconds for starting recognition from the main button.
     */
    private static long mainButtonTimeMax = 1000;
    /**
     * Time of the last start or cancel from the main button; 0 means no press yet, which lets the
     * first press through without checking the window.
     */
    private long mainButtonTime;

    private ImageView mainBUtton;

    TextView upperText;

    TextView lowerText;

    /**
     * Taken from the application context in onCreateView; the callbacks read strings from it, so
     * they must not run before onCreateView.
     */
    private Resources resource;

    private View fragmentView;

    /**
     * Cleared in onResume after its first check, so coming back to the fragment never starts
     * listening a second time.
     */
    private boolean autoStart;

    /**
     * Runs when VocanomManager finishes setting the contact list: enables the button and shows the
     * prompt. It is registered only between onResume and onPause.
     */
    public VocanomManager.VocaContactListSetCallback vocaContactListSetCallback = new
            VocanomManager.VocaContactListSetCallback() {
                @Override
                public void contactListSet() {
                    setTextWithHandler(upperText, "");
                    setButtonHandler(mainBUtton, true);
                    setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text));
                }
            };

    /**
     * Runs when the engine finishes initializing; the button is enabled only if the contact list
     * is also done, otherwise it stays disabled with the contacts message.
     */
    public VocanomManager.VocaEngineInitiliazedCallback vocaEngineInitiliazedCallback = new
            VocanomManager.VocaEngineInitiliazedCallback() {
                @Override
                public void engineInitialized() {
                    if (VocanomManager.isListSetFinished) {
                        setTextWithHandler(upperText, "");
                        setButtonHandler(mainBUtton, true);
                        setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text));
                    } else {
                        setTextWithHandler(upperText, resource.getString(R.string.voca_fragment_upper_text_init_contacts));
                        setButtonHandler(mainBUtton, false);
                        setTextWithHandler(lowerText, "");
                    }
                }
            };

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Read once so the state choice and the auto start check below use the same value.
        final boolean isEngineInitialized = VocanomManager.isEngineInitlalized;
        Log.d(TAG, "isEngineConnected: " + AcNlpServiceConnection.getInstance()
                .isEngineConnected());
        Log.d(TAG, "isEngineInitialized: " + isEngineInitialized);
        Log.d(TAG, "isInRecognizeState: " + AcNlpServiceConnection.getInstance()
                .isInRecognizeState());


        // The recognition callback is set again here because onPause, onDestroy and a successful
        // result all remove it.
        AcNlpServiceConnection.getInstance().setRecognitionCallback(acNlpRecognitionCallback);
        VocanomManager.registerVocaContactListSetCallback(vocaContactListSetCallback);
        VocanomManager.registerVocaEngineInitiliazedCallback(vocaEngineInitiliazedCallback);

        Log.d(TAG, "isListSetFinished: " + VocanomManager.isListSetFinished);
        // Three states: engine not ready gives a disabled button with the engine message; engine
        // ready and list done gives an enabled button with the prompt; engine ready and list not
        // done gives a disabled button with the contacts message.
        if (!isEngineInitialized) {
            setTextWithHandler(upperText, resource.getString(R.string.voca_fragment_upper_text_init_engine));
            setButtonHandler(mainBUtton, false);
            setTextWithHandler(lowerText, "");
        } else if (VocanomManager.isListSetFinished) {
            setTextWithHandler(upperText, "");
            setButtonHandler(mainBUtton, true);
            setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text));
        } else {
            setTextWithHandler(upperText, resource.getString(R.string.voca_fragment_upper_text_init_contacts));
            setButtonHandler(mainBUtton, false);
            setTextWithHandler(lowerText, "");
        }
        Log.d(TAG, "Autio start: " + autoStart);
        // The flag is cleared even when the engine or list is not ready, so a pending auto start
        // is dropped, not retried when the readiness callbacks fire.
        if (autoStart) {
            autoStart = false;
            if (VocanomManager.isListSetFinished && isEngineInitialized) {
                startListening();
            }

        }
    }

    /**
     * Returns without starting if microphone permission is not granted or a call is active; only
     * the call case shows a toast. The animation is not started here; it starts when the service
     * reports listening.
     */
    private void startListening() {
        if (!(PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE))) {
            return;
        }
        
        if (MVPhoneCommands.isActiveCall() || MVPhoneCommands.isInGSMCall()){
            Toast.makeText(getMVActivity(), getString(R.string.voca_fragment_during_call_toast), Toast.LENGTH_SHORT).show();
            return;
        }
        
        VocanomManager.recognizeContacts();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        resource = AndroidAdapter.getContext().getResources();

        View root = initFragment(inflater, container, savedInstanceState, R.layout.voca_start_fragment);
        ImageView dialViewButton = (ImageView)root.findViewById(R.id.dialview);

        // Stops the animation, stores DIALPAD as the start fragment state, and swaps in
        // DialPadFragment on the back stack so Back returns here.
        dialViewButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopListeningAnimation();
                Prefs2.setEnum(Prefs2.PEF.START_FRAGMENT_STATE, StartFragment.StartFragmentState.DIALPAD);
                getMVActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_layout, new DialPadFragment(),
                                null).addToBackStack(null).commit();

            }
        });


        mainBUtton = (ImageView)root.findViewById(R.id.main_button);

        // The button toggles: during recognition a press cancels; otherwise a press starts only if
        // more than mainButtonTimeMax has passed. Example: cancel at t=5000, press at 5600 gives
        // 600, not above 1000, so it is ignored; press at 6200 gives 1200 and starts.
        mainBUtton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AcNlpServiceConnection.getInstance().isInRecognizeState()) {
                    VocanomManager.cancelRecognition();
                    mainButtonTime = System.currentTimeMillis();
                } else {
                    if (mainButtonTime == 0 || (System.currentTimeMillis() - mainButtonTime) > mainButtonTimeMax) {
                        startListening();
                        mainButtonTime = System.currentTimeMillis();
                    }
                }
            }
        });

        upperText = (TextView)root.findViewById(R.id.voca_upper_text);
        lowerText = (TextView)root.findViewById(R.id.voca_lower_text);

        Bundle bundle = getArguments();

        // Without arguments autoStart stays false.
        if (bundle != null) {
            autoStart = bundle.getBoolean(AUTO_START, false);
        }

        return root;
    }

    /**
     * Returns false so no key is consumed by this fragment.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onMyOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public Menu onMyPrepareOptionsMenu(Menu menu) {
        return menu;
    }

    @Override
    public void onForeground() {
        Log.d(TAG, "onForeground");
    }

    @Override
    public void onBackground() {
        Log.d(TAG, "onBackground");
        stopListeningAnimation();
    }

    /**
     * setPressed(false) comes first so the state list picks its non-pressed drawable; only if that
     * drawable is an AnimationDrawable is it started. The background must be a StateListDrawable
     * or the cast fails.
     */
    private void startListeningAnimation() {
        Log.d(TAG, "Start listening");
        if (mainBUtton == null) {
            Log.d(TAG, "mainButton - null");
            return;
        }
        mainBUtton.setPressed(false);

        mainBUtton.setBackgroundResource(R.drawable.btn_recognition);
        Drawable frameAnimation = ((StateListDrawable) mainBUtton.getBackground()).getCurrent();
        if(frameAnimation instanceof AnimationDrawable){
            AnimationDrawable a = (AnimationDrawable) frameAnimation;
            a.start();
            // Passing true as restart makes the animation begin again from its first frame.
            a.setVisible(true, true);
            mainBUtton.requestLayout();
            Log.d(TAG, "Animation started");
        }
    }

    /**
     * Stops the frame animation only if the current drawable is one, so it can be called whether
     * or not listening is shown, then restores the idle background; the current background must be
     * a StateListDrawable for the cast.
     */
    private void stopListeningAnimation(){
        Log.d(TAG, "Stop listening");
        if (mainBUtton == null) {
            return;
        }
        Drawable frameAnimation = ((StateListDrawable) mainBUtton.getBackground()).getCurrent();
        if(frameAnimation instanceof AnimationDrawable){
            AnimationDrawable a = (AnimationDrawable) frameAnimation;
            a.stop();
            Log.d(TAG, "Animation Stopped");
        }
        mainBUtton.setBackgroundResource(R.drawable.btn_speak_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

    }

    /**
     * Cancels a running recognition and removes the callback again, covering the case where the
     * fragment is destroyed while the callback is set.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (AcNlpServiceConnection.getInstance().isInRecognizeState()) {
            VocanomManager.cancelRecognition();
        }
        AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(acNlpRecognitionCallback);
        super.onDestroy();
    }

    /**
     * Unregisters the readiness callbacks and removes the recognition callback, so no updates or
     * results reach this fragment while paused; a running recognition is cancelled first.
     */
    @Override
    public void onPause() {
        VocanomManager.unregisterVocaContactListSetCallback(vocaContactListSetCallback);
        VocanomManager.unregisterVocaEngineInitiliazedCallback(vocaEngineInitiliazedCallback);
        if (AcNlpServiceConnection.getInstance().isInRecognizeState()) {
            VocanomManager.cancelRecognition();
        }
        stopListeningAnimation();
        AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(acNlpRecognitionCallback);
        super.onPause();
    }

    /**
     * Posts the change instead of applying it, so callers from service callbacks do not set the
     * view directly; view and text are captured at call time.
     */
    private void setTextWithHandler(final TextView view, final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }


    /**
     * Enables or disables the button through handler, like setTextWithHandler.
     */
    private void setButtonHandler(final ImageView b, final boolean enabled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                b.setEnabled(enabled);
            }
        });
    }


    /**
     * Receives recognition events from AcNlpServiceConnection; only prepared, recognizedContacts
     * and listening do any work.
     */
    IAcNlpRecognitionCallback acNlpRecognitionCallback = new IAcNlpRecognitionCallback() {
        @Override
        public void prepared(boolean arg0,
                             IAcNlpRecognitionCallback.UICallbackError callbackError) {
            Log.d(TAG, "Prepared: " + arg0);
            // The start beep plays only when preparation succeeded, muting voice while it plays.
            if (arg0) {
                AcNlpServiceConnection.getInstance().playFile(
                        EngineConfiguration.getFolderName() + "/beep_start.raw",
                        EnumsAC.FileType.PCM_32k_16bit, EnumsAC.MixOption.MUTE_VOICE, 1);
            }
        }

        @Override
        public void recognizedDevices(UICallbackError errorCode, String jsonResult) {
        }

        @Override
        public void recognizedContacts(
                IAcNlpRecognitionCallback.UICallbackError errorCode,
                AcNlpRecognitionResult acNlpRecognitionResult) {
            Log.d(TAG, "recognizedContacts errorCode: " + errorCode);
            // The animation stop is posted first, so it happens regardless of which branch below
            // runs.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopListeningAnimation();
                    }
                });
            }
            // Success needs a non-null result with a non-empty result list; a null result, null
            // list or empty list all take the failure branch.
            if (acNlpRecognitionResult != null && acNlpRecognitionResult.getResults() != null
                    && acNlpRecognitionResult.getResults().size() > 0) {
                // Audio is routed to the speaker before each result beep, on both branches.
                AcmveApi.setAudioRoute(EnumsAC.audioRouteState.AUDIO_ROUTE_SPEAKER);
                AcNlpServiceConnection.getInstance().playFile(
                        EngineConfiguration.getFolderName() + "/beep_ok.raw",
                        EnumsAC.FileType.PCM_32k_16bit, EnumsAC.MixOption.MUTE_VOICE, 1);
                // The callback is removed once results arrive, so no further recognition results
                // reach this fragment. It is set again in onResume, or below when no ID is found.
                AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(
                        acNlpRecognitionCallback);
                List<AcNlpUserResult> acNlpRecognitionResults = acNlpRecognitionResult
                        .getResults();
                ArrayList<String> results = new ArrayList<String>();

                // The "**" placeholder is replaced by getNumOfResults, for example 3 gives the
                // string with 3 in place of the stars; this count comes from the result object,
                // not from the IDs gathered below.
                String recognitionCountString = resource.getString(R.string.voca_fragment_number_recognitions).replace("**", acNlpRecognitionResult.getNumOfResults()+"");
                setTextWithHandler(lowerText, recognitionCountString);

                for (AcNlpUserResult acNlpRecognitionResult1 : acNlpRecognitionResults) {
                    for (AcNlpUserOption acNlpUserOption1 : acNlpRecognitionResult1.options) {
                        try {
                            // Each option of a non "E" result adds one contact ID, so one result
                            // with 3 options yields 3 IDs. A null type counts as non "E". An
                            // exception from any option is swallowed and that option is dropped.
                            if ("E".equals(acNlpRecognitionResult1.type)) {
                                Log.d(TAG, "We are getting enterpise results?");
                                continue;
                            } else {
                                results.add(acNlpUserOption1.contactId);
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
                
                // One ID opens DirectYourCallActivity with a String extra. Several IDs open the
                // list activity with an ArrayList under the same "CONTACT_ID" key. With zero IDs,
                // nothing opens, and the callback is set again.
                if (results.size() == 1) {
                    Intent myIntent = new Intent(AndroidAdapter.getContext(),
                            DirectYourCallActivity.class);
                    myIntent.putExtra("CONTACT_ID", results.get(0));
                    startActivity(myIntent);
                } else if (results.size() > 1) {
                    Intent intent = new Intent(AndroidAdapter.getContext(),
                            VocaContactsResultActivity.class);
                    intent.putStringArrayListExtra("CONTACT_ID", results);
                    startActivity(intent);
                } else {
                    AcNlpServiceConnection.getInstance().setRecognitionCallback(acNlpRecognitionCallback);
                }
            } else {
                // Failure path: plays the failed beep, restores the prompt, then posts a toast and
                // a cancel. The recognition callback stays set, so the next press still receives
                // results.
                Log.d(TAG, "Something is null!");
                
                AcmveApi.setAudioRoute(EnumsAC.audioRouteState.AUDIO_ROUTE_SPEAKER);
                AcNlpServiceConnection.getInstance().playFile(
                        EngineConfiguration.getFolderName() + "/beep_failed.raw",
                        EnumsAC.FileType.PCM_32k_16bit, EnumsAC.MixOption.MUTE_VOICE, 1);
                
                setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text));
                
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AndroidAdapter.getContext(),resource.getString(R.string.voca_fragment_no_cotacts),Toast.LENGTH_LONG).show();
                            VocanomManager.cancelRecognition();
                        }
                    });
                }

            }

        }

        // Dynamic and device results are ignored by this screen.
        @Override
        public void recognizedDynamic(
                IAcNlpRecognitionCallback.UICallbackError errorCode,
                AcNlpRecognitionResult acNlpRecognitionResult) {
        }

        // May be called off the UI thread, so the text and animation changes are posted to
        // handler.
        @Override
        public void listening() {
            Log.d(TAG, "listening");
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // setTextWithHandler posts again, so the text change runs in a later
                        // handler turn than the animation start below.
                        setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text_recognize));
                        startListeningAnimation();
                    }
                });
            }
        }

    };

}
