/*
 * Hosts a single WebView that serves only the app's bundled pages from a fixed virtual HTTPS host,
 * refuses every other request and navigation, and gives page scripts a native bridge named
 * NNEAndroid. Bridge calls arrive off the main thread and are posted to the ui handler. Page text
 * for narration is split into chunks and each chunk is queued to TextToSpeech under its own
 * utterance id. Progress callbacks are mapped back through speechParts into page events whose
 * offsets refer to the whole text, while a foreground SpeechService and audio focus are held until
 * a delayed stop runs. Study export writes the backup to a private file, lets the user pick a
 * destination, then copies the file there on the io thread.
 */
package org.mivelio.evangelion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only one live instance hosts the page at a time; a second instance forwards to the first and
 * finishes, marked by the redirected flag.
 */
public class MainActivity extends Activity {
    private static final String HOST = "appassets.androidplatform.net";
    private static final String START = "https://" + HOST + "/app/index.html";
    /**
     * Points at the instance that owns the page; onCreate checks it to detect a second launch, and
     * onDestroy clears it only while it still refers to that instance.
     */
    static WeakReference<MainActivity> current = new WeakReference<>(null);
    /**
     * Main-thread handler; bridge methods and TTS callbacks use it to reach views, WebView calls
     * and the speech state.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so backup file writes and the later copy to the chosen document run one at
     * a time, in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Keyed by the utterance id "pageId:serial"; concurrent because TTS callbacks read and remove
     * entries on another thread while speak and cancelSpeech change it on the main thread.
     */
    private final Map<String, Part> speechParts = new ConcurrentHashMap<>();
    /**
     * Keyed by voice name, which is also the voiceURI sent to the page; rebuilt from scratch on
     * each refreshVoices call.
     */
    private final Map<String, Voice> availableVoices = new ConcurrentHashMap<>();
    /**
     * Posted with a delay by scheduleStop: ends the foreground speech service, lets the next speak
     * start it again in the foreground, and gives up audio focus.
     */
    private final Runnable stopService = () -> { stopService(new Intent(this, SpeechService.class)); speechServiceActive = false; if (this.audio != null && this.focusRequest != null) this.audio.abandonAudioFocusRequest(this.focusRequest); };
    /**
     * voiceInfo is volatile because the bridge's voices() reads it on a JavaScript thread while
     * refreshVoices replaces it on the main thread; until TTS initialises it holds an empty list
     * with a starting message.
     */
    private WebView web; private TextToSpeech tts; private AudioManager audio; private AppearanceManager appearance; private FrameLayout root; private StartupCover startupCover; private UpdateManager updater; private ContentManager content; private UsageReporter usage; private View customView; private WebChromeClient.CustomViewCallback customCallback; private ValueCallback<Uri[]> fileCallback; private AudioFocusRequest focusRequest; private boolean ttsReady, speechServiceActive, destroyed, redirected, treeFullscreen; private int treeNormalSystemUi, speechSerial; private volatile String voiceInfo = "{\"voices\":[],\"message\":\"Voice engine is starting…\"}";
    @Override @SuppressLint({"SetJavaScriptEnabled","JavascriptInterface"}) public void onCreate(Bundle bundle){
        // AppearanceManager is built before super.onCreate so its theme is set before the window
        // is created.
        appearance = new AppearanceManager(this); setTheme(appearance.themeResource()); super.onCreate(bundle);
        MainActivity existingHost = current.get();
        // The redirect returns before any view, TTS or manager is created; onResume and onDestroy
        // check redirected so they skip work this instance never set up.
        if (existingHost != null && existingHost != this && !existingHost.destroyed && !existingHost.isFinishing()) { redirected = true; startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); finish(); return; }
        current = new WeakReference<>(this); appearance.applyWindow();
        root = new FrameLayout(this); web = new WebView(this); appearance.attach(root, web); root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); startupCover = new StartupCover(this, appearance); root.addView(startupCover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(root);
        updater = new UpdateManager(this); usage = new UsageReporter(this); content = new ContentManager(this);
        // Pads the root by the system bars, keyboard and cutout, so both the WebView and the
        // startup cover stay inside them; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v,w)->{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){Insets i=w.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.ime()|WindowInsets.Type.displayCutout());v.setPadding(i.left,i.top,i.right,i.bottom);}else v.setPadding(w.getSystemWindowInsetLeft(),w.getSystemWindowInsetTop(),w.getSystemWindowInsetRight(),w.getSystemWindowInsetBottom());return w;});
        WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSupportZoom(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false); s.setMediaPlaybackRequiresUserGesture(false); WebView.setWebContentsDebuggingEnabled(false); web.addJavascriptInterface(new Bridge(),"NNEAndroid");
        // Every request, local or not, is answered here. A non-GET or off-host request gets the
        // 403 page, as does any path containing ".." or a backslash. Otherwise the leading slash
        // is dropped, so "/app/index.html" becomes the asset "app/index.html" for content.open,
        // and any exception from it becomes a 404. Only .html responses carry the
        // Content-Security-Policy header.
        web.setWebViewClient(new WebViewClient(){ @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r){ Uri u=r.getUrl(); if(!"GET".equals(r.getMethod())||!isLocal(u))return denied(); String p=u.getPath(); if(p==null||p.contains("..")||p.contains("\\"))return denied(); String asset=p.substring(1); try{Map<String,String> h=new HashMap<>(); h.put("Cache-Control","no-cache"); h.put("X-Content-Type-Options","nosniff"); if(asset.endsWith(".html"))h.put("Content-Security-Policy","default-src 'self' data: blob:; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; connect-src 'self'; img-src 'self' data: blob:; object-src 'none'; frame-src 'none'"); return new WebResourceResponse(mime(asset),"UTF-8",200,"OK",h,content.open(asset));}catch(Exception e){return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",new HashMap<>(),new ByteArrayInputStream("Bundled content not found".getBytes(StandardCharsets.UTF_8)));} }
        // Returning false lets the WebView load local pages itself; any other URL is blocked and
        // only a toast is shown.
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ if(isLocal(r.getUrl()))return false; Toast.makeText(MainActivity.this,"Read the saved summary and sources in the study card.",Toast.LENGTH_LONG).show(); return true; }
        // The cover is dismissed when the first frame of the page is ready or after 250 ms,
        // whichever comes first. The click hook is injected once per page, guarded by a window
        // flag. It runs in the capture phase and sends "Full article" links in .wiki-links to the
        // bridge, which checks the host again. Each finished load also leaves tree fullscreen,
        // re-announces voices and refreshes the three managers.
        @Override public void onPageFinished(WebView v,String u){ if(startupCover!=null){StartupCover cover=startupCover;v.postVisualStateCallback(0,new WebView.VisualStateCallback(){@Override public void onComplete(long r){cover.dismiss();}});cover.postDelayed(cover::dismiss,250);} if(isLocal(Uri.parse(u)))v.evaluateJavascript("(function(){if(window.__nneExternalWikiHandler)return;window.__nneExternalWikiHandler=true;document.addEventListener('click',function(event){var link=event.target.closest&&event.target.closest('.wiki-links a');if(!link||!/^Full article/.test(link.textContent||''))return;event.preventDefault();if(window.NNEAndroid&&window.NNEAndroid.openExternalArticle)window.NNEAndroid.openExternalArticle(link.href);},true);})();",null); if(treeFullscreen)setTreeFullscreen(false); send("voiceschanged","",0,0,""); updater.refresh(); usage.refresh(); content.refresh(); } });
        // A pending chooser callback is answered with null before it is replaced, so each callback
        // the WebView hands over gets exactly one answer; request code 101 is matched in
        // onActivityResult.
        web.setWebChromeClient(new WebChromeClient(){ @Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> cb,FileChooserParams p){ if(fileCallback!=null)fileCallback.onReceiveValue(null); fileCallback=cb; try{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); i.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/json","text/plain","application/octet-stream"}); startActivityForResult(i,101);}catch(Exception e){fileCallback.onReceiveValue(null); fileCallback=null; Toast.makeText(MainActivity.this,"No file picker is available.",Toast.LENGTH_LONG).show();} return true; }
        // A second fullscreen view while one is showing is dismissed at once through its own
        // callback.
        @Override public void onShowCustomView(View view, CustomViewCallback callback){ if(customView!=null){callback.onCustomViewHidden();return;} customView=view; customCallback=callback; web.setVisibility(View.GONE); root.addView(view,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN); }
        @Override public void onHideCustomView(){ hideCustomView(); }});
        // Losing focus, whether permanently or briefly, asks the page to pause. The TTS init
        // callback is posted to the main thread, where ttsReady is set. refreshVoices runs whether
        // or not the engine started, so the page gets either the voice list or an explanatory
        // message.
        audio=getSystemService(AudioManager.class); AudioAttributes attrs=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(); focusRequest=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs).setOnAudioFocusChangeListener(c->{if(c==AudioManager.AUDIOFOCUS_LOSS||c==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)ui.post(()->js("window.nneAndroidPause&&nneAndroidPause()"));}).build(); tts=new TextToSpeech(this,status->ui.post(()->{ttsReady=status==TextToSpeech.SUCCESS; if(ttsReady){tts.setAudioAttributes(attrs); installSpeechListener();} refreshVoices();})); web.loadUrl(START);
    }
    private static boolean isLocal(Uri u){return "https".equals(u.getScheme())&&HOST.equals(u.getHost())&&u.getPath()!=null&&u.getPath().startsWith("/app/");}
    /**
     * Host match is case-insensitive and needs https. "en.wikipedia.org" passes through the
     * ".wikipedia.org" suffix, while "notwikipedia.org" fails because the suffix needs the leading
     * dot.
     */
    private static boolean isApprovedWikiArticle(Uri u){ if(u==null||!"https".equalsIgnoreCase(u.getScheme()))return false; String host=u.getHost(); if(host==null)return false; String normalized=host.toLowerCase(Locale.ROOT); return normalized.equals("bible.fandom.com")||normalized.equals("wikipedia.org")||normalized.endsWith(".wikipedia.org"); }
    private static WebResourceResponse denied(){return new WebResourceResponse("text/plain","UTF-8",403,"Offline Only",Collections.emptyMap(),new ByteArrayInputStream("This app only loads bundled content.".getBytes(StandardCharsets.UTF_8)));}
    /**
     * Chosen by suffix alone; any unlisted extension is served as application/octet-stream.
     */
    private static String mime(String p){if(p.endsWith(".html"))return"text/html";if(p.endsWith(".js"))return"application/javascript";if(p.endsWith(".css"))return"text/css";if(p.endsWith(".json")||p.endsWith(".webmanifest"))return"application/json";if(p.endsWith(".png"))return"image/png";if(p.endsWith(".svg"))return"image/svg+xml";return"application/octet-stream";}
    /**
     * Does nothing if no custom view is showing, so it is safe to call from both onHideCustomView
     * and onBackPressed; the callback is cleared after use so it fires once.
     */
    private void hideCustomView(){if(customView==null)return; root.removeView(customView); customView=null; web.setVisibility(View.VISIBLE); getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN); if(customCallback!=null){customCallback.onCustomViewHidden();customCallback=null;} if(appearance!=null)appearance.applyBars(); root.requestApplyInsets();}
    /**
     * The normal system UI flags are saved only on the change into fullscreen, so repeated hide
     * calls from onWindowFocusChanged don't save the fullscreen flags over them. From Android R
     * the insets controller hides the bars, and a swipe shows them briefly; older versions add the
     * fullscreen flags to the saved value and restore that value on exit.
     */
    private void setTreeFullscreen(boolean hide){ if(root==null)return; if(hide&&!treeFullscreen)treeNormalSystemUi=getWindow().getDecorView().getSystemUiVisibility(); treeFullscreen=hide; if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){ WindowInsetsController c=getWindow().getInsetsController(); if(c!=null){ if(hide){c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); c.hide(WindowInsets.Type.systemBars());} else c.show(WindowInsets.Type.systemBars()); } } else { getWindow().getDecorView().setSystemUiVisibility(hide?treeNormalSystemUi|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY:treeNormalSystemUi); } if(appearance!=null)appearance.applyBars(); root.requestApplyInsets(); }
    /**
     * js is a no-op once the activity is destroyed. The status methods splice s in unquoted, so
     * callers must pass a ready JavaScript literal such as a JSON object.
     */
    private void js(String code){if(!destroyed&&web!=null)web.evaluateJavascript(code,null);} void updateStatus(String s){js("window.nneUpdateStatus&&nneUpdateStatus("+s+")");} void contentStatus(String s){js("window.nneContentStatus&&nneContentStatus("+s+")");} void usageStatus(String s){js("window.nneUsageStatus&&nneUsageStatus("+s+")");} void updateInstallResult(Intent i){ui.post(()->updater.installResult(i));}
    /**
     * Posted to the main thread because TTS callbacks call it from their own thread; each text
     * argument is escaped with JSONObject.quote.
     */
    private void send(String t,String id,int o,int l,String s){ui.post(()->js("window.nneNativeSpeech&&nneNativeSpeech("+JSONObject.quote(t)+","+JSONObject.quote(id)+","+o+","+l+","+JSONObject.quote(s)+")"));} 
    /**
     * Drops voices that need a network, aren't English, or report "notInstalled". The rest are
     * sorted with US voices first, then by higher quality; for example an en-US voice of quality
     * 300 comes before an en-GB voice of 400. The first entry is marked default, and the message
     * stays empty whenever at least one voice remains.
     */
    private void refreshVoices(){availableVoices.clear(); JSONArray a=new JSONArray(); if(ttsReady){try{List<Voice> vs=new ArrayList<>(tts.getVoices()); vs.removeIf(v->v.isNetworkConnectionRequired()||!"en".equals(v.getLocale().getLanguage())||(v.getFeatures()!=null&&v.getFeatures().contains("notInstalled"))); vs.sort((l,r)->{int c=Boolean.compare("US".equals(r.getLocale().getCountry()),"US".equals(l.getLocale().getCountry())); return c==0?Integer.compare(r.getQuality(),l.getQuality()):c;}); for(Voice v:vs){availableVoices.put(v.getName(),v); JSONObject o=new JSONObject(); o.put("voiceURI",v.getName()); o.put("name",v.getName()+" · offline"); o.put("lang",v.getLocale().toLanguageTag()); o.put("localService",true); o.put("default",a.length()==0); a.put(o);}}catch(Exception ignored){}} String m=a.length()==0?(ttsReady?"No installed offline English voice was found. Add one in Android voice settings to enable narration.":"The Android speech engine is unavailable or still starting."):""; try{JSONObject info=new JSONObject();info.put("voices",a);info.put("message",m);voiceInfo=info.toString();}catch(Exception ignored){} send("voiceschanged","",0,0,"");} 
    /**
     * Only the first chunk reports "start" and only the last reports "end". Boundary offsets are
     * shifted by the chunk's start, so a range of 3 to 8 in a chunk starting at 500 becomes offset
     * 503 and length 5. After the last chunk ends, the stop is scheduled only if no other parts
     * are still queued. An error in any chunk cancels the whole utterance.
     */
    private void installSpeechListener(){tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){@Override public void onStart(String id){Part p=speechParts.get(id); if(p!=null&&p.first)send("start",p.id,0,0,"");}@Override public void onRangeStart(String id,int s,int e,int f){Part p=speechParts.get(id); if(p!=null)send("boundary",p.id,p.offset+s,e-s,"");}@Override public void onDone(String id){Part p=speechParts.remove(id); if(p!=null&&p.last){send("end",p.id,0,0,"");ui.post(()->{if(speechParts.isEmpty())scheduleStop();});}}@SuppressWarnings("deprecation")@Override public void onError(String id){error(id);}@Override public void onError(String id,int code){error(id);}private void error(String id){Part p=speechParts.remove(id);if(p!=null){send("error",p.id,0,0,"synthesis-failed");ui.post(MainActivity.this::cancelSpeech);}}});}    
    /**
     * Removing before reposting keeps one pending stop and restarts its 1800 ms delay.
     * cancelSpeech clears the map before tts.stop, so callbacks from stopped utterances find no
     * Part and send nothing.
     */
    private void scheduleStop(){ui.removeCallbacks(stopService); ui.postDelayed(stopService,1800);} private void cancelSpeech(){speechParts.clear(); if(tts!=null)tts.stop(); scheduleStop();}
    /**
     * When the requested voice is unknown, the first voiceURI in voiceInfo is used. Any pending
     * stop is cancelled, and the service is started in the foreground only when it isn't already
     * active. The notification permission is asked for at most once, remembered in preferences.
     * Rate and pitch are clamped to 0.5–2, so 3 becomes 2. Chunks stay 80 characters under the
     * engine limit. speechSerial keeps growing across calls, so a reused page id never collides.
     * QUEUE_ADD plays the chunks in order.
     */
    private void speak(String id,String text,String requested,float rate,float pitch){if(!ttsReady||availableVoices.isEmpty()){send("error",id,0,0,"voice-unavailable");Toast.makeText(this,"Install an offline English voice in Android voice settings.",Toast.LENGTH_LONG).show();return;} if(text.length()>1_000_000){send("error",id,0,0,"text-too-long");return;} try{Voice selected=availableVoices.get(requested); if(selected==null)selected=availableVoices.get(new JSONObject(voiceInfo).getJSONArray("voices").getJSONObject(0).getString("voiceURI")); if(selected==null||selected.isNetworkConnectionRequired()||tts.setVoice(selected)!=TextToSpeech.SUCCESS){send("error",id,0,0,"voice-unavailable");return;} ui.removeCallbacks(stopService); Intent service=new Intent(this,SpeechService.class); if(speechServiceActive)startService(service); else {startForegroundService(service); speechServiceActive=true;} if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
    !=android.content.pm.PackageManager.PERMISSION_GRANTED&&!getPreferences(MODE_PRIVATE).getBoolean("notificationAsked",false)){getPreferences(MODE_PRIVATE).edit().putBoolean("notificationAsked",true).apply();requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},301);} if(audio.requestAudioFocus(focusRequest)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED){send("error",id,0,0,"not-allowed");scheduleStop();return;} tts.setSpeechRate(Math.max(.5f,Math.min(2f,rate))); tts.setPitch(Math.max(.5f,Math.min(2f,pitch))); List<int[]> parts=SpeechChunks.split(text,TextToSpeech.getMaxSpeechInputLength()-80); if(parts.isEmpty()){send("start",id,0,0,"");send("end",id,0,0,"");scheduleStop();return;} for(int i=0;i<parts.size();i++){int[]range=parts.get(i);String uid=id+":"+(++speechSerial);speechParts.put(uid,new Part(id,range[0],i==0,i==parts.size()-1));Bundle b=new Bundle();b.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,1f);if(tts.speak(text.substring(range[0],range[1]),TextToSpeech.QUEUE_ADD,b,uid)==TextToSpeech.ERROR){cancelSpeech();send("error",id,0,0,"synthesis-failed");return;}}}catch(Exception e){cancelSpeech();send("error",id,0,0,"synthesis-failed");}}
    /**
     * Reports the export outcome both to the page and as a toast.
     */
    private void backupResult(boolean ok,String message){js("window.nneBackupStatus&&nneBackupStatus("+ok+","+JSONObject.quote(message)+")");Toast.makeText(this,message,Toast.LENGTH_LONG).show();}
    /**
     * Codes 199 and 200 go to the updater and 101 to the file chooser. For 102, a cancelled picker
     * deletes the pending backup file. Otherwise the file is copied on the io thread into the
     * chosen document, opened with "wt" so old contents are truncated, and the pending file is
     * deleted only after a successful copy.
     */
    @Override protected void onActivityResult(int r,int c,Intent d){super.onActivityResult(r,c,d);if(r==199)updater.permissionReturned();if(r==200)updater.confirmationReturned();if(r==101&&fileCallback!=null){Uri[]u=(c==RESULT_OK&&d!=null&&d.getData()!=null)?new Uri[]{d.getData()}:null;fileCallback.onReceiveValue(u);fileCallback=null;}if(r==102){if(c!=RESULT_OK||d==null||d.getData()==null){deleteFile("pending-study-backup.json");backupResult(false,"Export cancelled. Your study is still saved in the app.");return;}Uri u=d.getData();io.execute(()->{try(InputStream input=new FileInputStream(new File(getFilesDir(),"pending-study-backup.json"));OutputStream output=getContentResolver().openOutputStream(u,"wt")){if(output==null)throw new Exception("No output stream");byte[]buffer=new byte[32768];int n;while((n=input.read(buffer))!=-1)output.write(buffer,0,n);output.flush();deleteFile("pending-study-backup.json");ui.post(()->backupResult(true,"Backup saved. Keep it to move your study or restore it later."));}catch(Exception e){ui.post(()->backupResult(false,"Could not save the backup. Your study remains in the app; try another folder."));}});}}
    /**
     * Voices are re-read on every resume, so voices installed in the system settings meanwhile
     * appear without a restart.
     */
    @Override protected void onResume(){super.onResume(); if(redirected)return; if(appearance!=null)appearance.applyBars(); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); if(web!=null)web.onResume(); if(ttsReady)refreshVoices(); if(updater!=null)updater.onResume(); if(usage!=null)usage.onResume(); if(content!=null)content.onResume();}
    @Override public void onConfigurationChanged(Configuration newConfig){ super.onConfigurationChanged(newConfig); if(appearance!=null)appearance.applyWindow(); if(root!=null)root.requestApplyInsets(); js("if(typeof phoneAppearanceSync==='function')phoneAppearanceSync(false)"); }
    /**
     * Asks the page to save before the activity leaves the foreground.
     */
    @Override protected void onPause(){ getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); js("window.nneNativeSave&&nneNativeSave()"); if(usage!=null)usage.onPause(); super.onPause();} 
    /**
     * Back is handled in order: leave tree fullscreen, then close a fullscreen view, then ask the
     * page. evaluateJavascript returns the result as JSON, so only a literal true counts as
     * handled; anything else sends the task to the back instead of finishing it.
     */
    @Override public void onBackPressed(){ if(treeFullscreen){setTreeFullscreen(false);js("if(typeof treeExitFullscreen==='function')treeExitFullscreen()");return;} if(customView!=null){js("if(document.fullscreenElement)document.exitFullscreen()");hideCustomView();return;} web.evaluateJavascript("window.nneAndroidBack?nneAndroidBack():false",v->{if(!"true".equals(v))moveTaskToBack(true);}); }
    /**
     * Regaining focus re-hides the bars in tree fullscreen, because the system may have shown them
     * while focus was away.
     */
    @Override public void onWindowFocusChanged(boolean focus){ super.onWindowFocusChanged(focus); if(focus&&treeFullscreen)setTreeFullscreen(true); else if(focus&&appearance!=null)appearance.applyBars(); }
    /**
     * speechServiceEnded lets the service clear the flag, so the next speak starts it in the
     * foreground again.
     */
    void stopFromNotification(){ cancelSpeech();js("window.nneAndroidStop&&nneAndroidStop()"); } void speechServiceEnded(){speechServiceActive=false;}
    /**
     * The save request is sent before destroyed is set, because js does nothing afterwards. The
     * pending stop is removed and the service stopped directly. TTS is shut down, focus released
     * and any open file chooser answered with null before the WebView is destroyed and the
     * executor shut down.
     */
    @Override public void onDestroy(){ if(redirected){super.onDestroy();return;} getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); if(content!=null)content.close(); if(usage!=null)usage.close(); if(updater!=null)updater.close(); js("window.nneNativeSave&&nneNativeSave()");destroyed=true; if(startupCover!=null)startupCover.dispose(); ui.removeCallbacks(stopService);stopService(new Intent(this,SpeechService.class)); if(tts!=null){tts.stop();tts.shutdown();} if(audio!=null&&focusRequest!=null)audio.abandonAudioFocusRequest(focusRequest); if(fileCallback!=null)fileCallback.onReceiveValue(null); if(web!=null){web.removeJavascriptInterface("NNEAndroid");web.destroy();} io.shutdown();if(current.get()==this)current.clear(); super.onDestroy();}
    /**
     * One queued chunk: the page's utterance id, where the chunk starts in the full text, and
     * whether it is the first or last chunk.
     */
    private static final class Part{final String id;final int offset;final boolean first,last;Part(String i,int o,boolean f,boolean l){id=i;offset=o;first=f;last=l;}}
    /**
     * Bridge methods run on a WebView background thread, so anything touching views or activity
     * state is posted to ui. The URL is checked again here because page scripts can call this
     * method directly.
     */
    private final class Bridge{@JavascriptInterface public void openExternalArticle(String url){ if(url==null)return; Uri resolved; try{resolved=Uri.parse(url);}catch(Exception e){return;} if(!isApprovedWikiArticle(resolved))return; ui.post(()->{ if(destroyed)return; try{startActivity(new Intent(Intent.ACTION_VIEW,resolved).addCategory(Intent.CATEGORY_BROWSABLE));}catch(Exception e){Toast.makeText(MainActivity.this,"No browser is available to open this article.",Toast.LENGTH_LONG).show();} }); }
        /**
         * The payload is validated before posting, and the posted apply is skipped if the activity
         * was destroyed in the meantime.
         */
        @JavascriptInterface public void applyAppearance(String payload){ if(AppearanceRules.accepted(payload))ui.post(()->{if(!destroyed)appearance.apply(payload);});}
        @JavascriptInterface public String appearanceState(){return appearance.state();}
        /**
         * Runs the activity's own setTreeFullscreen on the main thread; the qualified name avoids
         * calling this bridge method again.
         */
        @JavascriptInterface public void setTreeFullscreen(boolean enabled){ui.post(()->MainActivity.this.setTreeFullscreen(enabled));}
        @JavascriptInterface public String contentState(){return content.state();}
        @JavascriptInterface public void checkContent(){ui.post(()->content.check(true));}
        @JavascriptInterface public void setContentAutomatic(boolean enabled){ui.post(()->content.enabled(enabled));}
        @JavascriptInterface public String usageState(){return usage.state();}
        @JavascriptInterface public void setUsageSharing(boolean enabled){ui.post(()->usage.setEnabled(enabled));}
        /**
         * installUpdate waits for the evaluateJavascript callback, so the page's save and stop
         * scripts have run before the updater installs.
         */
        @JavascriptInterface public String updateState(){return updater.state();}@JavascriptInterface public void checkUpdates(){ui.post(()->updater.check(true));}@JavascriptInterface public void downloadUpdate(){ui.post(()->updater.download(true));}@JavascriptInterface public void updatePreferences(boolean auto,boolean cell){ui.post(()->updater.preferences(auto,cell));}@JavascriptInterface public void installUpdate(){ui.post(()->web.evaluateJavascript("window.nneNativeSave&&nneNativeSave();window.nneAndroidStop&&nneAndroidStop()",v->updater.install()));}
        /**
         * JavaScript numbers arrive as doubles and are narrowed to float. If the TTS settings
         * screen can't be opened, the general settings screen is opened instead.
         */
        @JavascriptInterface public String voices(){return voiceInfo;}@JavascriptInterface public void speak(String id,String text,String voice,double rate,double pitch){ui.post(()->MainActivity.this.speak(id,text,voice,(float)rate,(float)pitch));}@JavascriptInterface public void cancel(){ui.post(MainActivity.this::cancelSpeech);}@JavascriptInterface public void voiceSettings(){ui.post(()->{try{startActivity(new Intent("com.android.settings.TTS_SETTINGS"));}catch(Exception e){startActivity(new Intent(Settings.ACTION_SETTINGS));}});}
        @JavascriptInterface public void copy(String text){ui.post(()->getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Bible passage",text)));}
        /**
         * The text must parse as a JSON object with "format" and "reader" keys. It is written to
         * the private pending file on the io thread, and only then is the save dialog opened with
         * request code 102. Any failure before the dialog is reported as a preparation error.
         */
        @JavascriptInterface public void exportStudy(String text){io.execute(()->{try{JSONObject backup=new JSONObject(text);if(!backup.has("format")||!backup.has("reader"))throw new Exception("Invalid study backup");try(OutputStream out=openFileOutput("pending-study-backup.json",MODE_PRIVATE)){out.write(text.getBytes(StandardCharsets.UTF_8));}ui.post(()->{try{Intent create=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json");create.putExtra(Intent.EXTRA_TITLE,"Neo-Nexus-study-backup.json");startActivityForResult(create,102);}catch(Exception e){backupResult(false,"Could not open the save dialog.");}});}catch(Exception e){ui.post(()->backupResult(false,"Could not prepare the backup. Please try again."));}});}
    }
}
