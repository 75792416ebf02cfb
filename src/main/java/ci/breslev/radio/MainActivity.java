/*
 * Serves a single-page site from the app's assets inside a WebView and gives it native phone
 * features through a JavaScript bridge. Requests for HOST are answered locally, and index.html
 * receives the per-launch key K, which every bridge message must carry as a 32-character prefix
 * that ok() checks. Bridge calls arrive off the UI thread. They store settings in the "rb" and
 * "rbn" preferences and hand work to PlayService, WakeService, the receivers and helper classes.
 * Results return to the page as RB.* calls run through js() or jsWake(), and Intents may control
 * playback or the wake alarm only when they carry the install key from ik().
 */
package ci.breslev.radio;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Spatializer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Created in onCreate; js(), jsWake() and envoyerEncarts() check it for null before use.
     */
    WebView web;
    FrameLayout root;
    /**
     * Set by Bridge.playing from the page; onPause reads it to keep the WebView running while
     * audio plays.
     */
    boolean playing=false;
    /**
     * Set in onCreate from a trusted "play" Intent and consumed once in onPageFinished, so
     * RB.wakePlay is only requested after the page exists.
     */
    boolean pendingPlay=false;
    int bg=0xff120d1e; // fond du thème sombre
    /**
     * A non-null fullView means a fullscreen custom view covers the WebView; fullCb must be told
     * when it goes away, which exitFull does.
     */
    WebChromeClient.CustomViewCallback fullCb; View fullView;
    /**
     * Last created activity; onDestroy clears it only while it still points to that instance, so
     * destroying an older activity never wipes a newer one's reference.
     */
    static MainActivity cur;
    // Géolocalisation en attente de la permission Android
    String geoOrigin; GeolocationPermissions.Callback geoCb;

    // Clé aléatoire tirée à chaque lancement : injectée dans index.html,
    // elle doit préfixer chaque message du pont JS.
    static final String K = newKey();
    /**
     * Sixteen SecureRandom bytes, each written as two lowercase hex digits, give a 32-character
     * string (byte 0x0a becomes "0a"); ok() depends on exactly that length.
     */
    static String newKey(){
        byte[] b=new byte[16]; new java.security.SecureRandom().nextBytes(b);
        StringBuilder s=new StringBuilder(); for(byte v:b) s.append(String.format("%02x",v&0xff)); return s.toString();
    }
    // Clé propre à l'installation, gardée dans les préférences : authentifie
    // les Intents émis par l'appli elle-même (extra « k »).
    static String ik(Context c){
        // Created on first use and stored with commit, which writes synchronously, so a call made
        // straight afterwards reads the same key instead of generating another.
        SharedPreferences p=c.getSharedPreferences("rb",MODE_PRIVATE);
        String k=p.getString("ik",null);
        if(k==null){ k=newKey(); p.edit().putString("ik",k).commit(); }
        return k;
    }
    /**
     * Passes only when the "k" string extra equals the stored install key; a null Intent or a
     * missing extra fails, because equals(null) is false.
     */
    boolean trusted(Intent i){ return i!=null && ik(this).equals(i.getStringExtra("k")); }
    // Vérifie et retire le préfixe de clé : null si le message ne le porte pas.
    static String ok(String raw){
        // Expected shape: 32 key characters, "|" at index 32, then the body, which may be empty.
        // For example, key + "|1" returns "1", while a string with no separator at index 32
        // returns null.
        if(raw==null || raw.length()<33 || raw.charAt(32)!='|') return null;
        String got=raw.substring(0,32), body=raw.substring(33);
        // MessageDigest.isEqual compares the byte arrays without stopping at the first differing
        // byte, unlike String.equals.
        return java.security.MessageDigest.isEqual(K.getBytes(), got.getBytes()) ? body : null;
    }
    // n'accepter qu'une playlist RadioKing en https
    static boolean okPlaylist(String l){
        // The scheme must be https and the host must equal the listed domain or end with one of
        // the listed suffixes; any parse failure gives false. wakeSet and wakeTest call this
        // before they store a playlist address.
        try{ Uri u=Uri.parse(l); if(!"https".equals(u.getScheme())||u.getHost()==null) return false;
             return u.getHost().equals("radioking.io")||u.getHost().endsWith(".radioking.io")||u.getHost().endsWith(".radioking.com"); }
        catch(Exception e){return false;}
    }

    /**
     * The WebView, its settings, the bridge and both clients are all in place before loadUrl, so
     * the first request for index.html already goes through shouldInterceptRequest.
     */
    @Override protected void onCreate(Bundle st){
        super.onCreate(st);
        cur=this;
        // The theme saved by Bridge.theme picks the starting colour; any value other than "light",
        // or no value, gives the dark background.
        boolean light="light".equals(getSharedPreferences("rb",MODE_PRIVATE).getString("theme",""));
        bg=light?0xfffbf3e9:0xff120d1e;
        // Window flags are applied before the content is attached; pleinEcran runs again on resume
        // and whenever focus returns.
        pleinEcran();
        root=new FrameLayout(this); root.setBackgroundColor(bg);
        web=new WebView(this);
        // Fond du WebView visible pendant les (courts) instants de chargement
        web.setBackgroundColor(bg);
        root.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // root must already exist, because the insets listener is set on it.
        encarts();
        WebSettings s=web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // le flux audio peut démarrer depuis le JS
        s.setAllowFileAccess(false);           // bloque les fuites file://
        s.setAllowContentAccess(false);        // idem content://
        s.setGeolocationEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // aucun contenu http dans une page https
        s.setSaveFormData(false);              // aucune donnée de formulaire mémorisée
        s.setJavaScriptCanOpenWindowsAutomatically(false); // pas de fenêtres popup
        s.setSupportMultipleWindows(false);
        WebView.setWebContentsDebuggingEnabled(false); // débogage distant désactivé
        // The Safe Browsing setting only exists from API 26, hence the version guard.
        if(Build.VERSION.SDK_INT>=26) s.setSafeBrowsingEnabled(true);
        // Any failure from the cookie manager is swallowed so the rest of the setup still runs.
        try{ CookieManager.getInstance().setAcceptThirdPartyCookies(web,true);}catch(Exception e){}
        // Pont JS : chaque appel doit porter la clé de session
        web.addJavascriptInterface(new Bridge(),"RBNative");
        web.setWebChromeClient(new WebChromeClient(){
            // For fullscreen video, the supplied view is laid over the WebView and the WebView is
            // hidden. A second request while a view is already shown is refused by calling its
            // callback at once.
            @Override public void onShowCustomView(View v,CustomViewCallback cb){
                // un 2e appel sans onHideCustomView : déjà en plein écran
                if(fullView!=null){ cb.onCustomViewHidden(); return; }
                fullView=v; fullCb=cb; root.addView(v,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); web.setVisibility(View.GONE); pleinEcran(); }
            @Override public void onHideCustomView(){ exitFull(); }
            // Géolocalisation : l'appli n'accorde que pour le propre site, et
            // il faut AUSSI la permission Android (demandée nativement si besoin)
            @Override public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback cb){
                boolean own=origin!=null && origin.startsWith("https://"+HOST);
                if(!own){ cb.invoke(origin,false,false); return; }
                // On API 23+ without fine location, the callback and origin are kept in geoCb and
                // geoOrigin until onRequestPermissionsResult answers them. A second prompt before
                // then overwrites the pair.
                if(Build.VERSION.SDK_INT>=23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
                    geoCb=cb; geoOrigin=origin;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},REQ_GEO);
                } else cb.invoke(origin,true,false);
            }
            // Choix d'une photo, délégué à Photo (résultat dans onActivityResult).
@Override
public boolean onShowFileChooser(
        WebView w,
        ValueCallback<Uri[]> cb,
        FileChooserParams p){

    // Photo.choisir decides whether a chooser opens; any Throwable ends as false, which tells the
    // WebView that no chooser will answer cb.
    try{
        return Photo.choisir(
                MainActivity.this,
                cb
        );
    }catch(Throwable ignored){
        return false;
    }
}
        });
        web.setWebViewClient(new WebViewClient(){
            // Runs after every page load, including the reload at the end of reinitialiser, so the
            // current insets and any pending play request reach the fresh page.
            @Override public void onPageFinished(WebView v,String url){
                // renvoyer les encarts une fois la page chargée
                envoyerEncarts();
                // lecture demandée par l'Intent : lancée peu après le chargement
                if(pendingPlay){ pendingPlay=false;
                    // Clearing pendingPlay first stops a later reload from starting playback
                    // again. The 600 ms delay gives the page time to set up, and the window.RB
                    // guards avoid a script error when RB.wakePlay is absent.
                    v.evaluateJavascript("setTimeout(function(){window.RB&&RB.wakePlay&&RB.wakePlay()},600)",null); }
            }
            // Site embarqué : les fichiers des assets sont servis sous l'hôte https HOST.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req){
                // Returning null for any other host lets the WebView fetch that request from the
                // network as usual.
                Uri u=req.getUrl();
                if(!HOST.equals(u.getHost())) return null;
                // An empty path or "/" maps to /index.html, so the bare HOST address and HOST +
                // "/" both serve the main page.
                String p=u.getPath(); if(p==null||p.length()==0||p.equals("/")) p="/index.html";
                // Paths containing ".." or a backslash are refused with 403 before any asset is
                // opened.
                if(p.contains("..")||p.contains("\\")) return new WebResourceResponse("text/plain","utf-8",403,"Forbidden",null,null);
                try{
                    java.util.Map<String,String> h=new java.util.HashMap<>();
                    h.put("X-Content-Type-Options","nosniff");
                    h.put("Referrer-Policy","strict-origin-when-cross-origin");
                    if(p.equals("/index.html")){
                      // jamais comme sous-ressource : la page porte la clé de session
                      if(!req.isForMainFrame()) return new WebResourceResponse("text/plain","utf-8",403,"Forbidden",null,null);
                      // la page reçoit la clé de session à la place de __RB_K__
                      java.io.ByteArrayOutputStream bos=new java.io.ByteArrayOutputStream();
                      // The whole file is read into memory because the placeholder replacement
                      // needs the full text; read returns -1 at the end, which stops the loop.
                      java.io.InputStream in=getAssets().open("index.html"); byte[] b=new byte[16384]; int n;
                      while((n=in.read(b))>0) bos.write(b,0,n); in.close();
                      // Every occurrence of __RB_K__ becomes K, so the served page only knows the
                      // key of the current launch.
                      String html=bos.toString("UTF-8").replace("__RB_K__",K);
                      // cette page contient la clé de session dans son code :
                      // elle NE DOIT JAMAIS être mise en cache disque.
                      h.put("Cache-Control","no-store");
                      h.put("Content-Security-Policy","frame-ancestors 'none'");
                      return new WebResourceResponse("text/html","utf-8",200,"OK",h,new java.io.ByteArrayInputStream(html.getBytes("UTF-8")));
                    }
                    // The leading slash is dropped to form the asset path, so "/js/app.js" opens
                    // "js/app.js". A missing asset throws and becomes the 404 below, and the type
                    // comes from mime().
                    java.io.InputStream in=getAssets().open(p.substring(1));
                    return new WebResourceResponse(mime(p),"utf-8",200,"OK",h,in);
                }catch(Exception e){ return new WebResourceResponse("text/plain","utf-8",404,"Not found",null,null); }
            }
            // Sous-ressources https et notre hôte restent dans le WebView ;
            // toute autre navigation part vers une appli externe (openUrl).
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req){
                Uri u=req.getUrl();
                String scheme=u.getScheme()==null?"":u.getScheme();
                // Subframe https navigations stay inside the WebView; returning false lets the
                // WebView load them.
                if(!req.isForMainFrame() && "https".equals(scheme)) return false;
                if(HOST.equals(u.getHost())) return false; // notre contenu
                // Anything else, including a main-frame https link to another host, is handed to
                // openUrl, and returning true cancels the navigation inside the WebView.
                openUrl(u);
                return true;
            }
        });
        // go= : section de la page à ouvrir, réduite à [a-z-]
        String go=getIntent().getStringExtra("go");
        // Every character outside lowercase letters and "-" is removed, so "Profil<x>" becomes
        // "rofilx"; the result becomes the URL fragment.
        if(go!=null){ go=go.replaceAll("[^a-z\\-]",""); }
        // Retour de la connexion faite dans le navigateur : section profil
        if(retourConnexion(getIntent())) go="profil";
        // arrêt du réveil, seulement depuis un Intent de l'appli
        if(trusted(getIntent()) && getIntent().getBooleanExtra("stopWake",false)) WakeService.stopNow(this);
        // lecture demandée par un Intent de l'appli : lancée après le chargement
        if(trusted(getIntent()) && getIntent().getBooleanExtra("play",false)) pendingPlay=true;
        // changement du volume média système : renvoyé au site
        volRx=new android.content.BroadcastReceiver(){
            // Volume changes are broadcast for every stream. Only music-stream changes, or
            // broadcasts that carry no stream type (the -1 default), are forwarded through
            // pushVol.
            @Override public void onReceive(Context ctx,Intent i){
                int st=i.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE",-1);
                if(st==-1 || st==AudioManager.STREAM_MUSIC) pushVol();
            }};
        try{ IntentFilter f=new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
             // From API 33, a receiver registered at runtime must declare whether it is exported;
             // RECEIVER_NOT_EXPORTED stops other apps from delivering to it. If registration
             // throws, volRx becomes null so that onDestroy skips unregistering.
             if(Build.VERSION.SDK_INT>=33) registerReceiver(volRx,f,Context.RECEIVER_NOT_EXPORTED); else registerReceiver(volRx,f); }
        catch(Exception e){ volRx=null; }
        // The page always loads through HOST so that shouldInterceptRequest serves it. A non-empty
        // go becomes the fragment, so go "profil" loads index.html#profil.
        web.loadUrl("https://"+HOST+"/index.html"+(go!=null&&go.length()>0?("#"+go):""));
        // NotifJob.planifier runs on every creation of the activity.
        NotifJob.planifier(this);
        // API 33+ : le bouton Retour passe par OnBackInvokedDispatcher
        if(Build.VERSION.SDK_INT>=33){
            OnBackInvokedCallback o=new OnBackInvokedCallback(){ @Override public void onBackInvoked(){ retour(); } };
            // Kept so that onDestroy can unregister this same callback instance.
            backCb=o;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,o);
        }
    }

    // Rappel de retour enregistré (OnBackInvokedCallback, API 33+)
    Object backCb;

    // Lien radiobreslev://retour : retour de la connexion faite dans le navigateur
    static boolean retourConnexion(Intent in){
        // Matches only the "radiobreslev" scheme with host "retour"; a null Intent or an Intent
        // without data returns false.
        Uri d=in==null?null:in.getData();
        return d!=null && "radiobreslev".equals(d.getScheme()) && "retour".equals(d.getHost());
    }

    @Override protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // setIntent replaces the stored Intent, so later getIntent calls see this one.
        setIntent(intent);
        // A login return ends the method here and the other extras of that Intent are ignored.
        // jsWake resumes the WebView first, because onPause may have paused it.
        if(retourConnexion(intent)){ jsWake("window.RB&&RB.retourConnexion&&RB.retourConnexion()"); return; }
        String go=intent.getStringExtra("go");
        // stopWake et play ne sont acceptés que d'un Intent de l'appli
        if(trusted(intent) && intent.getBooleanExtra("stopWake",false)) WakeService.stopNow(this);
        // Playback takes precedence over "go": when an Intent carries both, only RB.wakePlay runs.
        if(trusted(intent) && intent.getBooleanExtra("play",false)){
            jsWake("window.RB&&RB.wakePlay&&RB.wakePlay()");
        } else if(go!=null){
            // go is reduced to [a-z-] before it goes into the quoted JavaScript string, so it can
            // never close the quote.
            if(web!=null) web.evaluateJavascript("if(window.openSec)openSec('"+go.replaceAll("[^a-z\\-]","")+"')",null);
        }
    }

   @Override public void onBackPressed(){
        // Used before API 33; from API 33 the dispatcher callback registered in onCreate calls
        // retour as well.
        retour();
    }

    // Retour : quitter le plein écran, sinon laisser le site reculer,
    // sinon passer en arrière-plan.
    void retour(){

        // Closing fullscreen video uses up this Back press.
        if(fullView!=null){
            exitFull();
            return;
        }

        if(web==null){
            moveTaskToBack(true);
            return;
        }

        // RB.back tells whether the page handled Back; when RB.back is missing, the expression
        // yields '0'.
        String js=
            "(window.RB&&RB.back)"
            + "?RB.back()"
            + ":'0'";

        web.evaluateJavascript(js,new ValueCallback<String>(){
            @Override public void onReceiveValue(String r){

                // evaluateJavascript returns a JSON-encoded result such as "\"1\"" or "1". A value
                // containing 1 counts as handled. Anything else, including null or "null", moves
                // the task to the background without finishing the activity.
                if(
                    r==null
                    ||
                    !r.contains("1")
                ){
                    moveTaskToBack(true);
                }
            }
        });
    }

    // Schémas pris en charge par openUrl. Autre chose (javascript:, content:, file:) : refusé.
    static final List<String> SCHEMES=Arrays.asList("https","http","tel","mailto","whatsapp","geo","market","sms");

    /**
     * Does nothing when no custom view is shown. The callback is told after the WebView is visible
     * again, and fullCb is cleared so it is never called twice.
     */
    void exitFull(){ if(fullView!=null){ root.removeView(fullView); fullView=null; web.setVisibility(View.VISIBLE); pleinEcran(); if(fullCb!=null) fullCb.onCustomViewHidden(); fullCb=null; } }

    // Ouvre un lien dans l'application externe associée ; schémas hors liste refusés.
    void openUrl(Uri u){
        // The scheme is compared in lowercase with the ROOT locale, so "HTTPS" is accepted; a null
        // Uri or a missing scheme gives "", which is not in SCHEMES.
        String scheme=u==null||u.getScheme()==null?"":u.getScheme().toLowerCase(Locale.ROOT);
        if(!SCHEMES.contains(scheme)){
            Toast.makeText(this,Txt.t(this,"Lien non pris en charge.","Link not supported.","הקישור אינו נתמך."),Toast.LENGTH_SHORT).show();
            return;
        }
        try{
            Intent i=new Intent(Intent.ACTION_VIEW,u);
            // tel and mailto Intents carry no BROWSABLE category. All other schemes can only reach
            // activities that declare themselves browsable.
            if(!"tel".equals(scheme)&&!"mailto".equals(scheme))
                i.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK opens the target in a task of its own rather than on top of this activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }catch(ActivityNotFoundException e){
            Toast.makeText(this,Txt.t(this,"Aucune application ne peut ouvrir ce lien.","No app can open this link.","אין יישומון שיכול לפתוח את הקישור."),Toast.LENGTH_LONG).show();
        }catch(Exception ignored){}
    }

    // Ouvre l'adresse dans un navigateur installé (Chrome en priorité),
    // sinon dans le navigateur par défaut.
    void ouvrirDansChrome(String url){
        Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each listed package is tried in order; startActivity throws when that package is missing
        // or cannot handle the Intent, and the loop moves on. The first success returns.
        String[] pkgs={"com.android.chrome","com.chrome.beta","com.microsoft.emmx","com.sec.android.app.sbrowser"};
        for(String pkg:pkgs){
            try{ Intent p=new Intent(i); p.setPackage(pkg); startActivity(p); return; }
            catch(Exception ignored){}
        }
        // The fallback carries no package, so the system picks any browser; if that also fails, a
        // toast is shown.
        try{ startActivity(i); }
        catch(Exception e){ Toast.makeText(this,Txt.t(this,"Aucun navigateur n’est installé.","No browser is installed.","לא מותקן דפדפן."),Toast.LENGTH_LONG).show(); }
    }

    /**
     * The type is chosen only from the extension, and the match is case-sensitive. Unknown
     * extensions, such as ".mp3", fall back to application/octet-stream.
     */
    static String mime(String p){
        if(p.endsWith(".html")) return "text/html"; if(p.endsWith(".js")) return "application/javascript";
        if(p.endsWith(".css")) return "text/css"; if(p.endsWith(".json")||p.endsWith(".webmanifest")) return "application/json";
        if(p.endsWith(".png")) return "image/png"; if(p.endsWith(".jpg")||p.endsWith(".jpeg")) return "image/jpeg";
        if(p.endsWith(".woff2")) return "font/woff2"; if(p.endsWith(".svg")) return "image/svg+xml";
        if(p.endsWith(".txt")) return "text/plain"; return "application/octet-stream";
    }

    /**
     * HOST drives asset serving, the navigation checks and the geolocation origin test; changing
     * it changes all three together.
     */
    static final String HOST="appassets.station.example";
    /**
     * These request codes tell the notification and location answers apart in
     * onRequestPermissionsResult.
     */
    static final int REQ_NOTIF=7, REQ_GEO=8;

    @Override public void onRequestPermissionsResult(int code,String[] perms,int[] res){
        // An empty result array, as when the request is cancelled, reports false to the page.
        if(code==REQ_NOTIF) js("window.RB&&RB.notifPerm&&RB.notifPerm("+(res.length>0&&res[0]==PackageManager.PERMISSION_GRANTED)+")");
        if(code==REQ_GEO && geoCb!=null){
            // Only the first result, fine location, decides the answer; geoCb is cleared so the
            // waiting callback is answered exactly once.
            boolean ok=res.length>0&&res[0]==PackageManager.PERMISSION_GRANTED;
            geoCb.invoke(geoOrigin,ok,false); geoCb=null;
        }
    }
    // Le WebView reste actif pendant la lecture ou le plein écran.
    @Override protected void onPause(){ if(!playing && !PlayService.active() && fullView==null) web.onPause(); super.onPause(); }
    /**
     * The volume may have changed while the activity was hidden, so it is resent along with
     * RB.reprise and Maj.reprise each time the activity comes back.
     */
    @Override protected void onResume(){
        super.onResume(); web.onResume(); pleinEcran(); pushVol();
        web.evaluateJavascript("window.RB&&RB.reprise&&RB.reprise()",null);
        Maj.reprise(this);
    }
    /**
     * Sends the current and maximum music volume as two integers, for example RB.sysVol(7,15);
     * errors are ignored.
     */
    void pushVol(){ try{ AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
        js("window.RB&&RB.sysVol&&RB.sysVol("+am.getStreamVolume(AudioManager.STREAM_MUSIC)+","+am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)+")"); }catch(Exception e){} }
    BroadcastReceiver volRx;

    // Demande la permission des notifications (API 33+) si elle manque.
    void askNotif(){
        // Acts only on API 33+ when POST_NOTIFICATIONS is missing. The request is posted to the UI
        // thread because bridge methods call this from elsewhere, and the answer arrives in
        // onRequestPermissionsResult under REQ_NOTIF.
        if(Build.VERSION.SDK_INT>=33 && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
            runOnUiThread(new Runnable(){@Override public void run(){ requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},REQ_NOTIF); }});
    }

    @Override public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen is applied again each time the window regains focus.
        if(hasFocus) pleinEcran();
    }

    // Plein écran immersif, y compris sous la découpe de l'écran.
    void pleinEcran(){
        try{
            if(Build.VERSION.SDK_INT>=28){
                WindowManager.LayoutParams lp=getWindow().getAttributes();
                // From API 30, ALWAYS lets content extend into the cutout on every edge; API 28
                // and 29 use SHORT_EDGES.
                lp.layoutInDisplayCutoutMode=Build.VERSION.SDK_INT>=30
                    ?WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    :WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
            if(Build.VERSION.SDK_INT>=30){
                getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController c=getWindow().getInsetsController();
                if(c!=null){
                    c.hide(WindowInsets.Type.statusBars()|WindowInsets.Type.navigationBars());
                    // A swipe shows the bars for a moment, and they hide again afterwards.
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                // immersif collant, barres masquées, mise en page sous les barres
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                // Setting the bar colours to 0 makes them fully transparent over content drawn
                // beneath them.
                if(Build.VERSION.SDK_INT>=21 && Build.VERSION.SDK_INT<35){
                    getWindow().setStatusBarColor(0);
                    getWindow().setNavigationBarColor(0);
                }
            }
        }catch(Exception e){}
    }

    // Encarts de découpe d'écran envoyés au site ; le bas (clavier, barres)
    // est absorbé par le padding du root.
    int[] encart={0,0,0,0};
    /**
     * Cutout insets go to the page as CSS values, while the keyboard height becomes bottom padding
     * on root; envoyerEncarts reads the encart array this listener fills.
     */
    void encarts(){
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener(){
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets wi){
                int t=0,r=0,b=0,l=0,bottom=0;
                if(Build.VERSION.SDK_INT>=30){
                    // Cutout insets are read ignoring visibility, so they stay non-zero while the
                    // bars are hidden.
                    Insets s=wi.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout());
                    Insets ime=wi.getInsets(WindowInsets.Type.ime());
                    t=s.top;r=s.right;b=s.bottom;l=s.left;bottom=ime.bottom;
                } else if(Build.VERSION.SDK_INT>=28 && wi.getDisplayCutout()!=null){
                    DisplayCutout c=wi.getDisplayCutout();
                    t=c.getSafeInsetTop();r=c.getSafeInsetRight();b=c.getSafeInsetBottom();l=c.getSafeInsetLeft();
                    // Before API 30, the keyboard height is estimated as the system-window bottom
                    // inset minus the stable one, floored at 0; for example, 900 minus 120 gives
                    // 780.
                    bottom=Math.max(0,wi.getSystemWindowInsetBottom()-wi.getStableInsetBottom());
                } else bottom=Math.max(0,wi.getSystemWindowInsetBottom()-wi.getStableInsetBottom());
                // reprendre la place laissée par le clavier
                if(root.getPaddingBottom()!=bottom) root.setPadding(0,0,0,bottom);
                // encart bas seulement sans clavier
                encart=new int[]{t,r,bottom>0?0:b,l};
                envoyerEncarts();
                return wi;
            }});
    }
    // Envoie les encarts au site, en px CSS (divisés par la densité).
    void envoyerEncarts(){ if(web==null) return;
        // Physical pixels are divided by density and rounded, so 96 px at density 3.0 gives 32; a
        // density of zero or less is treated as 1.
        float d=getResources().getDisplayMetrics().density;
        if(d<=0) d=1f;
        js("window.RB&&RB.insets&&RB.insets("+Math.round(encart[0]/d)+","+Math.round(encart[1]/d)+","+Math.round(encart[2]/d)+","+Math.round(encart[3]/d)+")"); }

    @Override protected void onDestroy(){
        // Each teardown step swallows its own exceptions, so one failure does not stop the rest
        // and super.onDestroy still runs.
        if(volRx!=null){ try{ unregisterReceiver(volRx); }catch(Exception e){} volRx=null; }
        if(Build.VERSION.SDK_INT>=33 && backCb!=null){ try{ getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((android.window.OnBackInvokedCallback)backCb);}catch(Exception e){} }
        if(cur==this) cur=null;
        super.onDestroy();
    }
    // Réactive le WebView puis exécute le JS, sur le thread UI.
    void jsWake(String js){ runOnUiThread(new Runnable(){@Override public void run(){ if(web!=null){ web.onResume(); web.evaluateJavascript(js,null);} }}); }

    // Exécute du JS dans la page, sur le thread UI.
   void js(final String js){
        // evaluateJavascript must run on the UI thread, so calls from bridge threads are posted
        // here; nothing is returned to the caller.
        runOnUiThread(new Runnable(){
            @Override public void run(){
                if(web!=null) web.evaluateJavascript(js,null);
            }
        });
    }

    // Demande une seule fois l'exemption d'optimisation de batterie.
    void askBattery(){
        try{
            // Goes ahead only when the manifest permission is granted, the "batt" flag is unset
            // and the app is not already exempt. The flag is written before the settings screen
            // opens, so the request appears at most once unless reinitialiser clears the
            // preferences.
            if(Build.VERSION.SDK_INT>=23 && checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)==PackageManager.PERMISSION_GRANTED){
                SharedPreferences p=getSharedPreferences("rb",MODE_PRIVATE);
                if(!p.getBoolean("batt",false) && !((PowerManager)getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())){
                    p.edit().putBoolean("batt",true).apply();
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,Uri.parse("package:"+getPackageName())));
                }
            }
        }catch(Exception e){}
    }

    // Alarmes exactes autorisées (toujours vrai avant l'API 31).
    static boolean exact(Context c){
        // canScheduleExactAlarms only exists from API 31; any failure there counts as not allowed.
        if(Build.VERSION.SDK_INT<31) return true;
        try{ return ((AlarmManager)c.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms(); }catch(Exception e){ return false; }
    }

    @Override protected void onActivityResult(int req,int res,Intent data){
        super.onActivityResult(req,res,data);
        // Every activity result is forwarded, with no request-code filter here, and any Throwable
        // is swallowed.
        try{ Photo.resultat(req,res,data); }catch(Throwable e){}
    }

    class Bridge{
        @JavascriptInterface public void playing(String a){
            String v=ok(a); if(v==null) return; // clé invalide → on ignore
            // Any value other than "1" means stopped, which pauses PlayService.
            playing = "1".equals(v);
            if(playing){
                // lecture en arrière-plan : service de lecture
                if(!PlayService.resume(MainActivity.this))
                    try{ Intent i=new Intent(MainActivity.this,PlayService.class);
                        // When PlayService.resume returns false, the service is started; from API
                        // 26 it must be started as a foreground service.
                        if(Build.VERSION.SDK_INT>=26) startForegroundService(i); else startService(i);
                    }catch(Exception e){}
                // askBattery reads preferences and may open a settings activity, so it is posted
                // to the UI thread.
                runOnUiThread(new Runnable(){public void run(){ askBattery(); }});
            } else PlayService.pause(MainActivity.this);
        }
        // Titre en cours, affiché dans la notification
        @JavascriptInterface public void track(String a){ String v=ok(a); if(v!=null) PlayService.setTrack(MainActivity.this, v.length()>200?v.substring(0,200):v); }
        // Ouvre un lien externe
        @JavascriptInterface public void openExternal(String rawTarget){
            // The body is the target URL; scheme filtering happens in openUrl on the UI thread.
            String u=ok(rawTarget); if(u==null) return;
            runOnUiThread(new Runnable(){public void run(){ openUrl(Uri.parse(u)); }});
        }
@JavascriptInterface
public void lang(String a){

    // Only "fr", "en" and "he" are stored; any other valid message is dropped without a reply.
    String v=ok(a);

    if(v==null) return;

    if(
        "fr".equals(v)
        ||
        "en".equals(v)
        ||
        "he".equals(v)
    ){
        getSharedPreferences(
            "rb",
            MODE_PRIVATE
        )
        .edit()
        .putString(
            "lang",
            v
        )
        .apply();
    }
}
        @JavascriptInterface public void theme(String a){
            String v=ok(a); if(v==null) return;
            // Anything other than "light" is stored as "dark"; the colour is applied on the UI
            // thread, and onCreate reads the stored theme on the next launch.
            getSharedPreferences("rb",MODE_PRIVATE).edit().putString("theme","light".equals(v)?"light":"dark").apply();
            final int c="light".equals(v)?0xfffbf3e9:0xff120d1e;
            runOnUiThread(new Runnable(){public void run(){ bg=c; root.setBackgroundColor(c); web.setBackgroundColor(c); }});
        }
        // Minuterie de mise en veille
        @JavascriptInterface public void sleepAt(String a){
            String v=ok(a); if(v==null) return;
            // The body is trimmed and parsed as a long; a non-numeric value is silently ignored.
            try{ PlayService.setSleep(MainActivity.this, Long.parseLong(v.trim())); }catch(Exception e){}
        }
        @JavascriptInterface public void sleepCancel(String a){ if(ok(a)!=null) PlayService.cancelSleep(MainActivity.this); }
        // "1" : activer, "2" : replanifier si actif, autre : désactiver
        @JavascriptInterface public void hitbodedout(String a){
            // Mode "1" asks for notification permission, stores the flag and schedules. Mode "2"
            // reschedules only when the stored flag is true. Any other value stores false and
            // cancels.
            String m=ok(a); if(m==null) return; // clé invalide → on ignore
            if("1".equals(m)){
                askNotif();
                getSharedPreferences("rb",MODE_PRIVATE).edit().putBoolean("hit",true).apply();
                HitReceiver.schedule(MainActivity.this);
            } else if("2".equals(m)){
                if(getSharedPreferences("rb",MODE_PRIVATE).getBoolean("hit",false)) HitReceiver.schedule(MainActivity.this);
            } else {
                getSharedPreferences("rb",MODE_PRIVATE).edit().putBoolean("hit",false).apply();
                HitReceiver.cancel(MainActivity.this);
            }
        }
        // Rappels de prière, confiés à PriereReceiver
        @JavascriptInterface public void prieres(String a){
            String s=ok(a); if(s==null) return;
            // Bodies longer than 20000 characters are dropped whole, not truncated.
            if(s.length()>20000) return;
            PriereReceiver.enregistrer(MainActivity.this, s);
        }
        // Mise à jour : installation directe si l'appli peut installer des paquets, sinon Play Store
        @JavascriptInterface public void majInstaller(String a){
            String v=ok(a); if(v==null) return;
            // The raw argument a, not v, goes on to ouvrirPlay, which runs ok() on it again and
            // passes.
            Maj.regler(v);
            if(!autoriseInstall()) ouvrirPlay(a);
            else Maj.lancer(MainActivity.this);
        }
        boolean autoriseInstall(){
            try{
                // requestedPermissions lists what the manifest declares, not what the user
                // granted; finding REQUEST_INSTALL_PACKAGES there is the whole test.
                String[] perms=getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_PERMISSIONS).requestedPermissions;
                if(perms!=null) for(String p:perms) if("android.permission.REQUEST_INSTALL_PACKAGES".equals(p)) return true;
            }catch(Exception e){}
            return false;
        }
        @JavascriptInterface public void ouvrirPlay(String a){
            if(ok(a)==null) return;
            // The market: scheme targets the store app. If no app takes it, the store web page is
            // tried, and a failure there is ignored.
            final Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            runOnUiThread(new Runnable(){public void run(){
                try{ startActivity(i); }
                catch(Exception e){
                    try{ startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()))); }catch(Exception e2){}
                }
            }});
        }
        // Capacités audio de l'appareil (Dolby, audio spatial, casque), en JSON
        @JavascriptInterface public String audioInfo(String a){
            if(ok(a)==null) return null;
            try{
                JSONObject o=new JSONObject();
                boolean dolby=false;
                try{
                    // An effect whose name or implementor contains "dolby", in any letter case,
                    // sets the flag; an error during the query leaves the flag false.
                    for(AudioEffect.Descriptor d:AudioEffect.queryEffects()){
                        String n=(d.name==null?"":d.name)+" "+(d.implementor==null?"":d.implementor);
                        if(n.toLowerCase(Locale.ROOT).contains("dolby")){ dolby=true; break; }
                    }
                }catch(Throwable e){}
                o.put("dolby",dolby);
                AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
                JSONObject spatial=new JSONObject();
                // Spatializer exists from API 32 and the head-tracker query from API 33. "actif"
                // is true only when the level is above 0 and the spatializer is both available and
                // enabled.
                if(Build.VERSION.SDK_INT>=32){
                    try{
                        Spatializer sp=am.getSpatializer();
                        int niveau=sp.getImmersiveAudioLevel();
                        spatial.put("niveau",niveau);
                        spatial.put("dispo",sp.isAvailable());
                        spatial.put("active",sp.isEnabled());
                        spatial.put("actif",niveau>0&&sp.isAvailable()&&sp.isEnabled());
                        if(Build.VERSION.SDK_INT>=33) spatial.put("tete",sp.isHeadTrackerAvailable());
                    }catch(Throwable e){}
                }
                o.put("spatial",spatial);
                boolean casque=false;
                // Wired, A2DP, USB (API 26+) and BLE (API 31+) headset outputs set casque. Because
                // && binds tighter than ||, each version check applies only to its own device
                // type.
                if(Build.VERSION.SDK_INT>=23){
                    for(AudioDeviceInfo d:am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)){
                        int t=d.getType();
                        if(t==AudioDeviceInfo.TYPE_WIRED_HEADSET||t==AudioDeviceInfo.TYPE_WIRED_HEADPHONES||t==AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            ||Build.VERSION.SDK_INT>=26&&t==AudioDeviceInfo.TYPE_USB_HEADSET
                            ||Build.VERSION.SDK_INT>=31&&t==AudioDeviceInfo.TYPE_BLE_HEADSET) casque=true;
                    }
                }
                o.put("casque",casque);
                o.put("api",Build.VERSION.SDK_INT);
                // For example, on API 30 this gives
                // {"dolby":false,"spatial":{},"casque":true,"api":30}, with the spatial block left
                // empty.
                return o.toString();
            }catch(Exception e){ return null; }
        }
        @JavascriptInterface public void ouvrirSon(String a){
            if(ok(a)==null) return;
            runOnUiThread(new Runnable(){public void run(){
                // Opens the system sound settings; the call is ignored if nothing can show them.
                try{ startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }catch(Exception e){}
            }});
        }
        // Réinitialisation : alarmes et tâches annulées, préférences effacées
        // (sauf la clé d'installation), données du WebView supprimées.
        @JavascriptInterface public void reinitialiser(String a){
            if(ok(a)==null) return;
            MainActivity act=MainActivity.this;
            // Scheduled work is stopped first, and the prayer list is replaced with an empty one,
            // before the preferences are wiped.
            try{
                HitReceiver.cancel(act);
                ReminderReceiver.cancel(act);
                PriereReceiver.enregistrer(act,"{\"l\":[]}");
            }catch(Exception e){}
            // AlarmManager.cancel removes alarms whose PendingIntent matches the one
            // WakeReceiver.broadcastIntent returns for these same arguments.
            try{
                ((AlarmManager)getSystemService(ALARM_SERVICE)).cancel(WakeReceiver.broadcastIntent(act,WakeReceiver.REQ_ONCE,"ONCE"));
                ((AlarmManager)getSystemService(ALARM_SERVICE)).cancel(WakeReceiver.broadcastIntent(act,WakeReceiver.REQ,"MAIN"));
            }catch(Exception e){}
            try{ ((JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE)).cancel(NotifJob.ID); }catch(Exception e){}
            // The install key is read before the clear and written back afterwards, so Intents
            // that already carry it still pass trusted(). commit makes each step finish before the
            // next one starts.
            String cle=getSharedPreferences("rb",MODE_PRIVATE).getString("ik",null);
            getSharedPreferences("rb",MODE_PRIVATE).edit().clear().commit();
            getSharedPreferences("rbn",MODE_PRIVATE).edit().clear().commit();
            if(cle!=null) getSharedPreferences("rb",MODE_PRIVATE).edit().putString("ik",cle).commit();
            runOnUiThread(new Runnable(){public void run(){
                // Storage, cookies, cache and history are wiped on the UI thread before the
                // reload; onPageFinished then resends the insets.
                try{ WebStorage.getInstance().deleteAllData(); }catch(Exception e){}
                try{ CookieManager.getInstance().removeAllCookies(null); }catch(Exception e){}
                try{ web.clearCache(true); web.clearHistory(); }catch(Exception e){}
                web.loadUrl("https://"+HOST+"/index.html");
            }});
        }
        // gmail : ouvre Gmail pré-rempli, uniquement vers l'adresse de contact
        @JavascriptInterface public void gmail(String raw){
            String s=ok(raw); if(s==null) return;
            // Any recipient other than the fixed contact address makes the method return silently.
            try{ JSONObject o=new JSONObject(s); final String to=o.optString("to",""); if(!"contact@station.example".equals(to)) return;
                final String sujet=o.optString("sujet",""), corps=o.optString("corps","");
                // The subject is capped at 200 characters and the body at 30000, then both are
                // percent-encoded with Uri.encode for the mailto address.
                final String fSujet=sujet.length()>200?sujet.substring(0,200):sujet, fCorps=corps.length()>30000?corps.substring(0,30000):corps;
                runOnUiThread(new Runnable(){public void run(){
                    final Uri mailto=Uri.parse("mailto:"+to+"?subject="+Uri.encode(fSujet)+"&body="+Uri.encode(fCorps));
                    // The same fields also go into extras, for mail apps that read extras rather
                    // than the mailto address.
                    Intent base=new Intent(Intent.ACTION_SENDTO,mailto);
                    base.putExtra(Intent.EXTRA_EMAIL,new String[]{to});base.putExtra(Intent.EXTRA_SUBJECT,fSujet);base.putExtra(Intent.EXTRA_TEXT,fCorps);
                    base.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // 1) l'appli Gmail si elle est installée
                    try{ Intent gm=new Intent(base); gm.setPackage("com.google.android.gm"); startActivity(gm); return; }catch(Exception e){}
                    // 2) sinon choisir une autre messagerie
                    try{ startActivity(Intent.createChooser(base,"E-mail").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                    catch(Exception e){ Toast.makeText(MainActivity.this,Txt.t(MainActivity.this,"Aucune application d’e-mail n’est installée.","No e-mail app is installed.","לא מותקן יישומון דוא״ל."),Toast.LENGTH_LONG).show(); }
                }});
            }catch(Exception e){}
        }
        // Connexion : la page de connexion du site s'ouvre dans le navigateur
        @JavascriptInterface public void connexion(String raw){
            final String u=ok(raw);
            // Only addresses that start with the site's login page followed by "#" are opened, in
            // an external browser through ouvrirDansChrome.
            if(u==null || !u.startsWith("https://station.example/connexion.html#")) return;
            runOnUiThread(new Runnable(){public void run(){ ouvrirDansChrome(u); }});
        }
        // Partage du texte via la feuille de partage Android, avec l'adresse du site
        @JavascriptInterface public void partager(String a){
            String t=ok(a); if(t==null) return;
            // Text is cut to 1200 characters, and the site address is then appended unless the
            // text already contains it.
            if(t.length()>1200) t=t.substring(0,1200);
            final String fin=t.contains("https://station.example/")?t:(t+" https://station.example/");
            runOnUiThread(new Runnable(){public void run(){
                Intent i=new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT,fin); i.putExtra(Intent.EXTRA_SUBJECT,Txt.radio(MainActivity.this));
                try{ startActivity(Intent.createChooser(i,Txt.t(MainActivity.this,"Partager la radio","Share the radio","שתפו את הרדיו"))); }catch(Exception e){ }
            }});
        }
        // vibrer : motif "durée,durée,..." ; 9 valeurs au plus, 800 ms chacune, 2 s au total
        @JavascriptInterface public void vibrer(String a){
            String s=ok(a); if(s==null) return;
            try{
                String[] p=s.split(",");
                if(p.length>9) return;
                // pat[0] is the delay before the first pulse, and the given values alternate on
                // and off after it. For example, "100,200,100" gives [0,100,200,100] with a total
                // of 400, and each value is clamped to 0 to 800.
                long[] pat=new long[p.length+1]; pat[0]=0; long total=0;
                for(int i=0;i<p.length;i++){
                    long v=Math.max(0,Math.min(800,Long.parseLong(p[i].trim()))); pat[i+1]=v; total+=v;
                }
                // A total above 2000 ms cancels the whole pattern; a repeat index of -1 plays it
                // once.
                if(total>2000) return;
                Vibrator vib=(Vibrator)getSystemService(VIBRATOR_SERVICE);
                if(vib==null||!vib.hasVibrator()) return;
                if(Build.VERSION.SDK_INT>=26) vib.vibrate(VibrationEffect.createWaveform(pat,-1));
                else vib.vibrate(pat,-1);
            }catch(Exception e){}
        }
        // appareilId : hachage SHA-256 de l'ANDROID_ID, 16 premiers octets en hexadécimal
        @JavascriptInterface public String appareilId(String raw){
            String c=ok(raw); if(c==null) return "";
            try{
                String aid=Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
                if(aid==null||aid.length()==0) return "";
                // The ANDROID_ID is wrapped in fixed text before hashing. Keeping 16 of the 32
                // digest bytes gives 32 hex characters. A bad key, a missing ID or any error
                // returns "".
                byte[] h=MessageDigest.getInstance("SHA-256").digest(("rbci|"+aid+"|ci.breslev.radio").getBytes("UTF-8"));
                StringBuilder x=new StringBuilder(); for(int i=0;i<16;i++) x.append(String.format("%02x",h[i]&0xff));
                return x.toString();
            }catch(Exception e){ return ""; }
        }
        // Retourne "1" (accordé), "0" (notifications désactivées), "ask" (permission à demander).
        @JavascriptInterface public String notifPerm(String raw){
            String c=ok(raw); if(c==null) return "";
            try{
                // A missing permission on API 33+ is checked before the system-wide switch, so
                // "ask" comes before "0". An invalid key gives "" and an error gives "1".
                if(Build.VERSION.SDK_INT>=33 && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) return "ask";
                if(Build.VERSION.SDK_INT>=24 && !((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled()) return "0";
                return "1";
            }catch(Exception e){ return "1"; }
        }
        // Demande la permission si besoin, sinon renvoie l'état au site.
        @JavascriptInterface public void notifPermAsk(String raw){
            String c=ok(raw); if(c==null) return;
            // When the permission is missing, the answer arrives later through RB.notifPerm from
            // onRequestPermissionsResult; otherwise it is pushed at once, true only when
            // notifPerm(raw) gives "1".
            if(Build.VERSION.SDK_INT>=33 && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) askNotif();
            else js("window.RB&&RB.notifPerm&&RB.notifPerm("+("1".equals(notifPerm(raw)))+")");
        }
        // notifier : affiche une notification {id,titre,texte}
        @JavascriptInterface public void notifier(String raw){
            String s=ok(raw); if(s==null) return;
            // The id string is turned into an int with hashCode, so the same id string always maps
            // to the same notification id.
            try{ JSONObject o=new JSONObject(s); NotifJob.afficher(MainActivity.this, o.optString("id","").hashCode(), o.optString("titre",""), o.optString("texte","")); }catch(Exception e){}
        }
        // notifCfg / notifT : réglages des notifications de fond
        @JavascriptInterface public void notifCfg(String raw){
            String s=ok(raw); if(s==null) return;
            // The body is passed to NotifJob.configurer unchanged.
            NotifJob.configurer(MainActivity.this, s);
        }
        @JavascriptInterface public String notifT(String raw){
            // Reads "t" from the "rbn" preferences, 0 when absent; an invalid key also gives "0".
            return ok(raw)==null?"0":String.valueOf(getSharedPreferences("rbn",MODE_PRIVATE).getLong("t",0L));
        }
        @JavascriptInterface public void reminders(String a){
            String s=ok(a); if(s==null) return;
            // "1" stores the flag, asks for notification permission and schedules; any other value
            // stores false and cancels.
            if("1".equals(s)){
                askNotif();
                getSharedPreferences("rb",MODE_PRIVATE).edit().putBoolean("rem",true).apply();
                ReminderReceiver.schedule(MainActivity.this);
            } else {
                getSharedPreferences("rb",MODE_PRIVATE).edit().putBoolean("rem",false).apply();
                ReminderReceiver.cancel(MainActivity.this);
            }
        }
        // vol : volume média système => "vol,max"
        @JavascriptInterface public String vol(String a){
            if(ok(a)==null) return null;
            try{ AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
                 // Answers as "current,max", for example "7,15".
                 return am.getStreamVolume(AudioManager.STREAM_MUSIC)+","+am.getStreamMaxVolume(AudioManager.STREAM_MUSIC); }catch(Exception e){return null;}
        }
        // setVol : volume demandé 0..1, arrondi au palier supérieur. Renvoie
        // "gain,palier" : gain logiciel restant (<=1) et palier appliqué.
        @JavascriptInterface public String setVol(String a){
            String v=ok(a); if(v==null) return null;
            try{
                AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
                int MAX=am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // NaN is rejected explicitly because Math.max and Math.min pass NaN through
                // instead of clamping it.
                double x=Double.parseDouble(v.trim()); if(Double.isNaN(x)) return null;
                x=Math.max(0,Math.min(1,x));
                // Rounds up to a whole step. The 1e-6 keeps a product just above a whole number
                // from moving up a step: 6.0000001 still gives 6.
                int m=(int)Math.ceil(x*MAX - 1e-6);
                if(m<0)m=0; if(m>MAX)m=MAX;
                if(am.getStreamVolume(AudioManager.STREAM_MUSIC)!=m) am.setStreamVolume(AudioManager.STREAM_MUSIC,m,0); // 0 : sans afficher l'interface de volume
                // The level is read back so the reply reflects what the system actually holds.
                int palier=am.getStreamVolume(AudioManager.STREAM_MUSIC);
                // The gain is the requested level divided by the applied step, capped at 1. For
                // example, x=0.5 with MAX=15 gives m=8 and a gain of 7.5/8=0.9375, so the reply is
                // "0.9375,8"; at step 0 the gain is 0.
                double gain=palier>0?Math.min(1,x*MAX/palier):0;
                return gain+","+palier;
            }catch(Exception e){ return null; }
        }
        // hitTime : heure du rappel en minutes (0..1439)
        @JavascriptInterface public void hitTime(String a){
            String v=ok(a); if(v==null) return;
            // Values outside 0 to 1439 are stored as 0, so "1440" and "-5" both become 0. A
            // non-numeric value throws and nothing is stored.
            try{ int m=Integer.parseInt(v.trim()); if(m<0||m>=1440) m=0; getSharedPreferences("rb",MODE_PRIVATE).edit().putInt("hitMin",m).apply(); }catch(Exception e){}
        }
        // phoneAlarm : crée une alarme dans l'horloge du téléphone (SET_ALARM).
        // Renvoie "ok" si l'activité a été lancée dans les 3 s, sinon "none".
        @JavascriptInterface public String phoneAlarm(String a){
            String s=ok(a); if(s==null) return "none";
            try{
                JSONObject o=new JSONObject(s);
                int h=o.optInt("h",-1),min=o.optInt("m",-1);
                // A missing or out-of-range hour or minute gives "none" before any Intent is
                // built.
                if(h<0||h>23||min<0||min>59) return "none";
                String msg=o.optString("msg","Ma station");
                // The label is cut to 60 characters; when absent it defaults to "Ma station".
                if(msg.length()>60) msg=msg.substring(0,60);
                java.util.ArrayList<Integer> days=new java.util.ArrayList<>();
                JSONArray d=o.optJSONArray("days");
                // At most the first seven entries are read, and values outside 1 to 7 or repeats
                // are skipped; for example, [2,2,9,3] gives [2,3].
                if(d!=null) for(int i=0;i<d.length()&&i<7;i++){
                    int v=d.optInt(i,0); if(v<1||v>7) continue; if(!days.contains(v)) days.add(v);
                }
                final android.content.Intent it=new android.content.Intent(android.provider.AlarmClock.ACTION_SET_ALARM)
                    .putExtra(android.provider.AlarmClock.EXTRA_HOUR,h)
                    .putExtra(android.provider.AlarmClock.EXTRA_MINUTES,min)
                    .putExtra(android.provider.AlarmClock.EXTRA_MESSAGE,msg)
                    .putExtra(android.provider.AlarmClock.EXTRA_VIBRATE,true)
                    .putExtra(android.provider.AlarmClock.EXTRA_SKIP_UI,true)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                // EXTRA_DAYS is added only when at least one valid day remains; without it the
                // clock app sets a one-time alarm.
                if(!days.isEmpty()) it.putIntegerArrayListExtra(android.provider.AlarmClock.EXTRA_DAYS,days);
                // The bridge thread waits on the latch while the UI thread starts the activity;
                // the one-element array lets the Runnable store its result. After a 3 s timeout,
                // res[0] is read as it stands.
                final boolean[] res={false}; final java.util.concurrent.CountDownLatch latch=new java.util.concurrent.CountDownLatch(1);
                runOnUiThread(new Runnable(){@Override public void run(){
                    try{ MainActivity.this.startActivity(it); res[0]=true; }catch(Exception e){ res[0]=false; }
                    latch.countDown();
                }});
                latch.await(3,java.util.concurrent.TimeUnit.SECONDS);
                return res[0]?"ok":"none";
            }catch(Exception e){ return "none"; }
        }
        // exactOk : "1" si les alarmes exactes sont permises, sinon ouvre la
        // page système dédiée et renvoie "0".
        @JavascriptInterface public String exactOk(String a){
            if(ok(a)==null) return "1";
            // When exact alarms are already allowed, this returns "1" without opening anything.
            if(exact(MainActivity.this)) return "1";
            runOnUiThread(new Runnable(){@Override public void run(){
                try{ startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                    Uri.parse("package:"+MainActivity.this.getPackageName()))); }catch(Exception e){}
            }});
            return "0";
        }
        // wakeSet/wakeGet : réglages du réveil et prochaine échéance
        @JavascriptInterface public String wakeSet(String raw){
            String s=ok(raw); if(s==null) return "0";
            try{ JSONObject o=new JSONObject(s);
                // Defaults: min is 390 (06:30) when missing or outside 0 to 1439, days must fit 0
                // to 127 or becomes 0x3F, and src is only ever "sonnerie" or "radio".
                boolean on=o.optBoolean("on",false); int min=o.optInt("min",6*60+30),days=o.optInt("days",0x3F);
                if(min<0||min>=1440) min=6*60+30; if(days<0||days>127) days=0x3F;
                String src="sonnerie".equals(o.optString("src"))?"sonnerie":"radio";
                String pl=o.optString("pl","");
                SharedPreferences.Editor e=getSharedPreferences("rb",MODE_PRIVATE).edit()
                    .putBoolean("wakeOn",on).putInt("wakeMin",min).putInt("wakeDays",days)
                    .putString("wakeSrc",src).putBoolean("wakeRamp",o.optBoolean("ramp",true));
                // The playlist is stored only when okPlaylist accepts it; otherwise the previous
                // wakePl stays.
                if(okPlaylist(pl)) e.putString("wakePl",pl);
                // commit is synchronous, so the new settings are written before
                // WakeReceiver.schedule runs; its result is returned as text.
                e.commit();
                if(on){ askNotif(); runOnUiThread(new Runnable(){@Override public void run(){ askBattery(); }}); }
                return String.valueOf(WakeReceiver.schedule(MainActivity.this));
            }catch(Exception e){ return "0"; }
        }
        @JavascriptInterface public String wakeGet(String raw){
            if(ok(raw)==null) return null;
            SharedPreferences p=getSharedPreferences("rb",MODE_PRIVATE);
            // Schedule is called only while wake is on, otherwise next is 0. The JSON is built by
            // hand from booleans and numbers only, so no escaping is needed.
            long next=p.getBoolean("wakeOn",false)?WakeReceiver.schedule(MainActivity.this):0;
            return "{\"on\":"+p.getBoolean("wakeOn",false)+",\"next\":"+next+",\"ringing\":"+WakeService.ringing()+",\"exact\":"+exact(MainActivity.this)+"}";
        }
        // wakeTest : réveil d'essai dans une minute
        @JavascriptInterface public String wakeTest(String raw){
            String s=ok(raw); if(s==null) return "0";
            try{ JSONObject o=new JSONObject(s);
                String pl=o.optString("pl",""); if(okPlaylist(pl)) getSharedPreferences("rb",MODE_PRIVATE).edit().putString("wakePl",pl).apply();
                askNotif();
                // 60_000 ms is one minute; the source defaults to "radio" and the volume ramp to
                // true.
                return String.valueOf(WakeReceiver.once(MainActivity.this,60_000L,o.optString("src","radio"),o.optBoolean("ramp",true)));
            }catch(Exception e){ return "0"; }
        }
        /**
         * Stops the wake alarm through WakeService.stopNow when the key is valid.
         */
        @JavascriptInterface public void wakeStop(String raw){ if(ok(raw)!=null) WakeService.stopNow(MainActivity.this); }
        @JavascriptInterface public void skip(String a){
            String v=ok(a); if(v==null) return;
            // The static PlayService.skip flag is set, then the current track is sent again to
            // refresh the notification already shown.
            PlayService.skip="1".equals(v);
            try{ PlayService.setTrack(MainActivity.this, PlayService.track); }catch(Throwable e){} // rafraîchit la notification déjà affichée
        }
        // ia : requête {i,k,b} exécutée par Ia sur un fil à part
        @JavascriptInterface public String ia(String raw){
            String s=ok(raw); if(s==null) return "0";
            try{
                // Bodies over 65536 characters are refused. getString throws if "i", "k" or "b" is
                // missing, which gives "0". "1" only means the thread was started, and no result
                // is returned here.
                if(s.length()>65536) return "0";
                JSONObject o=new JSONObject(s);
                new Thread(new Ia(o.getString("i"),o.getString("k"),o.getString("b"))).start();
                return "1";
            }catch(Throwable x){ return "0"; }
        }
        // Partager une image : JPEG en base64 écrit dans le cache, puis partagé
        // via le fournisseur de contenu de l'appli.
        // Retourne "1" si lancé, "0" sinon.
        @JavascriptInterface public String partagerImage(String raw){
            String b64=ok(raw); if(b64==null) return "0";
            try{
                // The check caps the base64 text at 8 MiB of characters. The fixed file name means
                // each share overwrites the previous image in the cache.
                if(b64.length()>8*1024*1024) return "0";
                byte[] data=Base64.decode(b64,Base64.DEFAULT);
                java.io.File f=new java.io.File(getCacheDir(),"citation.jpg");
                java.io.FileOutputStream fo=new java.io.FileOutputStream(f); fo.write(data); fo.close();
                Intent i=new Intent(Intent.ACTION_SEND);
                i.setType("image/jpeg");
                // The content URI points at the app's own provider. FLAG_GRANT_READ_URI_PERMISSION
                // together with ClipData lets the read grant reach whichever app is picked in the
                // chooser.
                Uri uri=Uri.parse("content://ci.breslev.radio.images/citation.jpg");
                i.putExtra(Intent.EXTRA_STREAM,uri);
                i.putExtra(Intent.EXTRA_TEXT,"https://station.example/");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setClipData(ClipData.newRawUri("image",uri));
                Intent c=Intent.createChooser(i,"Ma station");
                // Any Throwable from decoding, writing or starting the chooser returns "0".
                startActivity(c);
                return "1";
            }catch(Throwable e){ return "0"; }
        }
        // pas / pasDemander : état et demande d'autorisation, délégués à Pas
        @JavascriptInterface public String pas(String a){
            if(ok(a)==null) return "";
            // An invalid key gives "" and any Throwable from Pas.etat gives "erreur".
            try{ return Pas.etat(MainActivity.this); }catch(Throwable e){ return "erreur"; }
        }
        @JavascriptInterface public void pasDemander(String a){
            if(ok(a)==null) return;
            // The result of Pas.demander is not reported back here; errors are swallowed.
            try{ Pas.demander(MainActivity.this); }catch(Throwable e){}
        }

    }
}
