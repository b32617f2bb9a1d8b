/*
 * Lets the user pick, capture or receive one media attachment (image, audio or video), previews
 * it, and queues it as an outgoing chat message with an optional caption. onCreate either takes a
 * URI handed in through the intent and builds the screen at once, or launches a camera, gallery or
 * audio picker whose reply reaches onActivityResult, which stores the source in originalUri and
 * calls initGui. initGui shows one preview layout and starts a background task that produces
 * newUri (a resized image or a copied audio file) or, for video, a thumbnail and encoded copy
 * through codecVideoUtils. The send button turns that output into a temporary outgoing message and
 * starts its upload, and onDestroy removes prepared copies when nothing was sent. While the
 * caption is edited, typing notifications go to one-to-one contacts, with a 2-second timer sending
 * the stop notification.
 */
package com.oblezo.android.pico.xmpp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSAudioPlayer;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.CodecVideoUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.location.ACLocationManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class XmppAttachingActivity extends BaseLangFileActivity {

    public static final String TAG = "XmppAttachingActivity";
    /**
     * Intent extra key holding the content type name parsed by ContentType.StringToContentType;
     * when it is missing or OTHER, onCreate looks for a shared "uri" extra instead of starting a
     * picker.
     */
    public static final String ATTACHMENT_TYPE = "ATTACHMENT_TYPE";
    /**
     * Intent extra key; when true, image mode opens the camera instead of the gallery chooser.
     */
    public static final String CAPTURE = "CAPTURE";
    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult; the crop
     * reply sets newUri, while the picker and camera replies set originalUri.
     */
    public static final int PIC_CROP = 116;
    public static final int PIC_RESULT = 117;
    public static final int VIDEO_RESULT = 118;
    public static final int AUDIO_RESULT = 119;
    /**
     * Side length in pixels requested from the crop activity for both outputX and outputY,
     * together with a 1:1 aspect.
     */
    private final int PICTURE_CROP_SIZE = 300;

    /**
     * Source that was picked, captured or shared; it is resolved to a file path for previews and
     * for the video encoder, but is not itself attached to the message.
     */
    private Uri originalUri;
    /**
     * Processed copy that is attached to the message: resized image, copied audio or cropped
     * image. It stays null for video, whose output comes from codecVideoUtils. If the activity is
     * destroyed while sent is false, the file behind it is removed from the gallery.
     */
    private Uri newUri;
    /**
     * Pending stop-typing timer; null means no typing notification is in progress, which is how
     * afterTextChanged decides to send the start notification.
     */
    private Timer timer;
    /**
     * When true, the next afterTextChanged sends no typing notification and clears the flag
     * instead.
     */
    private boolean endTypingFlag;
    /**
     * Looked up in the roster by the JID extra; when the roster has no entry, a contact is built
     * from the JID alone so sending still works.
     */
    private XMPPContact contact;
    private ContentType attachmentType;
    private boolean capture;
    /**
     * Set just before finish once a message is queued; onDestroy deletes the prepared files only
     * while this is false.
     */
    private boolean sent;
    /**
     * Set after a crop result so ImageHandler keeps the cropped newUri instead of resizing
     * originalUri over it.
     */
    private boolean crop;
    /**
     * File name of the encoder output, set in VideoHandler and stored with the outgoing video
     * message.
     */
    private String videoFileName;
    /**
     * Several images chosen at once; ImageHandler queues each as its own message with an empty
     * caption instead of showing a preview.
     */
    private List<Uri> uris;

    /** video **/
    private CodecVideoUtils codecVideoUtils;
    /**
     * Debounce flag for taps on the video view: set on the first touch event and cleared 100 ms
     * later, so the several events of one tap toggle playback once.
     */
    private boolean bVideoIsBeingTouched;
    /**
     * Shared by both media kinds: for audio it owns a player on originalUri, for video it wraps
     * the VideoView's MediaPlayer after preparation. finishAudioPlayer stops and clears it.
     */
    private CSAudioPlayer audioPlayer;
    /**
     * Kept only so finishAudioPlayer can stop video playback when the activity pauses or is
     * destroyed.
     */
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("aaa", "onCreate");
        super.onCreate(savedInstanceState);
        String jid = getIntent().getStringExtra(BaseToolbarActivity.JID);
        capture = getIntent().getBooleanExtra(CAPTURE, false);
        contact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
        if (contact == null) {
            contact = new XMPPContact(jid, jid);
        }

        /** content sharing **/
        attachmentType = ContentType.StringToContentType(getIntent().getStringExtra(ATTACHMENT_TYPE));
        // Shared-content path: with no explicit type the content came in through the intent, so
        // the type is taken from the "share_type" extra and the screen is built right away without
        // a picker.
        if (this.attachmentType == null || this.attachmentType == ContentType.OTHER) {
            originalUri = (Uri) getIntent().getParcelableExtra("uri");
            if (originalUri == null) {
                uris = getIntent().getParcelableArrayListExtra("uris");
                if (uris != null) {
                    finish();
                }
            }
            this.attachmentType = ContentType.getContentTypeByShareType(getIntent().getStringExtra("share_type"));
            // A null type means the share type is not recognised, so the activity closes before
            // any layout is set.
            if (attachmentType == null) {
                finish();
                return;
            } else {
                initGui();
            }
        } else {
            // Picker path: each case starts an external activity, and the layout is built only
            // when its result reaches onActivityResult. For images, capture chooses camera or
            // gallery, and saveToFile true makes a camera shot go to a prepared file.
            switch (this.attachmentType) {
                case IMAGE:
                    getImage(capture, true);
                    break;
                case AUDIO:
                    getAudio();
                    break;
                case VIDEO:
                    getVideo(true);
                    break;
                // VIDEO_RECORDING is narrowed to VIDEO so the send button's video branch applies
                // to it. getVideo(true) records with the camera and getVideo(false) opens the
                // gallery picker.
                case VIDEO_RECORDING:
                    this.attachmentType = ContentType.VIDEO;
                    getVideo(false);
                    break;
                default:
                    finish();
            }
        }
    }


    /**
     * Builds the attach screen for attachmentType: hides all three preview layouts, reveals the
     * matching one and starts its background task, then wires the caption field and the send and
     * cancel buttons. It runs again after each picker or crop result, so listeners are reattached
     * and the task reruns each time; for a null or OTHER type no case matches and every preview
     * stays hidden.
     */
    private void initGui() {
        setContentView(R.layout.xmpp_attahcing_screen);
        final LinearLayout imageLayout = (LinearLayout) findViewById(R.id.image_layout);
        imageLayout.setVisibility(View.GONE);
        final LinearLayout audioLayout = (LinearLayout) findViewById(R.id.audio_layout);
        audioLayout.setVisibility(View.GONE);
        final LinearLayout videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        videoLayout.setVisibility(View.GONE);

        switch (attachmentType) {
            case IMAGE:
                imageLayout.setVisibility(View.VISIBLE);
                new ImageHandler().execute();
                break;
            case AUDIO:
                audioLayout.setVisibility(View.VISIBLE);
                new AudioHandler().execute();
                break;
            case VIDEO_RECORDING:
            case VIDEO:
                // The picker path already made an instance in getVideo; the shared-content path
                // reaches here without one.
                if (codecVideoUtils == null) {
                    codecVideoUtils = new CodecVideoUtils();
                }
                videoLayout.setVisibility(View.VISIBLE);
                // The layout is set up before the task starts so audioPlayer exists by the time
                // the thumbnail callback calls startPlaying.
                setVideoLayout();
                new VideoHandler().execute();
                break;
        }

        final EditText messageEt = (EditText) findViewById(R.id.conversation_message_et);
        messageEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first edit with no pending timer sends "typing", and every edit restarts the
                // 2-second timer whose expiry sends "not typing". Example: edits at 0 s and 1.5 s
                // send one start notification and one stop at 3.5 s.
                if (!endTypingFlag) {
                    if (timer == null) {
                        sendTypingMessage(true);
                    }
                    startTimer();
                } else {
                    endTypingFlag = false;
                }
            }
        });

        Button btn = (Button) findViewById(R.id.conversation_send_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long messageId;
                // Playback is stopped before sending so the preview player is released.
                if (audioPlayer != null) {
                    Log.d("aaa", "stopPlaying");
                    finishAudioPlayer();
                }
                // Cancels the pending timer; no stop-typing notification is sent from this path.
                closeTimer();
                byte[] fixedVideoThumb = null;
                // A video message needs the thumbnail made by VideoHandler; without one the
                // activity closes with nothing queued. The thumbnail is turned into bytes by
                // CSUtils.fixVideoThumbnail for storage with the message.
                if (attachmentType == ContentType.VIDEO) {
                    if (codecVideoUtils.videoThumbnail == null) {
                        finish();
                        return;
                    }
                    fixedVideoThumb = CSUtils.fixVideoThumbnail(XmppAttachingActivity.this, codecVideoUtils.videoThumbnail);
                }

                // For images and audio a null newUri means preparation produced nothing; nothing
                // is queued, and the code below still marks the screen as sent and closes it.
                if (newUri == null && attachmentType != ContentType.VIDEO) {
                    Log.d("aaa", "uri null");
                } else {
                    String text = messageEt.getText().toString().trim();
                    // For the chat that requires location, a failed check shows a toast and
                    // returns here, leaving the screen open so the user can retry after enabling
                    // location.
                    if (isLocationValid()) {
                        messageId = XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(contact.getJID(), text,
                                contact.isGroup, newUri, attachmentType, fixedVideoThumb, videoFileName);
                    } else {
                        return;
                    }

                    // addOutgoingCSTmpMessage yields -1 when the message is not stored; then no
                    // extra info is saved and no upload starts.
                    if (messageId != -1) {
                        // Image and audio: extra info is stored for the message, then the file
                        // behind newUri is uploaded with the caption.
                        if (newUri != null) {
                            CSUtils.setExtraInfo(XmppAttachingActivity.this, attachmentType, messageId, newUri);
                            String realPath = CSUtils.getRealPathFromURI(XmppAttachingActivity.this, newUri, attachmentType);
                            CSHandler.getInstanec().uploadContent(realPath, contact.getJID(), contact.isGroup, text, messageId, attachmentType);
                        } else {
                            // Encoding already finished: videoUri becomes the message content, the
                            // thumbnail is saved as extra info and its temporary file deleted, and
                            // the upload starts now.
                            if (codecVideoUtils.videoUri != null) {
                                newUri = codecVideoUtils.videoUri;
                                XMPPAttachedMessageTable.getInstance().setContent(messageId, newUri);
                                CSUtils.setExtraInfo(XmppAttachingActivity.this, ContentType.IMAGE, messageId, codecVideoUtils.videoThumbnail);
                                new File(CSUtils.getRealPathFromURI(XmppAttachingActivity.this, codecVideoUtils.videoThumbnail, ContentType.IMAGE)).delete();
                                CSUtils.setExtraInfo(XmppAttachingActivity.this, attachmentType, messageId, newUri);
                                String realPath = CSUtils.getRealPathFromURI(XmppAttachingActivity.this, newUri, attachmentType);
                                CSHandler.getInstanec().uploadContent(realPath, contact.getJID(), contact.isGroup, text, messageId, attachmentType);
                            } else {
                                CSUtils.setExtraInfo(XmppAttachingActivity.this, ContentType.IMAGE, messageId, codecVideoUtils.videoThumbnail);
                                new File(CSUtils.getRealPathFromURI(XmppAttachingActivity.this, codecVideoUtils.videoThumbnail, ContentType.IMAGE)).delete();
                                codecVideoUtils.messageId = messageId;
                                codecVideoUtils.msg = text;
                                codecVideoUtils.jid = contact.getJID();
                                codecVideoUtils.isGroup = contact.isGroup;
                            }
                        }
                    }
                }

                GUIUtils.closeKeyBoard(XmppAttachingActivity.this, findViewById(R.id.conversation_send_btn));

                // Notifies the message list that this chat changed so the new temporary message
                // appears.
                XMPPAdapter.getInstance().getMessageList().messageListChanged(contact.getJID(), true);

                // Marked before finish so onDestroy keeps the prepared files.
                sent = true;
                finish();
            }
        });

        // Cancel closes without setting sent, so onDestroy discards any prepared copy.
        Button cancleButton = (Button) findViewById(R.id.cancle_button);
        cancleButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Routes picker, camera and crop replies by request code: a picked item becomes originalUri
     * and initGui builds the screen, while a crop reply replaces newUri. A null intent is normal
     * for a camera shot written to EXTRA_OUTPUT, so in that case the prepared file is checked for
     * existence instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        Log.d(TAG, "onActivityResult: " + imageReturnedIntent);
        if (imageReturnedIntent != null) {
            if (requestCode == PIC_RESULT) {
                // Camera with EXTRA_OUTPUT: originalUri was set in getImage, and the file existing
                // shows the shot was saved.
                if (originalUri != null) {
                    if (new File(CSUtils.getRealPathFromURI(this, originalUri, attachmentType)).exists()) {
                        initGui();
                    } else {
                        finish();
                    }
                } else {
                    // A single gallery pick arrives as the intent's data URI.
                    Uri uri = imageReturnedIntent.getData();
                    if (uri != null) {
                        originalUri = uri;
                        initGui();
                    } else if (imageReturnedIntent.getClipData() != null && imageReturnedIntent.getClipData().getItemCount() > 0) {
                        Log.d(TAG, "intent.getClipData().getItemCount(): " + imageReturnedIntent.getClipData().getItemCount());
                        uris = new ArrayList<>();
                        for (int i = 0; i < imageReturnedIntent.getClipData().getItemCount(); i++) {
                            Log.d(TAG, "ADD URI: " + imageReturnedIntent.getClipData().getItemAt(i).getUri());
                            uris.add(imageReturnedIntent.getClipData().getItemAt(i).getUri());
                        }
                        sent = true;
                        finish();
                        initGui();
                    } else {
                        // A camera without an output file returns a small bitmap in the "data"
                        // extra, which is saved to a file so it has a URI.
                        Bitmap bitmap = imageReturnedIntent.getParcelableExtra("data");
                        if (bitmap != null) {
                            originalUri = CSUtils.saveBitmap(this, bitmap);
                            initGui();
                        } else {
                            finish();
                        }
                    }
                }
            } else if (requestCode == VIDEO_RESULT) {
                Uri uri = imageReturnedIntent.getData();
                if (uri != null) {
                    com.oblezo.mvutil.Log.d("VVV", "uri.getPath() " + uri.getPath());
                    originalUri = uri;
                    initGui();
                } else {
                    finish();
                }
            } else if (requestCode == AUDIO_RESULT) {
                Uri uri = imageReturnedIntent.getData();
                Log.d(TAG, "AUDIO_RESULT: " + uri);
                if (uri != null) {
                    originalUri = uri;
                    initGui();
                } else {
                    finish();
                }
            } else if (requestCode == PIC_CROP) {
                // Some crop activities return a URI and others a bitmap in "data", since
                // return-data was requested; the bitmap is saved with newUri passed as the target.
                // crop is then set so ImageHandler skips resizing.
                Uri uri = imageReturnedIntent.getData();
                if (uri != null) {
                    newUri = uri;
                } else {
                    Bitmap thePic = imageReturnedIntent.getParcelableExtra("data");
                    if (thePic != null) {
                        newUri = CSUtils.saveBitmap(this, thePic, newUri);
                    }
                }

                crop = true;
                initGui();
            }
        } else {
            // No intent and no prepared target means the user left the picker without choosing.
            if (originalUri == null) { // no result
                finish();
            } else {
                // Only camera and video replies are checked here; a file at originalUri shows the
                // capture was written, and any other request code does nothing.
                if (requestCode == PIC_RESULT) {
                    if (new File(CSUtils.getRealPathFromURI(this, originalUri, attachmentType)).exists()) {
                        initGui();
                    } else {
                        finish();
                    }
                }
                if (requestCode == VIDEO_RESULT) {
                    if (new File(CSUtils.getRealPathFromURI(this, originalUri, attachmentType)).exists()) {
                        initGui();
                    } else {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * With capProfile the camera is opened; when saveToFile is also set, a fresh file in the
     * sent-content folder is created, turned into a URI and deleted again, so the camera writes to
     * that URI and onActivityResult can test whether the file now exists. Otherwise a chooser for
     * any image type with multiple selection is shown.
     */
    private void getImage(boolean capProfile, boolean saveToFile) {
        if (capProfile) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Any failure while preparing the file is ignored and the camera starts without
            // EXTRA_OUTPUT, so it replies with a bitmap in "data".
            try {
                if (saveToFile) {
                    File file = new File(CSUtils.getPathSent(this, ContentType.IMAGE));
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                    originalUri = CSUtils.getUriByFile(this, file, attachmentType);
                    file.delete();
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
                }
            } catch (Throwable e) {
            }
            startActivityForResult(cameraIntent, PIC_RESULT);
        } else {
            Intent pictureActionIntent = new Intent();
            pictureActionIntent.setType("image/*");
            pictureActionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            pictureActionIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(pictureActionIntent, "Select Picture"), PIC_RESULT);
        }
    }

    /**
     * Creates a fresh codecVideoUtils on each call. record true starts camera capture with
     * EXTRA_VIDEO_QUALITY 1, the high-quality setting; false opens a picker for video.
     */
    private void getVideo(boolean record) {
        codecVideoUtils = new CodecVideoUtils();
        if (record) {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            takeVideoIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/mp4"});
            startActivityForResult(takeVideoIntent, VIDEO_RESULT);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            startActivityForResult(intent, VIDEO_RESULT);
        }
    }

    /**
     * Prefers ACTION_PICK on the media store's audio collection; if no app resolves it, falls back
     * to a GET_CONTENT chooser for any audio type. Both replies arrive under AUDIO_RESULT.
     */
    private void getAudio() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        if (intent.resolveActivity(getPackageManager()) != null) {
            Log.d(TAG, "open ACTION_PICK audio");
            startActivityForResult(intent, AUDIO_RESULT);
        } else {
            Log.d(TAG, "open ACTION_GET_CONTENT audio");
            Intent intent2 = new Intent();
            intent2.setType("audio/*");
            intent2.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent2, "Select Audio "), AUDIO_RESULT);
        }
    }

    /** Typing **/

    private void closeTimer() {
        // cancel drops the scheduled stop-typing task, purge removes cancelled tasks, and nulling
        // the field lets the next edit send a new start notification.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Replaces any running timer with a new one that sends the stop-typing notification after 2000
     * ms. The task clears the field only when it still holds its own timer, so a newer timer
     * started meanwhile is kept.
     */
    private void startTimer() {
        closeTimer();
        if (timer == null) {
            final Timer newTimer = new Timer();
            timer = newTimer;
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    sendTypingMessage(false);
                    if (timer == newTimer) {
                        timer = null;
                    }
                }
            }, 2000);
        }
    }

    private void sendTypingMessage(final boolean isTyping) {
        // Group chats get no typing notifications; for one-to-one chats the send runs on a new
        // thread so the UI thread does not wait on it.
        if (!contact.isGroup) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    XMPPAdapter.getInstance().sendTypingMessage(contact.getJID(), isTyping);
                }
            });
            thread.start();
        }
    }

    /** Media helper **/

    @Override
    protected void onDestroy() {
        // Stops the timer and any playback. When nothing was sent, the copy at newUri is removed
        // from the gallery on a background thread, and codecVideoUtils removes its outputs and
        // loses its thumbnail callback so it no longer calls into this finished activity.
        Log.d("aaa", "onDestroy");
        closeTimer();
        finishAudioPlayer();
        if (!sent && newUri != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String existingPhotoPath = CSUtils.getRealPathFromURI(AndroidAdapter.getContext(), newUri, attachmentType);
                    if (existingPhotoPath != null) {
                        CSUtils.removePhotoFromGallery(XmppAttachingActivity.this, existingPhotoPath);
                    }
                }
            });
            thread.start();
        }

        if (!sent && codecVideoUtils != null) {
            codecVideoUtils.remove();
            codecVideoUtils.thumbnailCallBack = null;
        }

        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // finishAudioPlayer nulls the player, so onResume has to build a new one.
        finishAudioPlayer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the players that onPause released, but only once a source is known.
        if (attachmentType == ContentType.AUDIO && originalUri != null) {
            setAudioLayout();
        }
        if ((attachmentType == ContentType.VIDEO || attachmentType == ContentType.VIDEO_RECORDING) && originalUri != null) {
            setVideoLayout();
        }
    }

    /**
     * Wires the audio preview: the button toggles playback and flips its icon, and the callback
     * moves the seek bar and shows elapsed time. The preview plays originalUri, not the copy in
     * newUri. Any earlier player is stopped before a new one is made; with no source the activity
     * closes.
     */
    private void setAudioLayout() {
        if (originalUri == null) {
            finish();
            return;
        }
        final ImageView btn = (ImageView) findViewById(R.id.audio_btn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The icon follows the state before the call, play while playing and pause while
                // stopped; startPlaying is called in both cases.
                if (audioPlayer != null) {
                    if (audioPlayer.isPlaying()) {
                        btn.setImageResource(R.drawable.attach_audio_play);
                    } else {
                        btn.setImageResource(R.drawable.attach_audio_pause);
                    }
                    audioPlayer.startPlaying();

                }
            }
        });

        final TextView timeTv = (TextView) findViewById(R.id.audio_duration);
        timeTv.setText((CSUtils.getRecordingTimerStr(0)));
        final SeekBar seekBar = (SeekBar) findViewById(R.id.audio_seekbar);
        CSAudioPlayer.AudioPlayerCallBack callBack = new CSAudioPlayer.AudioPlayerCallBack() {
            @Override
            public void onUpdate(final MediaPlayer mediaPlayer) {
                // Position updates are posted to handler instead of touching the views directly.
                // Example: a position of 65400 ms gives 65 seconds for the label, since the
                // division truncates.
                handler.post(new Runnable() {
                    public void run() {
                        // Any exception while reading the position is ignored so a late update
                        // does not crash the screen.
                        try {
                            int currentTime = mediaPlayer.getCurrentPosition();
                            seekBar.setProgress(currentTime);
                            String duration = CSUtils.getRecordingTimerStr(currentTime / 1000);
                            timeTv.setText(duration);

                        } catch (Throwable e) {
                        }
                    }
                });
            }

            @Override
            public void onSeekUpdate(int mSecond) {
                String duration = CSUtils.getRecordingTimerStr(mSecond / 1000);
                timeTv.setText(duration);
            }

            @Override
            public void onCompletion() {
            }
        };
        // An earlier player is stopped first so two players never play at once.
        if (audioPlayer != null) {
            audioPlayer.stopPlaying();
        }
        audioPlayer = new CSAudioPlayer(this, originalUri, 1L, callBack);
        audioPlayer.setSeekBar(seekBar);
        btn.setImageResource(R.drawable.attach_audio_play);
    }


    /**
     * Sizes the preview to the image's pixel size, read with inJustDecodeBounds so only the header
     * is decoded, then divides both sides by 1.25 until they fit the display. Example: 4000x3000
     * on a 1080x1920 display steps through 3200x2400, 2560x1920, 2048x1536, 1638x1228, 1310x982 to
     * 1048x785. Without a URI both sides use CSUtils.IMAGE_VIEW_SIZE.
     */
    private void setImageSize(ImageView imageView, Uri uri) {
        int width = CSUtils.IMAGE_VIEW_SIZE;
        int heigh = CSUtils.IMAGE_VIEW_SIZE;

        if (uri != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(CSUtils.getRealPathFromURI(this, uri, ContentType.IMAGE), options);
            // A failed decode leaves outWidth and outHeight at -1, which the loop skips and the
            // layout params read as MATCH_PARENT.
            width = options.outWidth;
            heigh = options.outHeight;
            Display display = getWindowManager().getDefaultDisplay();
            int deviceWidth = display.getWidth();
            int deviceHeight = display.getHeight();

            while (heigh > deviceHeight || width > deviceWidth) {
                width /= 1.25f;
                heigh /= 1.25f;
            }
        }
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = heigh;
    }

    /**
     * Stops the video view and the player wrapper and drops both references; each is null-checked,
     * so repeated calls do nothing more.
     */
    private void finishAudioPlayer() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        if (audioPlayer != null) {
            audioPlayer.stopPlaying();
            audioPlayer = null;
        }
    }

    /** Menu **/

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every preparation, and the crop action is shown only for images.
        clearMenu();
        inflateMenu(R.menu.xmpp_action_bar_attach_activity);
        MenuItem item = getMenuItem(R.id.action_crop);
        item.setVisible(attachmentType == ContentType.IMAGE);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home button closes without sending, the same as cancel.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (menuItem.getItemId() == R.id.action_crop) {
            crop();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Sends newUri to the system crop action for a 300x300 square. On devices flagged by
     * PicoUtils.hasCropBug the result returns as a bitmap in "data"; otherwise the crop writes
     * over newUri through EXTRA_OUTPUT. Both replies arrive under PIC_CROP, and if no activity
     * handles the action the exception is ignored and nothing happens.
     */
    private void crop() {
        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(newUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", PICTURE_CROP_SIZE);
            cropIntent.putExtra("outputY", PICTURE_CROP_SIZE);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            PicoUtils.getLuncherType(this);
            boolean hasCropBug = PicoUtils.hasCropBug(this);
            if (!hasCropBug) {
                com.oblezo.mvutil.Log.d("aaa", "no crop bug");
                cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, newUri);
            } else {
                com.oblezo.mvutil.Log.d("aaa", "with crop bug");
                cropIntent.putExtra("return-data", true);
            }

            startActivityForResult(cropIntent, PIC_CROP);
        }
        catch(Exception exc)
        {
        }
    }


    /** Video **/
    private void setVideoLayout() {
        // Points the VideoView at originalUri's file and creates an empty CSAudioPlayer; once the
        // video is prepared the wrapper takes its MediaPlayer and the play button, seek bar and
        // time label are wired. If audioPlayer was cleared before preparation ended, the activity
        // closes.
        videoView = (VideoView) findViewById(R.id.VideoView);
        final Button playButton = (Button) findViewById(R.id.play_button);
        videoView.setVideoPath(CSUtils.getRealPathFromURI(this, originalUri, attachmentType));
        audioPlayer = new CSAudioPlayer();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (audioPlayer == null) {
                    Log.d("aaa", "audioPlayer null");
                    XmppAttachingActivity.this.finish();
                    return;
                }
                audioPlayer.setPlayer(mp);
                final SeekBar seekBar = (SeekBar) findViewById(R.id.video_seekbar);
                final TextView timeTv = (TextView) findViewById(R.id.video_duration);
                timeTv.setText((CSUtils.getRecordingTimerStr(0)));

                playButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (audioPlayer.isPlaying()) {
                            audioPlayer.startPlaying();
                            playButton.setBackgroundResource(R.drawable.btn_play);
                        } else {
                            playButton.setBackgroundResource(R.drawable.btn_pause);
                            audioPlayer.startPlaying();
                        }
                    }
                });


                CSAudioPlayer.AudioPlayerCallBack callBack = new CSAudioPlayer.AudioPlayerCallBack() {
                    @Override
                    public void onUpdate(final MediaPlayer mediaPlayer) {
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    int currentTime = mediaPlayer.getCurrentPosition();
                                    seekBar.setProgress(currentTime);
                                    String duration = CSUtils.getRecordingTimerStr(currentTime / 1000);
                                    timeTv.setText(duration);
                                } catch (Throwable e) {
                                }
                            }
                        });
                    }

                    @Override
                    public void onSeekUpdate(int mSecond) {
                        String duration = CSUtils.getRecordingTimerStr(mSecond / 1000);
                        timeTv.setText(duration);
                        // Within 100 ms of the end playback rewinds and the button shows play.
                        // Example: with a duration of 12000 ms, an update at 11950 ms is at least
                        // 11900 and rewinds.
                        if (mSecond >= (audioPlayer.getDuration() - 100)) {
                            audioPlayer.goToStart();
                            playButton.setBackgroundResource(R.drawable.btn_play);
                        }
                    }

                    @Override
                    public void onCompletion() {
                        playButton.setBackgroundResource(R.drawable.btn_play);
                    }
                };
                audioPlayer.setCallBack(callBack);
                audioPlayer.setSeekBar(seekBar);
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches before the player is ready are not consumed; afterwards one tap toggles
                // playback once and the 100 ms delay clears the debounce flag.
                if (!audioPlayer.isReady()) {
                    return false;
                }
                if (!bVideoIsBeingTouched) {
                    bVideoIsBeingTouched = true;
                    if (audioPlayer.isPlaying()) {
                        playButton.setBackgroundResource(R.drawable.btn_play);
                    } else {
                        playButton.setBackgroundResource(R.drawable.btn_pause);
                    }
                    audioPlayer.startPlaying();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bVideoIsBeingTouched = false;
                        }
                    }, 100);
                }
                return true;
            }
        });

    }

    /**
     * Non-cancelable dialog shown while the video thumbnail is made; VideoHandler shows it and the
     * thumbnail callback hides it. Showing again while one is open does nothing.
     */
    private ProgressDialog progressDialog;

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
            progressDialog.setTitle(getResources().getString(R.string.preparing_thumbnail));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Reads the video's rotation metadata, then asks codecVideoUtils for a thumbnail and an
     * encoded copy in the sent-content folder, both using that rotation. Any failure, including a
     * missing rotation value, sets ok to false and the activity closes in onPostExecute.
     */
    private class VideoHandler extends AsyncTask<Void, Void, Void> {

        boolean ok = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The callback is set before the work starts: when a thumbnail arrives the dialog
            // closes and the preview starts with a seek to 50 ms; a null thumbnail closes the
            // activity.
            codecVideoUtils.thumbnailCallBack = new CodecVideoUtils.ThumbnailCallBack() {
                @Override
                public void onCreate(Uri thumbnail) {
                    hideProgressDialog();
                    if (thumbnail != null) {
                        audioPlayer.startPlaying();
                        audioPlayer.startPlaying();
                        audioPlayer.seekTo(50);
                    } else {
                        finish();
                    }
                }
            };
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!ok) { /** there is an error **/
                XmppAttachingActivity.this.finish();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String videoPath = CSUtils.getPathSent(XmppAttachingActivity.this, ContentType.VIDEO);
                String thumbnailPath = CSUtils.getPathSent(XmppAttachingActivity.this, ContentType.IMAGE);

                File videoFile = new File(videoPath);
                // Only the name is kept for the message; the full output path stays in videoPath
                // for the encoder.
                videoFileName = videoFile.getName();
                com.oblezo.mvutil.Log.d("VVV", "originalUri.getPath() " + originalUri.getPath());
                String realPath = CSUtils.getRealPathFromURI(XmppAttachingActivity.this, originalUri, attachmentType);


                MediaMetadataRetriever m = new MediaMetadataRetriever();
                Log.d("VVV","realPath: " + realPath);
                String rotationString;
                // release runs in finally so the retriever is freed even when setDataSource fails.
                try {
                    m.setDataSource(realPath);
                    rotationString = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                } finally {
                    m.release();
                }
                Log.e("Rotation", rotationString);
                int rotation = Integer.parseInt(rotationString);

                codecVideoUtils.makeThumbnail(realPath, thumbnailPath, rotation);
                codecVideoUtils.encode(CSUtils.getRealPathFromURI(XmppAttachingActivity.this, originalUri, attachmentType), videoPath, rotation);
            } catch (Throwable e) {
                ok = false;
            }

            return null;
        }
    }

    /**
     * Copies the chosen audio into newUri off the UI thread, then builds the audio preview on the
     * UI thread. A failed copy leaves newUri null, so pressing send queues nothing.
     */
    private class AudioHandler extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            setAudioLayout();
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            newUri = CSUtils.copyUri(XmppAttachingActivity.this, originalUri, ContentType.AUDIO);
            Log.d(TAG, "newUri: " + newUri);
            return null;
        }
    }

    /**
     * doInBackground either queues every multi-selected image directly or resizes originalUri into
     * newUri; onPostExecute then refreshes the chat in the multi case or shows the single preview.
     * After a crop no resizing happens, so the cropped newUri is kept.
     */
    private class ImageHandler extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (uris != null) {
                XMPPAdapter.getInstance().getMessageList().messageListChanged(contact.getJID(), true);
                return;
            }
            if (newUri == null) {
                XmppAttachingActivity.this.finish();
                return;
            }
            ImageView imageView = (ImageView) findViewById(R.id.attached_image);
            try {
                // The preview is drawn as the view background from a stream decoded to a Drawable,
                // with the stream closed in finally; if the file cannot be opened, setImageURI is
                // used instead.
                InputStream is = getContentResolver().openInputStream(newUri);
                Drawable image;
                try {
                    image = Drawable.createFromStream(is, newUri.toString());
                } finally {
                    CSUtils.closeQuietly(is);
                }
                setImageSize(imageView, newUri);
                imageView.setBackground(image);
                imageView.setImageDrawable(null);
            } catch (FileNotFoundException e) {
                imageView.setImageURI(newUri);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(!crop) {
                if (uris != null) {
                    Uri resizedUri;
                    for (Uri uri : uris) {
                        // Each image is resized separately and failed ones are skipped; each
                        // success is queued with an empty caption, gets its extra info and starts
                        // its upload, unless the message id is -1.
                        resizedUri = CSUtils.resizeImageUri(XmppAttachingActivity.this, uri, true);
                        if (resizedUri != null) {
                            long msgId = XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(contact.getJID(), "",
                                contact.isGroup, resizedUri, attachmentType);

                            if (msgId != -1) {
                                CSUtils.setExtraInfo(AndroidAdapter.getContext(), attachmentType, msgId, resizedUri);
                                String realPath = CSUtils.getRealPathFromURI(AndroidAdapter.getContext(), resizedUri, attachmentType);
                                CSHandler.getInstanec().uploadContent(realPath, contact.getJID(), contact.isGroup, "", msgId, attachmentType);
                            }
                        }
                    }
                } else {
                    newUri = CSUtils.resizeImageUri(XmppAttachingActivity.this, originalUri, true);
                }
            }
            return null;
        }
    }

    /** Location Tag **/

    private boolean isMunicipality() {
        // True only when the contact's JID equals the JID configured under this CMS attribute; a
        // missing attribute means no chat needs the location check.
        String mJid = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.NOTIFEYE_MUNOCOPALITY);
        return (mJid != null && contact.getJID().equals(mJid));
    }


    /**
     * Checks that location is enabled and a last known location exists,
     * only for the notifeye municipality chat.
     * @return true if the message may be sent
     */
    private boolean isLocationValid() {
        if (isMunicipality()) {
            // Each failed check shows a toast and returns false, so the send click leaves the
            // screen open.
            if (!ACLocationManager.isLocationEnabled()) {
                GUIUtils.createToast(this, getString(R.string.notifeye_location_disalbed));
                com.oblezo.mvutil.Log.d("XmppAttachingActivity", "location is off");
                return false;
            }

            // Location being enabled is not enough; a last known fix must also exist.
            if (ACLocationManager.getLastKnownLocation() == null) {
                GUIUtils.createToast(this, getString(R.string.notifeye_location_error));
                com.oblezo.mvutil.Log.d("XmppAttachingActivity", "can not get location");
                return false;
            }

        }
        return true;
    }
}
