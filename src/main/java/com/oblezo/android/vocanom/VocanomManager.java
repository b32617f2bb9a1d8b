/*
 * Drives the speech recognizer for voice dialing through static state only. The order is
 * setSupportedResourcesFileNames, then downloadLanguageFiles, which fetches each file into the
 * recognizer's folder and calls startEngine; that connects the recognizer service, notifies engine
 * callbacks and sends the contact list, after which recognizeContacts can run. The end of the list
 * loading arrives later through engineEvents, which sets isListSetFinished and notifies the list
 * callbacks. Both callback lists are copy-on-write, so a callback may register or unregister
 * during a notification loop without disturbing it.
 */
package com.oblezo.android.vocanom;

import com.google.gson.Gson;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.downloadutilities.IDownloadProgressListener;
import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlp.data.AcNlpUserOption;
import com.ixlator.android.media.acnlp.data.AcNlpUserResult;
import com.ixlator.android.media.acnlpauxiliary.AcNlpApi;
import com.ixlator.android.media.acnlpauxiliary.AcNlpCallbackEventReport;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Voice dialing: downloads the speech recognizer's language files at login, starts the recognizer
 * with them, gives it the names of the address book's contacts and runs a recognition of a spoken
 * contact name.
 */
public class VocanomManager {

    private static final String TAG = "VocanomManager";

    /** Product name of the recognizer's files in the server's resource call. */
    private static final String VOCA_PRODUCT = "Voca";

    /**
     * Set by startEngine after a successful connect; nothing here sets it back to false.
     */
    public static boolean isEngineInitlalized;
    /**
     * Reset when a list is sent and set again when the recognizer reports the list loaded.
     */
    public static boolean isListSetFinished;

    /**
     * Both stay null until setSupportedResourcesFileNames runs.
     */
    private static String languageFileName;
    private static String enterpriseFileName;

    public interface VocaContactListSetCallback {
        void contactListSet();
    }

    public interface VocaEngineInitiliazedCallback {
        void engineInitialized();
    }

    private static final List<VocaContactListSetCallback> contactListSetCallbacks = new CopyOnWriteArrayList<VocaContactListSetCallback>();
    private static final List<VocaEngineInitiliazedCallback> engineInitializedCallbacks = new CopyOnWriteArrayList<VocaEngineInitiliazedCallback>();

    public static void registerVocaContactListSetCallback(VocaContactListSetCallback callback) {
        contactListSetCallbacks.add(callback);
    }

    public static void unregisterVocaContactListSetCallback(VocaContactListSetCallback callback) {
        contactListSetCallbacks.remove(callback);
    }

    public static void registerVocaEngineInitiliazedCallback(VocaEngineInitiliazedCallback callback) {
        engineInitializedCallbacks.add(callback);
    }

    public static void unregisterVocaEngineInitiliazedCallback(VocaEngineInitiliazedCallback callback) {
        engineInitializedCallbacks.remove(callback);
    }

    /** The recognizer's files named by the server: the language and the enterprise directory (may be empty). */
    public static void setSupportedResourcesFileNames(String language, String enterprise) {
        languageFileName = language;
        enterpriseFileName = enterprise;
    }

    /**
     * The language file comes first and the enterprise file second; a null or empty name is left
     * out, so the list holds zero to two names.
     */
    private static List<String> fileNames() {
        List<String> names = new ArrayList<String>();
        if (languageFileName != null && !languageFileName.isEmpty()) {
            names.add(languageFileName);
        }
        if (enterpriseFileName != null && !enterpriseFileName.isEmpty()) {
            names.add(enterpriseFileName);
        }
        return names;
    }

    /**
     * Downloads the recognizer's files from the CMMS server into the recognizer's folder, then
     * starts the recognizer.
     *
     * @return true when every file is there and the recognizer started
     */
    public static boolean downloadLanguageFiles(IDownloadProgressListener listener) {
        List<String> names = fileNames();
        // Only the language file is required; without one nothing downloads and the engine is not
        // started.
        if (languageFileName == null || languageFileName.isEmpty()) {
            Log.d(TAG, "no language file named");
            return false;
        }
        String folder = EngineConfiguration.getFolderName();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            File file = new File(folder, name);
            if (listener != null) {
                listener.updateDownloadProgressMessage(name);
                // Progress before each file is its share of the files done: with two files 0, then
                // 50, then 100 after the loop.
                listener.updateDownloadProgress(i * 100 / names.size());
            }
            ClientLanguageResourceResultWrapper result = CmmsApi.getClientLanguageResource(CmmsApi.getDomain(), name,
                    VOCA_PRODUCT, "-1", file.getPath(), false);
            Log.d(TAG, "download " + name + ": " + (result == null ? null : result.getFailureReason()));
            // A file counts when the call succeeded, the file exists, and the reason is NONE or
            // NOT_MODIFIED; the first failure stops the loop, so later files are skipped and the
            // engine is not started.
            if (result == null || !result.isOperationResult() || !file.isFile()
                    || (result.getFailureReason() != LanguageResourceFailureReason.NONE
                    && result.getFailureReason() != LanguageResourceFailureReason.NOT_MODIFIED)) {
                return false;
            }
        }
        if (listener != null) {
            listener.updateDownloadProgress(100);
        }
        return startEngine();
    }

    /**
     * Starts the recognizer with the downloaded files and gives it the contacts' names.
     *
     * @return false when the recognizer refused to start
     */
    public static boolean startEngine() {
        // The service gets the language file name and the folder the files were downloaded into;
        // its events go to engineEvents.
        int result = AcNlpServiceConnection.getInstance().connect(AndroidAdapter.getContext(), languageFileName,
                EngineConfiguration.getFolderName(), engineEvents);
        if (result != AcNlpApi.ACNLP_NO_ERR) {
            Log.d(TAG, "engine not started: " + result);
            return false;
        }
        // The flag and callbacks follow a successful connect only, and the contact list is sent
        // after the callbacks have run.
        isEngineInitlalized = true;
        for (VocaEngineInitiliazedCallback callback : engineInitializedCallbacks) {
            callback.engineInitialized();
        }
        setContactList();
        return true;
    }

    /** Gives the recognizer the names of the address book's contacts that have a phone number. */
    public static void setContactList() {
        // Reset before sending; the engine's list-set event sets it again.
        isListSetFinished = false;
        List<AcNlpUserResult> labels = new ArrayList<AcNlpUserResult>();
        for (NativeContactObject contact : NativeContactUtils.getContactList(true)) {
            AcNlpUserResult label = new AcNlpUserResult();
            label.firstname = contact.getNameGiven();
            label.lastname = contact.getNameFamily();
            // The display name is used only when both the given and the family name are missing.
            if (label.firstname == null && label.lastname == null) {
                label.firstname = contact.getDisplayName();
            }
            AcNlpUserOption option = new AcNlpUserOption();
            option.contactId = String.valueOf(contact.getContactId());
            option.department = contact.getCompany();
            // The first mobile fills mobile and the first home fills home; any other number, a
            // second mobile too, fills extension if empty. Mobile A, mobile B, work C give mobile
            // A and extension B, and C is dropped.
            for (NativePhoneNumber phone : contact.getPhones()) {
                if (phone.getPhoneType() == NativePhoneNumber.PHONE_TYPE_MOBILE && option.mobile == null) {
                    option.mobile = phone.getNumber();
                } else if (phone.getPhoneType() == NativePhoneNumber.PHONE_TYPE_HOME && option.home == null) {
                    option.home = phone.getNumber();
                } else if (option.extension == null) {
                    option.extension = phone.getNumber();
                }
            }
            label.options = Collections.singletonList(option);
            labels.add(label);
        }
        // Gson turns the labels into {"contacts":[...]}, each label carrying its single option.
        int result = AcNlpServiceConnection.getInstance().setLists(new Gson().toJson(Collections.singletonMap("contacts", labels)));
        // The result is only logged; completion is known only from the list-set event.
        Log.d(TAG, "list set of " + labels.size() + " contacts: " + result);
    }

    /** Listens for a spoken contact name; the steps go to the recognition callbacks. */
    public static void recognizeContacts() {
        // The private grammar is always used and the enterprise flag is added by bitwise OR when
        // an enterprise file is named.
        int grammars = AcNlpApi.ACNLP_ASR_PRIVATE;
        if (enterpriseFileName != null && !enterpriseFileName.isEmpty()) {
            grammars |= AcNlpApi.ACNLP_ASR_ENTERPRISE;
        }
        AcNlpServiceConnection.getInstance().recognize("{\"grammars\":" + grammars + "}");
    }

    public static void cancelRecognition() {
        AcNlpServiceConnection.getInstance().cancelRecognize();
    }

    private static final AcNlpCallbackEventReport engineEvents = new AcNlpCallbackEventReport() {
        @Override
        public void eventReport(int event, int status, String json) {
            // Only a successful list-set event is acted on; all other events and statuses are
            // ignored.
            if (event == AcNlpApi.ACNLP_EVENT_LIST_SET && status == AcNlpApi.ACNLP_NO_ERR) {
                isListSetFinished = true;
                for (VocaContactListSetCallback callback : contactListSetCallbacks) {
                    callback.contactListSet();
                }
            }
        }
    };
}
