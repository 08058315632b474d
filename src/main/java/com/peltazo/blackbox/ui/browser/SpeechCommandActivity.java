/*
 * Runs a Korean speech-recognition loop for an activity and turns recognized phrases into actions:
 * launching an installed app, opening the dialer, playing a YouTube video or starting a web
 * search. On resume it reloads the launcher app list, and 600 ms later, if no music is playing, it
 * starts a SpeechRecognizer. The music stream is muted while listening and restored by stopListen.
 * Results pass from the RecognitionListener through lastResults to fireLastResult, which checks
 * runtime permissions and hands the first hypothesis to executeCommand. Results, and errors up to
 * maxRetries in a row, schedule the next listen, so recognition restarts itself while the activity
 * is not paused. Subclasses implement the abstract callbacks, and a parrot overlay with a text
 * balloon shows hypotheses and feedback.
 */
package com.peltazo.blackbox.ui.browser;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.appframework.activity.BaseActivity;
import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.ActivityLauncher;
import com.qualavik.appframework.animation.AppLog;
import com.qualavik.appframework.animation.ViewInflater;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.Command.CommandListener;
import com.qualavik.appframework.command.DelayedCommand;
import com.qualavik.appframework.network.SimpleHttpRequest;
import com.peltazo.blackbox.R;
import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.call.MicTracker;

import java.util.ArrayList;

public abstract class SpeechCommandActivity extends BaseActivity {
    final String logTag = AppLog.getAppName() + "_Speech";
    /**
     * Null whenever no recognizer exists; initSpeechModule, stopListen, onError and the online
     * result path all test or set it to decide whether to create or tear one down.
     */
    SpeechRecognizer speechRecognizer;
    Intent recognizerIntent;
    /**
     * Created once in initSpeechModule and attached to every recognizer made after that.
     */
    RecognitionListener recognitionListener;
    /**
     * The pending one-second partial-result timeout, or null; cancelTimeout cancels and clears it.
     */
    DelayedCommand timeoutCommand;
    /**
     * Hypotheses waiting to be fired, or null when none are pending. In online mode a non-null
     * value also makes onResults ignore the final result, leaving the timeout to fire it.
     */
    ArrayList<String> lastResults;

    View parrotView;
    /**
     * Exists only while the parrot overlay is shown.
     */
    TextView balloonView;

    /**
     * onRequestPermissionsResult answers this code by starting to listen, or by calling
     * onPermissionsDenied when the request is refused.
     */
    final int listenRequestCode = 3000;
    /**
     * Used by ensurePermissionsFor; the answer to this request either runs pendingCommand or drops
     * it.
     */
    final int commandRequestCommandCode = 3001;
    /**
     * Number of consecutive recognizer errors that are retried; onReadyForSpeech resets the count.
     */
    final int maxRetries = 10;
    /**
     * How long a balloon stays visible after its latest message.
     */
    final long balloonDelayMs = 3000;

    int retryCount;
    /**
     * Voice command held back while its permissions are being requested.
     */
    String pendingCommand;
    /**
     * Last utterance that did not resolve to a command; executeCommand joins a following bare
     * command word to it.
     */
    String parrotLastWord = null;

    /**
     * Does nothing until showParrotView has created the balloon, and nothing after hideParrotView
     * has dropped it.
     */
    protected void showBalloon(String message, long delay) {
        if (message == null || balloonView == null) return;

        balloonView.setText(message);
        balloonView.setVisibility(View.VISIBLE);

        // The tag holds the pending hide timer. Cancelling it gives each new message the full
        // delay: with 3000 ms, messages at 0 s and 2 s hide at 5 s, not at 3 s.
        DelayedCommand oldTimer = (DelayedCommand) balloonView.getTag();
        if (oldTimer != null) oldTimer.cancel();

        DelayedCommand timer = new DelayedCommand(delay);
        balloonView.setTag(timer);
        timer.setOnCommandResult(new CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                hideBalloon();
            }
        });
        timer.execute();
    }

    protected void hideBalloon() {
        if (balloonView != null) {
            balloonView.setTag(null);
            balloonView.setVisibility(View.INVISIBLE);
        }
    }

    public enum SpeechMode { Browser, Photo, Phone };
    /**
     * Decides whether executeCommand parses phrases at all, and, through setSpeechMode, whether
     * offline recognition is preferred.
     */
    SpeechMode speechMode = SpeechMode.Browser;
    /**
     * When false, the delayed music check on resume neither starts nor stops listening.
     */
    boolean listenEnabled = true;
    /**
     * Music stream volume saved when listening muted it; -1 means nothing is saved. onError and
     * onResults drop the recognizer without calling stopListen, so this value stays set across
     * those restarts, and startListen does not overwrite it with the muted level 0.
     */
    int savedVolume = -1;

    /**
     * True selects the offline path: the recognizer is reused between listens, restarts at once,
     * and final results come from onResults without the partial-result timeout.
     */
    boolean preferOffline = false;

    /**
     * Launcher apps handed to SpeechCommandParser. It stays null until the first load completes,
     * so commands parsed before then receive null.
     */
    ArrayList<InstalledAppsCommand.AppEntry> installedApps = null;
    Boolean musicActive = false;
    /**
     * Passed on to WebClientActivity as the basesite extra by searchWeb.
     */
    int baseSite = 0;

    protected boolean isRecognitionAvailable() {
        return SpeechRecognizer.isRecognitionAvailable(this);
    }

    /**
     * In Phone mode the running recognizer is left alone, although scheduled restarts still wait
     * until the activity is no longer paused. In other modes stopListen destroys the recognizer
     * and restores the volume.
     */
    @Override
    protected void onPause() {
        if (speechMode != SpeechMode.Phone) stopListen();
        // MicTracker is paused while this activity is in front and resumed when the activity
        // leaves.
        MicTracker.getInstance().resume();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadInstalledApps(); // reload installed app list
        MicTracker.getInstance().pause();
        // Listening is started from here, through the 600 ms music check, not directly by
        // onResume.
        checkMusicActive();
    }

    public void setParrotLastWord(String parrotLastWord) {
        this.parrotLastWord = parrotLastWord;
    }

    /**
     * Browser and Photo prefer offline recognition and Phone uses online recognition; the
     * result-handling branches read the flag as soon as it changes.
     */
    public void setSpeechMode(SpeechMode speechMode) {
        this.speechMode = speechMode;
        if (speechMode == SpeechMode.Browser) {
            preferOffline = true; // use local voice-recognition
        }else if (speechMode == SpeechMode.Photo) {
            preferOffline = true; // use local voice-recognition
        } else preferOffline = false; // use internet voice recognition
    }

    /**
     * Runs when the parser returns Unknown and gives no balloon text.
     */
    protected abstract void onNoResult();
    protected abstract void onSpeechStart();
    protected abstract void onSpeechEnd();
    /**
     * Called for each changed first hypothesis while the user speaks, just before that hypothesis
     * is shown in the balloon.
     */
    protected abstract void onPartialSpeechResults(ArrayList<String> results);
    /**
     * Receives the whole hypothesis list before its first entry is checked for permissions and run
     * as a command.
     */
    protected abstract void onFinalResults(ArrayList<String> results);
    /**
     * Receives phrases that are not parsed (all of them in Phone and Photo mode) and phrases the
     * parser reports as Unknown.
     */
    protected abstract void onUnknownCommand(String word);
    /**
     * startListen checks this and starts nothing when it returns false.
     */
    boolean canListen() { return true; }

    /**
     * Each call runs a new InstalledAppsCommand and, when it completes, replaces installedApps
     * with the new list.
     */
    void loadInstalledApps() {
        InstalledAppsCommand command = new InstalledAppsCommand();
        command.setOnCommandResult(new CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                installedApps = ((InstalledAppsCommand) command).getResult();
            }
        });
        command.execute();
    }

    /**
     * Order matters: the recognizer must exist before startRecognizer runs, and the volume is
     * muted only after a successful start and only when no earlier level is still saved.
     */
    protected void startListen() {
        // musicActive is refreshed by isMusicActive; while it is true no listening starts.
        if (musicActive || BlackBoxUtils.voiceRecognitionNotAvailable) return;
        if (AppLog.canLog) AppLog.writeLog(logTag, "startListen");
        if (canListen() == false || isRecognitionAvailable() == false) return;
        if (initSpeechModule() == false) return;
        // Clears stale hypotheses so that the online guard in onResults does not drop the next
        // final result.
        lastResults = null;

        if (startRecognizer() && savedVolume == -1) {
            // Saves the current music level and sets it to 0; flags 0 means no volume UI is shown.
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            if (AppLog.canLog) AppLog.writeLog(logTag, "Stream Volume Muted : " + savedVolume);
        }

        // A failed start has already torn the recognizer down.
        if (speechRecognizer != null) showParrotView();
    }

    /**
     * Returns false when startListening throws. In that case stopListen has already destroyed the
     * recognizer, restored any saved volume and hidden the parrot view.
     */
    boolean startRecognizer() {
        boolean result = false;
        if (AppLog.canLog) AppLog.writeLog(logTag, "tryListen");
        try {
            speechRecognizer.startListening(recognizerIntent);
            result = true;
        } catch (Throwable t) {
            stopListen();
        }
        return result;
    }

    /**
     * Does nothing when no recognizer exists, so a second call has no effect.
     */
    protected void stopListen() {
        if (AppLog.canLog) AppLog.writeLog(logTag, "stopListen");
        if (speechRecognizer != null) {
            cancelTimeout();
            speechRecognizer.destroy();
            speechRecognizer = null;
            if (savedVolume != -1) {
                // The volume comes back after 1000 ms, and savedVolume stays set until then, so a
                // listen started during that second neither mutes nor saves again.
                DelayedCommand command = new DelayedCommand(1000);
                command.setOnCommandResult(new CommandListener() {
                    @Override
                    public void onCommandCompleted(Command command) {
                        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                        if (AppLog.canLog) AppLog.writeLog(logTag, "Stream Volume Restored : " + savedVolume);
                        savedVolume = -1;
                    }
                });
                command.execute();
            }

            hideParrotView();
        }
    }

    /**
     * Creates a recognizer only when none exists, and always returns true. An existing recognizer,
     * such as one kept between offline listens, is reused unchanged.
     */
    boolean initSpeechModule() {
        if (AppLog.canLog) AppLog.writeLog(logTag, "initSpeechModule");
        // init speech module
        if (speechRecognizer == null) {
            if (recognitionListener == null) {
                recognitionListener = new RecognitionListener() {
                    @Override
                    public void onReadyForSpeech(Bundle params) {
                        if (AppLog.canLog) AppLog.writeLog(logTag, "onReadyForSpeech");
                        // A session that reaches the ready state resets the retry budget, so
                        // maxRetries counts errors in a row.
                        retryCount = 0;
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                        if (AppLog.canLog) AppLog.writeLog(logTag, "onBeginningOfSpeech");
                        onSpeechStart();
                    }

                    @Override
                    public void onRmsChanged(float rmsdB) {
                    }

                    @Override
                    public void onBufferReceived(byte[] buffer) {
                    }

                    @Override
                    public void onEndOfSpeech() {
                        if (AppLog.canLog) AppLog.writeLog(logTag, "onEndOfSpeech");
                        onSpeechEnd();
                    }

                    @Override
                    public void onError(int error) {
                        if (AppLog.canLog) AppLog.writeLog(logTag, "Speech Error : " + error + " Retry : " + retryCount);
                        // After maxRetries errors in a row the error is only logged and no new
                        // listen is scheduled.
                        if (retryCount < maxRetries) {
                            ++retryCount;
                            // Both error kinds drop the recognizer without calling stopListen, so
                            // the saved volume and the parrot view remain. A fresh recognizer
                            // starts 100 ms later, or at once in offline mode.
                            if (error == SpeechRecognizer.ERROR_NO_MATCH) {
                                speechRecognizer.destroy();
                                speechRecognizer = null;
                                scheduleListen(100);
                            } else {
                                speechRecognizer.destroy();
                                speechRecognizer = null;
                                scheduleListen(100);
                            }
                        }
                    }

                    @Override
                    public void onResults(Bundle results) {
                        // In online mode a pending partial hypothesis belongs to
                        // startResultTimeout, so the final result is ignored here and the timeout
                        // fires it and restarts listening.
                        if (lastResults != null && preferOffline == false)
                            return;

                        cancelTimeout();
                        ArrayList<String> hypotheses = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (AppLog.canLog) AppLog.writeLog(logTag, "onResults : " + hypotheses);
                        if (hypotheses != null) {
                            lastResults = hypotheses;
                            hideBalloon();
                            fireLastResult();
                        }

                        // Online recognizers are recreated for every listen, while offline ones
                        // are restarted in place by the scheduled startListen.
                        if (preferOffline == false) {
                            speechRecognizer.destroy();
                            speechRecognizer = null;
                        }

                        scheduleListen(100);
                    }

                    @Override
                    public void onPartialResults(Bundle partialResults) {
                        final ArrayList<String> hypotheses = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (AppLog.canLog) AppLog.writeLog(logTag, "onPartialResults : " + hypotheses);
                        // Empty partial results are skipped, so lastResults always has a non-empty
                        // first entry.
                        if (hypotheses == null || hypotheses.size() == 0
                                || hypotheses.get(0).length() == 0)
                            return;

                        // Only a changed first hypothesis counts. In online mode each change
                        // restarts the one-second timeout, so the command fires once the
                        // hypothesis has stayed the same for 1000 ms; changes at 0 ms and 400 ms
                        // fire at 1400 ms.
                        if (lastResults == null || !lastResults.get(0).equals(hypotheses.get(0))) {
                            lastResults = hypotheses;
                            if (!preferOffline) startResultTimeout();
                            onPartialSpeechResults(hypotheses);
                            showBalloon(hypotheses.get(0), balloonDelayMs);
                        }
                    }

                    @Override
                    public void onEvent(int eventType, Bundle params) {
                    }
                };
            }

            if (speechRecognizer == null) {
                // Binds to the recognition service component named in the string rather than to
                // the device default.
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this, ComponentName.unflattenFromString("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
                speechRecognizer.setRecognitionListener(recognitionListener);

                // The intent is built once and kept, so later changes to preferOffline do not
                // reach EXTRA_PREFER_OFFLINE.
                if (recognizerIntent == null) {
                    recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
                    recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    // Korean free-form recognition with partial results enabled; onPartialResults
                    // and the timeout path depend on those partial results.
                    recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
                    recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

                    if (preferOffline) {
                        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
                    }
                }
            }
        }
        return true;
    }

    public void setCurrentBaseSite(int site) {
        baseSite = site;
    }

    protected void dialCall(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call; any
        // exception from startActivity is swallowed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Throwable t) {
        }
    }

    /**
     * Ignores its keyword and searches one of six fixed phrases; Math.random() is below 1, so
     * multiplying by 6 and truncating gives an index from 0 to 5.
     */
    protected void playRandomVideo(String keyword) {
        String[] dummyKeywords = {"심심할때","우울할때","웃기는영상","몰래카메라","신나는영상","funny video"};
        int rand = (int)(Math.random() * 6.0);
        playMusic(dummyKeywords[rand]);
    }

    /**
     * Fetches the results page for the keyword, takes a random video id from it and opens that
     * video embedded, with autoplay, in WebClientActivity. A non-zero error code, a null page or
     * no marker in the page starts nothing.
     */
    protected void playMusic(String keyword) {
        String myUrl = "https://www.youtube.com/results?search_query=" + keyword;

        final SimpleHttpRequest request = new SimpleHttpRequest(myUrl);

        request.setOnCommandResult(new CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // split treats this marker as a regular expression, so the backslash makes the
                // question mark match literally.
                final String marker = "<a href=\"/watch\\?v=";
                SimpleHttpRequest searchRequest = (SimpleHttpRequest) command;
                if (searchRequest.getErrorCode() == 0) {
                    String page = searchRequest.getResult();
                    String videoId = null;
                    if (page != null) {
                        try {
                            // The limit of 20 keeps at most 20 parts, and the last part holds the
                            // rest of the page unsplit.
                            String[] parts = page.split(marker, 20);
                            if (parts.length > 1) {
                                // Picks an index from 1 to length-1, skipping the text before the
                                // first marker; for example, 20 parts gives 1 to 19. Replacing
                                // "&amp" and spaces with quotes makes the id end at the first
                                // quote, entity or space.
                                String chunk = parts[(int) (Math.random() * (parts.length - 1) + 1)].replace("&amp", "\"").replace(" ", "\"");
                                videoId = chunk.split("\"", 2)[0];
                            }
                        } catch (IndexOutOfBoundsException e) {

                        }
                    }

                    if (videoId != null) {
                        System.out.println(videoId);
                        Intent intent = new Intent(SessionManager.getInstance().getContext(), WebClientActivity.class);
                        String url = "http://www.youtube.com/embed/"+videoId+"?autoplay=1&fs=1&volume=1&controls=2";
                        intent.putExtra("single_url", url);
                        startActivity(intent);
                    }
                }
            }
        });

        request.execute();
    }

    /**
     * Hands the keyword and the current base site, as a string, to WebClientActivity.
     */
    protected void searchWeb(String keyword) {
        final Intent intent = new Intent(this, WebClientActivity.class);
        intent.putExtra("keyword", keyword);
        intent.putExtra("basesite", Integer.toString(baseSite));
        startActivity(intent);
    }

    /**
     * Starts the app the parser picked from installedApps.
     */
    protected void runApp(ResolveInfo ri) {
        ActivityLauncher.startActivityWithResolveInfo(this, ri);
    }

    /**
     * Returns true when the command may run now. Otherwise it stores the command, requests the
     * missing permissions and returns false, and onRequestPermissionsResult runs the command once
     * every permission is granted. Below API level M it returns true at once.
     */
    protected boolean ensurePermissionsFor(String voiceCommand) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        ArrayList<String> permissions = new ArrayList<>();
        int cmdIndex = voiceCommand.indexOf("전화");
        // A call keyword that follows at least one other character, or a bare one said after a
        // name (parsed together with it), needs contacts and phone permissions.
        if (cmdIndex > 0 || (cmdIndex == 0 && parrotLastWord != null)) {
            permissions.add(Manifest.permission.READ_CONTACTS);
            permissions.add(Manifest.permission.CALL_PHONE);
        }

        ArrayList<String> permissionsToRequest = new ArrayList<>();
        for (String p : permissions) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(p);
        }

        if (permissionsToRequest.size() == 0) return true;
        pendingCommand = voiceCommand;
        requestPermissions(permissionsToRequest.toArray(new String[0]), commandRequestCommandCode);
        return false;
    }

    /**
     * A null array counts as not granted, while an empty array counts as granted because no entry
     * fails.
     */
    boolean allGranted(int[] grantResults) {
        boolean granted = (grantResults != null);
        if (granted) {
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        return granted;
    }

    /**
     * In Browser mode a phrase is parsed only when it is a command by itself, or a bare command
     * word following a remembered phrase; anything else becomes parrotLastWord for the next
     * utterance. Phone and Photo modes pass every phrase to onUnknownCommand without parsing it.
     */
    protected void executeCommand(final String voiceCommand) {
        if (speechMode == SpeechMode.Phone || speechMode == SpeechMode.Photo) {
            parrotLastWord = voiceCommand;
            onUnknownCommand(voiceCommand);
            return;
        }

        SpeechCommandParser command;
        if (parrotLastWord == null) {
            if (!isPartialCommand(voiceCommand)) {
                parrotLastWord = voiceCommand;
                onUnknownCommand(voiceCommand);
                return;
            } else command = new SpeechCommandParser(voiceCommand, installedApps);
        } else if (isExactCommand(voiceCommand)) {
            // Joins the remembered phrase to the bare command, so a name followed by "전화해" is
            // parsed as the name, a space and "전화해"; parrotLastWord is kept.
            command = new SpeechCommandParser(parrotLastWord + " " + voiceCommand, installedApps);
        } else if (isPartialCommand(voiceCommand)) {
            // A complete command replaces the remembered phrase, which is cleared.
            command = new SpeechCommandParser(voiceCommand, installedApps);
            parrotLastWord = null;
        } else {
            parrotLastWord = voiceCommand;
            onUnknownCommand(voiceCommand);
            return;
        }

        command.setOnCommandResult(new CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // paused is inherited from BaseActivity; a parse that finishes after the activity
                // has paused is dropped.
                if (!paused) {
                    SpeechCommandParser parser = (SpeechCommandParser) command;
                    SpeechCommandParser.CommandType commandType = parser.getSpeechCommand();
                    // An Unknown result remembers the phrase and reports it. The switch has no
                    // case for Unknown, so no action runs for it.
                    if (commandType == SpeechCommandParser.CommandType.Unknown) {
                        parrotLastWord = voiceCommand;
                        onUnknownCommand(voiceCommand);
                    }
                    switch (commandType) {
                        case Run:
                            runApp((ResolveInfo) parser.getCommandParams());
                            break;
                        case Call:
                            dialCall((String) parser.getCommandParams());
                            break;
                        case Music:
                            playMusic((String) parser.getCommandParams());
                            break;
                        case Idle:
                            playRandomVideo((String) parser.getCommandParams());
                            break;
                        case Search:
                            searchWeb((String) parser.getCommandParams());
                            break;
                    }

                    // Balloon text takes priority; onNoResult runs only for an Unknown command
                    // that has no balloon text.
                    String balloonText = parser.getBalloonText();
                    if (balloonText != null) {
                        showBalloon(balloonText, balloonDelayMs);
                    } else if (commandType == SpeechCommandParser.CommandType.Unknown) {
                        onNoResult();
                    }
                }
            }
        });
        command.execute();
    }

    /**
     * Strips spaces and the polite endings before comparing: "전화 해 주세요" becomes "전화해주세요", then
     * "전화해", then "전화", which matches.
     */
    public Boolean isExactCommand(String voiceCommand) {
        String cmd = voiceCommand.replace(" ", "");
        cmd = cmd.replace("주세요","");
        cmd = cmd.replace("해","");
        cmd = cmd.replace("줘","");
        if(cmd.equals("전화") || cmd.equals("검색") || cmd.equals("심심")
                || cmd.equals("노래") || cmd.equals("실행")
                || cmd.equals("알람") || cmd.equals("알람등록") || cmd.equals("잠자기")
                || cmd.equals("잠잘거야")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * The first keyword found in this fixed order sets commandIndex. Every keyword except 심심 must
     * follow at least one character, so 전화 at index 0 falls through to the next check.
     */
    public Boolean isPartialCommand(String voiceCommand) {
        int length = voiceCommand.length();
        int commandIndex = voiceCommand.indexOf("전화");
        if (commandIndex > 0) {

        } else if ((commandIndex = voiceCommand.indexOf("검색")) > 0) {

        } else if ((commandIndex = voiceCommand.indexOf("심심")) >= 0) {

        } else if ((commandIndex = voiceCommand.indexOf("노래")) > 0) {

        } else if ((commandIndex = voiceCommand.indexOf("실행")) > 0) {

        } else if ((commandIndex = voiceCommand.indexOf("알람")) > 0) {

        } else if ((commandIndex = voiceCommand.indexOf("잠자기")) > 0) {

        } else if ((commandIndex = voiceCommand.indexOf("잠잘거야")) > 0) {

        } else return false;

        // The keyword must start within the last five characters. "엄마전화해줘" has 전화 at 2 of 6, and
        // 6-2=4 passes; the 13-character "엄마 전화 좀 해 줄래요" has 전화 at 3, and 13-3=10 fails.
        if (length - commandIndex > 5) return false;

        return true;
    }

    /**
     * Cancels any pending partial-result timeout first, so it cannot fire after a new listen has
     * been scheduled. Offline mode ignores the delay and restarts at once.
     */
    void scheduleListen(long delay) {
        cancelTimeout();
        if (preferOffline || delay == 0) {
            // start immediately
            if (!paused) startListen();
        } else {
            // start after delay
            DelayedCommand command = new DelayedCommand(delay);
            command.setOnCommandResult(new CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    if (!paused) startListen();
                }
            });
            command.execute();
        }
    }

    /**
     * Fires the pending hypothesis after 1000 ms without a newer one, cancelling the recognizer
     * instead of waiting for its final result; the recognizer object is kept and restarted by
     * scheduleListen.
     */
    void startResultTimeout() {
        cancelTimeout();
        timeoutCommand = new DelayedCommand(1000);
        timeoutCommand.setOnCommandResult(new CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                if (!paused) {
                    try {
                        // Exceptions from cancel are swallowed so that the result still fires and
                        // listening resumes.
                        speechRecognizer.cancel();
                    } catch (Throwable t) {
                    }

                    hideBalloon();
                    fireLastResult();
                    scheduleListen(100);
                }
            }
        });
        timeoutCommand.execute();
    }

    void cancelTimeout() {
        if (timeoutCommand != null) {
            timeoutCommand.cancel();
            timeoutCommand = null;
        }
    }

    /**
     * Clearing lastResults afterwards stops the same hypotheses from firing twice and lets the
     * next online final result through onResults.
     */
    void fireLastResult() {
        if (AppLog.canLog) AppLog.writeLog(logTag, "fireLastResult : " + lastResults);
        if (lastResults == null) return;
        onFinalResults(lastResults);
        String voiceCommand = lastResults.get(0);
        if (ensurePermissionsFor(voiceCommand)) executeCommand(voiceCommand);
        lastResults = null;
    }

    /**
     * Runs 600 ms after resume: playing music stops listening, and silence starts it.
     */
    void checkMusicActive() {
        DelayedCommand command = new DelayedCommand(600);
        command.setOnCommandResult(new CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                if (!listenEnabled) return;
                if (isMusicActive()) {
                    // Destroys a recognizer still running and gives the music its volume back.
                    stopListen();
                } else {
                    startListen();
                }
            }
        });
        command.execute();
    }

    boolean isMusicActive() {
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return musicActive = audioManager.isMusicActive();
    }

    /**
     * Adds the full-screen parrot overlay (-1 is MATCH_PARENT) once, and later calls do nothing
     * while it is shown. The animation starts only if the image drawable is an AnimationDrawable;
     * any failure there is swallowed.
     */
    protected void showParrotView() {
        if (parrotView == null) {
            parrotView = ViewInflater.safeInflate(this, R.layout.view_parrot, null);
            addContentView(parrotView, new FrameLayout.LayoutParams(-1, -1));
            ImageView ivParrot = (ImageView) parrotView.findViewById(R.id.iv_parrot);
            try {
                ((AnimationDrawable) ivParrot.getDrawable()).start();
            } catch (Throwable t) {
            }
            balloonView = (TextView) parrotView.findViewById(R.id.tv_parrot_balloon);
            balloonView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Removes the overlay and cancels the balloon's hide timer. With balloonView set to null,
     * showBalloon does nothing until the overlay is shown again.
     */
    protected void hideParrotView() {
        if (parrotView != null) {
            ViewGroup vg = (ViewGroup) parrotView.getParent();
            vg.removeView(parrotView);
            parrotView = null;
            if (balloonView != null) {
                DelayedCommand timer = (DelayedCommand) balloonView.getTag();
                if (timer != null) timer.cancel();
                balloonView.setTag(null);
                balloonView = null;
            }
        }
    }

    /**
     * Default reaction to a refused listen permission.
     */
    protected void onPermissionsDenied() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied listen request finishes the activity through onPermissionsDenied, unless a
        // subclass overrides it.
        if (requestCode == listenRequestCode) {
            if (allGranted(grantResults)) {
                startListen();
            } else onPermissionsDenied();
        } else if (requestCode == commandRequestCommandCode) {
            // A refused command permission drops pendingCommand without running it.
            if (allGranted(grantResults)) {
                executeCommand(pendingCommand);
            }
            pendingCommand = null;
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
