/*
 * Builds a TV-style browsing screen entirely in code: a top navigation bar over a vertical scroll
 * whose content depends on the current page, filled with horizontal rows of focusable cards.
 * Episode data starts from a bundled JSON asset. A background thread then merges the website's
 * episode array and an upload catalogue, and posts the sorted result to the main thread, which
 * swaps the shared lists and redraws. Navigation changes page, selectedAnime or selectedSeason and
 * calls render, which throws away and rebuilds the whole view tree. Signed-in users also see watch
 * history read from Firestore. Cards open a player activity with the stream URL, a cloud key and a
 * compact copy of the episode list.
 */
package uk.co.fenvalia.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.Source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all screen state in fields. Only the main thread reads or writes them; the refresh worker
 * hands its results over through handler.post.
 */
public class MainActivity extends Activity {
    private static final String HOST = "https://video.tvsite.example";
    private static final String CATALOG = "https://upload.tvsite.example/catalog";
    private static final String POSTER = "https://tvsite.example/main-season7-poster.png";
    private static final int BG = 0xFF080808;
    private static final int PANEL = 0xFF181818;
    private static final int ACCENT = 0xFFE50914;
    private static final int MUTED = 0xFFB3B3B3;
    /**
     * Bound to the main looper, so posted work can touch views. It also drives the two-minute
     * liveRefresh timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Episodes parsed from the bundled asset, kept unchanged. Each refresh seeds its merge map
     * from this list.
     */
    private final ArrayList<JSONObject> bundled = new ArrayList<>();
    /**
     * Current episode list that every row and launch reads. A refresh replaces it wholesale with
     * items sorted by season, then episode.
     */
    private final ArrayList<JSONObject> episodes = new ArrayList<>();
    /**
     * Trailer entries from the upload catalogue. They are replaced on each refresh and shown only
     * through rows, never merged into episodes.
     */
    private final ArrayList<JSONObject> trailers = new ArrayList<>();
    /**
     * page holds one of the page keys from render's label table. selectedAnime is a slug, or empty
     * for the anime overview.
     */
    private String page = "Home", selectedAnime = "";
    private LinearLayout content, menu;
    private ScrollView mainScroll;
    private TextView networkStatus;
    /**
     * updating blocks overlapping refreshes. signedIn records the auth state seen by the last
     * render, so onResume can spot a sign-in or sign-out.
     */
    private boolean updating, signedIn;

    /**
     * Season whose episodes the Episodes page lists. A season chip sets it; it starts at 7.
     */
    private int selectedSeason = 7;
    /**
     * Time the latest refresh began, not when it finished. onResume compares against it.
     */
    private long lastLibrarySync;
    /**
     * Reposts itself after every run, so it repeats every 120000 ms until onPause removes it.
     * Because refresh returns early while updating is set, overlapping ticks are dropped.
     */
    private final Runnable liveRefresh = new Runnable() {
        @Override public void run() { refresh(); handler.postDelayed(this, 120000); }
    };

    /**
     * Empty when the last refresh had no errors. rows uses it to choose which empty-row message to
     * show.
     */
    private String catalogError = "";
    /**
     * Time of the last update check, used by onResume's 15-minute throttle.
     */
    private long lastUpdateCheck;

    /**
     * The order matters. Bundled data is loaded before the first render, so rows show something at
     * once. render builds the views before refresh starts, and refresh redraws again when its
     * background work completes.
     */
    @Override public void onCreate(Bundle s) {
        super.onCreate(s); immersive(); loadBundled(); render(); refresh(); checkAppUpdates();
    }

    /**
     * Hides the system bars in sticky immersive mode. render and onResume apply it again after
     * each view rebuild or return to the screen.
     */
    private void immersive() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); }
    /**
     * Converts dp to pixels with rounding. For example, at density 2.0, 9 dp gives 9*2+0.5 = 18.5,
     * which truncates to 18.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density + .5f); }

    /**
     * Solid rounded background. The radius is given in dp.
     */
    private GradientDrawable bg(int c, int r) { GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); return d; }
    /**
     * Diagonal two-colour gradient, top-left to bottom-right, used as the placeholder behind
     * artwork.
     */
    private GradientDrawable blend(int a,int b,int r){ GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{a,b}); d.setCornerRadius(dp(r)); return d; }
    private TextView text(String v, int sp, boolean bold) { return text(v,sp,bold,Color.WHITE); }
    private TextView text(String v, int sp, boolean bold, int c) { TextView t = new TextView(this); t.setText(v); t.setTextSize(sp); t.setTextColor(c); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    private LinearLayout vertical() { LinearLayout x = new LinearLayout(this); x.setOrientation(LinearLayout.VERTICAL); return x; }
    private void space(LinearLayout parent, int sizeDp) { View v = new View(this); parent.addView(v, new LinearLayout.LayoutParams(dp(1), dp(sizeDp))); }

    /**
     * The gradient stays visible when there is no image or while Glide loads. A relative path has
     * one leading slash stripped and is joined to the site root, so "img/a.png" and "/img/a.png"
     * resolve to the same URL.
     */
    private void artwork(final ImageView image, String raw) {
        image.setBackground(blend(0xFF38263F,0xFF151923,13));
        if (raw == null || raw.isEmpty()) return;
        final String url = raw.startsWith("https://") ? raw : "https://tvsite.example/" + raw.replaceFirst("^/", "");
        if (url.startsWith("https://")) Glide.with(this).load(url).centerCrop().into(image);
    }

    /**
     * Reads the asset in 8 KB chunks and decodes it as UTF-8, skipping array entries that are not
     * objects. Any failure is only logged, so the app starts with whatever was added. If parsing
     * fails, that is an empty list.
     */
    private void loadBundled() {
        try (InputStream in = getAssets().open("episodes.json")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] data = new byte[8192]; int n;
            while ((n = in.read(data)) != -1) b.write(data,0,n);
            JSONArray array = new JSONArray(b.toString("UTF-8"));
            for (int i=0;i<array.length();i++) { JSONObject item = array.optJSONObject(i); if (item != null) bundled.add(item); }
            episodes.addAll(bundled);
        } catch (Exception error) { Log.e("MiraculousTV", "Missing bundled catalogue", error); }
    }

    /**
     * Blocking HTTP GET that returns the body as UTF-8 text. It must run off the main thread,
     * because Android rejects network calls there; refresh's worker is the only caller.
     */
    private String getText(String address, int limitBytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(address).openConnection();
        connection.setConnectTimeout(8500); connection.setReadTimeout(8500);
        connection.setRequestProperty("Accept", "application/json, text/javascript");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "FenvaLiaTV/1.0");
        // Any status other than 200 becomes an IOException such as "HTTP 404". refresh folds that
        // message into its error text.
        if (connection.getResponseCode() != 200) { int code=connection.getResponseCode(); connection.disconnect(); throw new IOException("HTTP " + code); }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] data = new byte[8192]; int n;
            // The size cap is checked before each chunk is written. With a 1400000 limit, a buffer
            // of 1395000 followed by an 8192-byte read fails, even though the stream might have
            // ended soon after.
            while ((n=in.read(data))!=-1) { if (buffer.size()+n > limitBytes) throw new IOException("Response too large"); buffer.write(data,0,n); }
        } finally { connection.disconnect(); }
        return buffer.toString("UTF-8");
    }

    /**
     * Returns at once while a refresh is running. The timestamp is taken at the start, so
     * onResume's two-minute check counts from when the sync began.
     */
    private void refresh() {
        if (updating) return; updating = true; lastLibrarySync = System.currentTimeMillis();
        new Thread(() -> {
            // Keyed by the "S07E03"-style code. A later put with an existing code replaces the
            // value but keeps its position, and removal drops it outright.
            LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
            for (JSONObject item : bundled) map.put(item.optString("code"), item);
            // Collects messages from both sources, joined by " • ". The main thread then checks
            // it: empty means full success.
            String error = "";
            ArrayList<JSONObject> trailerItems = new ArrayList<>();
            // The website's episode array replaces the bundled list; the upload catalogue then adds, overrides or removes entries.
            try {
                String source = getText("https://tvsite.example/data.js", 1400000);
                // The three searches all run before the check. A missing marker, opening bracket
                // or closing "];" each aborts the website step.
                int marker=source.indexOf("window.MH_EPISODES"); int start=source.indexOf('[',marker); int end=source.indexOf("];", start);
                if (marker<0 || start<0 || end<0) throw new IOException("Website episode data not found");
                // end points at "];", so end+1 includes the closing bracket and the substring is a
                // complete JSON array.
                JSONArray website=new JSONArray(source.substring(start,end+1)); LinkedHashMap<String,JSONObject> refreshed=new LinkedHashMap<>();
                for(int i=0;i<website.length();i++){
                    JSONObject item=website.optJSONObject(i); if(item==null) continue;
                    int season=item.optInt("season"), episode=item.optInt("episode");
                    // Only seasons 1–7 and episodes 1–99 are kept. Anything outside that,
                    // including missing fields that read as 0, is skipped.
                    if(season<1||season>7||episode<1||episode>99) continue;
                    // Items without an "available" flag count as available. Website items are
                    // stored as given, with no code or videoPath added. A later duplicate of the
                    // same season and episode overwrites an earlier one.
                    String code=String.format(Locale.US,"S%02dE%02d",season,episode); if(item.optBoolean("available",true)) refreshed.put(code,item);
                }
                // An empty result leaves the bundled map in place, so a site returning no usable
                // items does not blank the library.
                if(!refreshed.isEmpty()){ map=refreshed; }
            } catch (Exception websiteError) { error = "Website library: " + websiteError.getMessage(); }

            try {
                // The catalogue must be a JSON object with an "entries" array. Bodies over 2000000
                // bytes fail.
                JSONArray live = new JSONObject(getText(CATALOG,2000000)).getJSONArray("entries");
                for (int i=0;i<live.length();i++) {
                    JSONObject item = live.optJSONObject(i); if (item == null) continue;
                    // A trailer id must be 1–80 characters: a lowercase letter or digit, then
                    // lowercase letters, digits or hyphens. It is later appended straight into the
                    // trailer URL path.
                    if ("trailer".equals(item.optString("kind"))) { if (item.optString("id").matches("[a-z0-9][a-z0-9-]{0,79}")) trailerItems.add(item); continue; }
                    if (!"episode".equals(item.optString("kind"))) continue;
                    int season=item.optInt("season"), episode=item.optInt("episode"); if (season<1||season>7||episode<1||episode>99) continue;
                    String code=String.format(Locale.US,"S%02dE%02d",season,episode);
                    // An entry marked unavailable removes that code even if the website listed it.
                    if (!item.optBoolean("available",true)) { map.remove(code); continue; }
                    // The item is copied through its JSON text, so the added fields do not touch
                    // the parsed entry. For season 7, episode 3 the code is "S07E03" and the path
                    // "/video/s07e03".
                    JSONObject copy = new JSONObject(item.toString()); copy.put("code", code); copy.put("videoPath", "/video/" + code.toLowerCase(Locale.US)); map.put(code, copy);
                }
            } catch (Exception e) { error += (error.isEmpty()?"":" • ") + "Upload catalogue: " + e.getMessage(); }

            ArrayList<JSONObject> fresh = new ArrayList<>(map.values());
            // Ascending by season, then episode. Items without those fields read as 0 and sort
            // first. List.sort is stable, so ties keep map order.
            fresh.sort((a,b)->{int s=Integer.compare(a.optInt("season"),b.optInt("season")); return s!=0?s:Integer.compare(a.optInt("episode"),b.optInt("episode"));});
            final String failure = error;
            // Runs on the main thread. It clears the guard, swaps in the new lists and rebuilds
            // the screen, so the user can see the result of a sync.
            handler.post(() -> { updating=false; catalogError=failure; episodes.clear(); episodes.addAll(fresh); trailers.clear(); trailers.addAll(trailerItems); render(); if(networkStatus!=null) networkStatus.setText(failure.isEmpty()?"● WEBSITE LIBRARY LIVE":"● WEBSITE SYNC PARTIAL"); });
        }).start();
    }

    /**
     * Creates a fresh root and calls setContentView on every call. Earlier views are detached,
     * which is why the Firestore callbacks check that their holder still has a parent.
     */
    private void render() {
        LinearLayout root = vertical(); root.setBackgroundColor(BG); setContentView(root);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(36),dp(9),dp(30),dp(9)); top.setBackgroundColor(0xFF101010); root.addView(top,new LinearLayout.LayoutParams(MATCH_PARENT,dp(70)));
        TextView logo=text("MIRACULOUS",25,true,ACCENT); top.addView(logo); TextView hub=text(" HUB",25,true,Color.WHITE); top.addView(hub); View gap=new View(this); top.addView(gap,new LinearLayout.LayoutParams(dp(35),dp(1)));
        // Each pair is a tab label and the page key it sets. "Series" leads to "Episodes" and "My
        // List" to "Continue".
        String[][] labels={{"Home","Home"},{"Series","Episodes"},{"Anime","Anime"},{"New & Upcoming","Upcoming"},{"Trailers","Trailers"},{"My List","Continue"}};
        // A focused tab is highlighted and scaled up slightly. When it loses focus, its look
        // returns to the current-page style. Clicking a tab other than Anime clears selectedAnime,
        // so returning to Anime shows the overview.
        for(String[] item:labels){ final TextView t=text(item[0],15,true,item[1].equals(page)?Color.WHITE:MUTED); final String target=item[1]; t.setGravity(Gravity.CENTER); t.setFocusable(true); t.setClickable(true); t.setBackground(bg(item[1].equals(page)?0xFF303030:0,10)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(45)); p.rightMargin=dp(7); top.addView(t,p); t.setPadding(dp(13),0,dp(13),0); t.setOnFocusChangeListener((v,f)->{t.setBackground(bg(f?0xFF454545:target.equals(page)?0xFF303030:0,10));t.setTextColor(f||target.equals(page)?Color.WHITE:MUTED);t.animate().scaleX(f?1.06f:1).scaleY(f?1.06f:1).setDuration(120).start();}); t.setOnClickListener(v->{page=target; if(!"Anime".equals(page)) selectedAnime=""; render();}); }
        // Zero-width spacer with weight 1. It takes the free space and pushes the account button
        // to the right edge.
        View pushRight=new View(this); top.addView(pushRight,new LinearLayout.LayoutParams(0,dp(1),1));
        signedIn=TvFirebase.auth(this).getCurrentUser()!=null;
        TextView account=text("●  " + (signedIn?"Account":"Sign in"),14,true); account.setGravity(Gravity.CENTER); account.setFocusable(true); account.setClickable(true); account.setPadding(dp(15),0,dp(15),0); account.setBackground(bg(ACCENT,9)); top.addView(account,new LinearLayout.LayoutParams(WRAP_CONTENT,dp(42))); account.setOnFocusChangeListener((v,f)->focus(account,f,ACCENT,0xFFA72D54)); account.setOnClickListener(v->startActivity(new Intent(this,AccountActivity.class)));

        // A height of 0 with weight 1 makes the scroll fill the space below the 70 dp bar. content
        // is the target that every page builder appends to.
        mainScroll = new ScrollView(this); mainScroll.setFillViewport(true); mainScroll.setVerticalScrollBarEnabled(false); root.addView(mainScroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); content=vertical(); content.setPadding(dp(38),dp(0),dp(38),dp(52)); mainScroll.addView(content);
        networkStatus=null;
        // An unknown page key falls back to the home layout, while page itself stays unchanged.
        if("Home".equals(page)) home(); else if("Episodes".equals(page)) allEpisodes(); else if("Upcoming".equals(page)) upcoming(); else if("Anime".equals(page)) anime(); else if("Trailers".equals(page)) trailers(); else if("Continue".equals(page)) continueWatching(); else home();
        immersive();
    }

    /**
     * The note is optional. A null note adds only the heading.
     */
    private void title(String main, String note) { TextView h=text(main,33,true); content.addView(h);if(note!=null){TextView n=text(note,15,false,MUTED);space(content,7);content.addView(n);}}
    private void home() { featuredHero(); homeContinueRail(); rows("New & Upcoming • Season 7", bySeason(7)); TextView watch=text("Your Watch History  ›",23,true); watch.setFocusable(true); watch.setPadding(0,dp(10),0,dp(10)); content.addView(watch); watch.setOnFocusChangeListener((v,f)->watch.setTextColor(f?ACCENT:Color.WHITE)); watch.setOnClickListener(v->{page="Continue";render();}); String recent=getPreferences(MODE_PRIVATE).getString("recentTitle",""); if(!recent.isEmpty()){TextView last=text("▶  Resume "+recent,16,true);last.setBackground(bg(PANEL,11));last.setPadding(dp(20),dp(18),dp(20),dp(18));last.setFocusable(true);content.addView(last);last.setOnFocusChangeListener((v,f)->focus(last,f,ACCENT,PANEL));last.setOnClickListener(v->{String url=getPreferences(MODE_PRIVATE).getString("recentUrl","");if(url.startsWith("https://"))launch(url,recent);});} else content.addView(text("Select Continue to see your synced watch history.",13,false,MUTED)); space(content,24); rows("Recently Added", latest(18)); animeStrip(); rows("Trailers & Previews", new ArrayList<JSONObject>(trailers)); }
    /**
     * Full-width banner with two gradient overlays above the poster. Play Latest takes the first
     * item of latest(1), the last entry of episodes; with no episodes it opens the Episodes page
     * instead.
     */
    private void featuredHero(){FrameLayout hero=new FrameLayout(this);LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(350));hp.bottomMargin=dp(24);content.addView(hero,hp);ImageView art=new ImageView(this);art.setScaleType(ImageView.ScaleType.CENTER_CROP);hero.addView(art,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));artwork(art,POSTER);View shade=new View(this);shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFF080808,0xF0080808,0x55080808,0x11080808}));hero.addView(shade,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));View bottom=new View(this);bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{0xFF080808,0x00080808}));hero.addView(bottom,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));LinearLayout info=vertical();info.setPadding(dp(25),dp(40),dp(20),dp(25));FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(dp(540),WRAP_CONTENT,Gravity.LEFT|Gravity.BOTTOM);hero.addView(info,ip);TextView tag=text("MIRACULOUS HUB  •  FEATURED SERIES",13,true,0xFFFF7777);info.addView(tag);space(info,11);TextView title=text("MIRACULOUS",48,true,Color.WHITE);info.addView(title);TextView sub=text("TALES OF LADYBUG & CAT NOIR",17,true,0xFFDDDDDD);info.addView(sub);space(info,15);TextView copy=text("Stream the adventures of Ladybug and Cat Noir. New episodes, every season and your favourites in one place.",16,false,0xFFE4E4E4);copy.setMaxLines(3);info.addView(copy);space(info,19);LinearLayout actions=new LinearLayout(this);info.addView(actions);TextView play=text("▶  Play Latest",17,true,0xFF101010);play.setGravity(Gravity.CENTER);play.setBackground(bg(0xFFF5F5F5,5));play.setPadding(dp(22),dp(12),dp(22),dp(12));play.setFocusable(true);actions.addView(play);play.setOnFocusChangeListener((v,f)->focus(play,f,0xFFCCCCCC,0xFFF5F5F5));play.setOnClickListener(v->{ArrayList<JSONObject> best=latest(1);if(!best.isEmpty()){JSONObject e=best.get(0);launch(HOST+e.optString("videoPath"),e.optString("title","Episode"),e);}else{page="Episodes";render();}});TextView browse=text("  Browse Episodes  ",17,true,Color.WHITE);browse.setGravity(Gravity.CENTER);browse.setBackground(bg(0xFF444444,5));browse.setFocusable(true);LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(WRAP_CONTENT,MATCH_PARENT);bp.leftMargin=dp(12);actions.addView(browse,bp);browse.setOnFocusChangeListener((v,f)->focus(browse,f,0xFF666666,0xFF444444));browse.setOnClickListener(v->{page="Episodes";render();});}
    private void upcoming(){title("Upcoming Episodes","Season 7 episodes and the newest available releases.");space(content,18);rows("Season 7", bySeason(7));rows("Recently Added", latest(12));}

    /**
     * Returns a reversed copy of episodes, trimmed to limit. After a refresh the list is
     * ascending, so the highest season and episode come first. With 10 episodes and limit 18, all
     * 10 are returned.
     */
    private ArrayList<JSONObject> latest(int limit) { ArrayList<JSONObject> r=new ArrayList<>(episodes); Collections.reverse(r); return r.size()>limit? new ArrayList<>(r.subList(0,limit)) : r; }
    /**
     * Filters episodes to one season and keeps the list's order.
     */
    private ArrayList<JSONObject> bySeason(int season){ArrayList<JSONObject> r=new ArrayList<>(); for(JSONObject e:episodes) if(e.optInt("season")==season) r.add(e); return r;}
    /**
     * Chips run from Season 7 down to Season 1. A focused chip scrolls the strip so it sits 25 dp
     * from the left edge, never past 0. Clicking a chip stores the season and redraws the Episodes
     * page.
     */
    private void seasonSelector(){final HorizontalScrollView outer=new HorizontalScrollView(this);outer.setHorizontalScrollBarEnabled(false);outer.setClipChildren(false);outer.setClipToPadding(false);content.addView(outer);LinearLayout strip=new LinearLayout(this);strip.setClipChildren(false);strip.setPadding(dp(6),dp(8),dp(12),dp(8));outer.addView(strip);for(int season=7;season>=1;season--){final int current=season;TextView chip=text("Season "+season,16,true,current==selectedSeason?Color.WHITE:MUTED);chip.setGravity(Gravity.CENTER);chip.setPadding(dp(22),dp(13),dp(22),dp(13));chip.setBackground(bg(current==selectedSeason?0xFF494949:0xFF242424,6));chip.setFocusable(true);chip.setClickable(true);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(52));p.rightMargin=dp(12);strip.addView(chip,p);chip.setOnFocusChangeListener((v,focus)->{chip.setBackground(bg(focus?ACCENT:current==selectedSeason?0xFF494949:0xFF242424,6));chip.setTextColor(focus||current==selectedSeason?Color.WHITE:MUTED);chip.animate().scaleX(focus?1.06f:1).scaleY(focus?1.06f:1).setDuration(150).start();if(focus)outer.smoothScrollTo(Math.max(0,chip.getLeft()-dp(25)),0);});chip.setOnClickListener(v->{selectedSeason=current;page="Episodes";render();});}}

    /**
     * Does nothing when signed out. It queries up to 15 playback documents, newest updatedAt
     * first, from the server only, so there is no cached fallback. The callback is tied to this
     * activity, and it stops if the user has left Home or render has replaced the holder. Failure
     * or no matching cards leaves the holder empty.
     */
    private void homeContinueRail(){final FirebaseUser firebaseUser=TvFirebase.auth(this).getCurrentUser();if(firebaseUser==null)return;final LinearLayout holder=vertical();content.addView(holder);TvFirebase.database(this).collection("users").document(firebaseUser.getUid()).collection("playback").orderBy("updatedAt",Query.Direction.DESCENDING).limit(15).get(Source.SERVER).addOnCompleteListener(this,task->{if(!"Home".equals(page)||holder.getParent()==null)return;if(!task.isSuccessful())return;ArrayList<JSONObject> cards=new ArrayList<>();for(DocumentSnapshot doc:task.getResult().getDocuments()){JSONObject item=findCloudEpisode(doc);if(item!=null)cards.add(item);}if(cards.isEmpty())return;holder.removeAllViews();TextView heading=text("Continue Watching  ›",24,true);holder.addView(heading);space(holder,14);final HorizontalScrollView rail=new HorizontalScrollView(this);rail.setHorizontalScrollBarEnabled(false);rail.setClipChildren(false);rail.setClipToPadding(false);holder.addView(rail);LinearLayout strip=new LinearLayout(this);strip.setPadding(dp(6),dp(7),dp(20),dp(10));strip.setClipChildren(false);rail.addView(strip);for(JSONObject item:cards)strip.addView(episodeCard(item,rail));space(holder,24);});}
    /**
     * The extra Recently Added row appears only while Season 7 is selected.
     */
    private void allEpisodes(){title("Miraculous • Episodes","Choose a season, then press OK on any episode to watch.");space(content,22);seasonSelector();space(content,20);rows("Season "+selectedSeason+" • Episodes",bySeason(selectedSeason));if(selectedSeason==7)rows("Recently Added",latest(14));}
    /**
     * The trailer list is copied before being passed to rows.
     */
    private void trailers(){title("Trailers & Previews","First looks and uploaded trailers on the big screen.");space(content,22);rows("Latest trailers", new ArrayList<JSONObject>(trailers));}
    /**
     * Signed-out users get a sign-in prompt. Signed-in users get up to 25 server-side history
     * entries, guarded like the home rail, with an error line or an empty line as fallback. Either
     * way, a local resume button follows when preferences hold a recent URL. That button forwards
     * the stored cloud key, season and episode to the player.
     */
    private void continueWatching(){title("Continue Watching","Watch on one device. Resume on your TV, phone or website.");space(content,22);FirebaseUser firebaseUser=TvFirebase.auth(this).getCurrentUser();if(firebaseUser==null){TextView status=text("Sign in to sync your watch history across devices.",17,false,MUTED);content.addView(status);space(content,12);TextView qr=text("Sign in or pair with QR code  →",18,true);qr.setPadding(dp(19),dp(18),dp(19),dp(18));qr.setFocusable(true);qr.setBackground(bg(PANEL,14));content.addView(qr);qr.setOnFocusChangeListener((v,f)->focus(qr,f,ACCENT,PANEL));qr.setOnClickListener(v->startActivity(new Intent(this,AccountActivity.class)));}else{TextView loading=text("LOADING YOUR FIREBASE WATCH HISTORY…",13,true,0xFFFF9DBE);content.addView(loading);space(content,14);final LinearLayout holder=vertical();content.addView(holder);TvFirebase.database(this).collection("users").document(firebaseUser.getUid()).collection("playback").orderBy("updatedAt",Query.Direction.DESCENDING).limit(25).get(Source.SERVER).addOnCompleteListener(this,task->{if(!"Continue".equals(page)||holder.getParent()==null)return;loading.setVisibility(View.GONE);holder.removeAllViews();if(!task.isSuccessful()){holder.addView(text("Couldn't reach Firebase. Try again or use the device history below.",16,false,MUTED));return;}HorizontalScrollView scroll=new HorizontalScrollView(this);scroll.setHorizontalScrollBarEnabled(false);scroll.setClipChildren(false);LinearLayout strip=new LinearLayout(this);strip.setClipChildren(false);strip.setPadding(dp(5),dp(6),dp(10),dp(10));scroll.addView(strip);for(DocumentSnapshot doc:task.getResult().getDocuments()){JSONObject item=findCloudEpisode(doc);if(item!=null)strip.addView(episodeCard(item,scroll));}if(strip.getChildCount()>0)holder.addView(scroll);else holder.addView(text("No account progress yet. Start a video on the website or your phone.",16,false,MUTED));});}space(content,22);String url=getPreferences(MODE_PRIVATE).getString("recentUrl",""), label=getPreferences(MODE_PRIVATE).getString("recentTitle",""); if(url.isEmpty())return;TextView device=text("On this device",19,true);content.addView(device);space(content,12);TextView last=text("▶   Resume  •  "+label,20,true);last.setPadding(dp(20),dp(22),dp(20),dp(22));last.setFocusable(true);last.setBackground(bg(PANEL,15));content.addView(last);last.setOnFocusChangeListener((v,f)->focus(last,f,ACCENT,PANEL));last.setOnClickListener(v->{Intent intent=new Intent(this,PlayerActivity.class);intent.putExtra("url",url);intent.putExtra("title",label);intent.putExtra("cloudKey",getPreferences(MODE_PRIVATE).getString("recentKey",""));intent.putExtra("season",getPreferences(MODE_PRIVATE).getInt("recentSeason",0));intent.putExtra("episode",getPreferences(MODE_PRIVATE).getInt("recentEpisode",0));startActivity(intent);});}

    /**
     * Turns a history document id back into a card item. "s7e12" splits at the first 'e' into
     * season 7, episode 12, and returns the matching library item or a synthetic one.
     * "anime-black-clover-e5" splits at the last "-e": slug "black-clover", episode 5, path
     * "/video/anime/black-clover/e005", with three digits only for that slug. Ids of any other
     * shape, and parse failures, give null.
     */
    private JSONObject findCloudEpisode(DocumentSnapshot doc){String key=doc.getId();String saved=doc.getString("title");try{if(key.matches("s[0-9]+e[0-9]+")){int sep=key.indexOf('e');int season=Integer.parseInt(key.substring(1,sep));int episode=Integer.parseInt(key.substring(sep+1));for(JSONObject item:episodes)if(item.optInt("season")==season&&item.optInt("episode")==episode)return item;JSONObject fallback=new JSONObject();String code=String.format(Locale.US,"S%02dE%02d",season,episode);fallback.put("season",season);fallback.put("episode",episode);fallback.put("code",code);fallback.put("title",saved==null?"Episode "+episode:saved);fallback.put("videoPath","/video/"+code.toLowerCase(Locale.US));return fallback;}if(key.matches("anime-[a-z0-9-]+-e[0-9]+")){int sep=key.lastIndexOf("-e");String slug=key.substring(6,sep);int episode=Integer.parseInt(key.substring(sep+2));JSONObject fallback=new JSONObject();fallback.put("title",saved==null?"Anime episode "+episode:saved);fallback.put("code","EP "+episode);fallback.put("thumbnail",cover(slug));fallback.put("videoPath","/video/anime/"+slug+"/e"+String.format(Locale.US,"black-clover".equals(slug)?"%03d":"%02d",episode));return fallback;}}catch(Exception ignored){}return null;}

    /**
     * An empty list shows a message chosen by whether the last refresh reported errors. Otherwise
     * at most 52 cards are added, even if the list is longer.
     */
    private void rows(String heading, ArrayList<JSONObject> list) { TextView h=text(heading+"  ›",24,true); content.addView(h);space(content,14); if(list.isEmpty()){TextView empty=text(catalogError.isEmpty()?"No uploads here yet.":"Live catalogue unavailable; retry after updating the uploader Worker.",14,false,MUTED);content.addView(empty);space(content,20);return;} HorizontalScrollView scroll=new HorizontalScrollView(this);scroll.setHorizontalScrollBarEnabled(false);scroll.setClipChildren(false);scroll.setClipToPadding(false);content.addView(scroll);LinearLayout strip=new LinearLayout(this);strip.setPadding(dp(6),dp(7),dp(20),dp(10));strip.setClipChildren(false);strip.setClipToPadding(false);scroll.addView(strip); int max=Math.min(list.size(),52); for(int i=0;i<max;i++) strip.addView(episodeCard(list.get(i),scroll)); space(content,24); }
    /**
     * Thumbnail order: the item's own thumbnail, then the poster for Season 7, then the anime
     * cover taken from the slug in the path ("/video/anime/attack-on-titan/e03" splits so parts[3]
     * is the slug). A focused card scales up, gains elevation and scrolls into view. A click on a
     * non-trailer saves its URL, title, cloud key, season and episode as the recent item before
     * launching; trailers use /video/trailer/ plus their id.
     */
    private View episodeCard(JSONObject item, HorizontalScrollView scroll) { String title=item.optString("title","Episode"), code=item.optString("code",""); boolean trailer="trailer".equals(item.optString("kind")); LinearLayout card=vertical(); card.setBackground(bg(PANEL,5)); card.setClipToOutline(false); card.setFocusable(true); card.setClickable(true); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(286),dp(215)); p.rightMargin=dp(17); card.setLayoutParams(p); FrameLayout art=new FrameLayout(this); card.addView(art,new LinearLayout.LayoutParams(MATCH_PARENT,dp(158))); ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); art.addView(image,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); String thumb=item.optString("thumbnail","");if(thumb.isEmpty()&&item.optInt("season")==7)thumb=POSTER;if(thumb.isEmpty()&&item.optString("videoPath","").contains("/anime/")){String[] parts=item.optString("videoPath").split("/");if(parts.length>3)thumb=cover(parts[3]);}artwork(image,thumb); TextView badge=text("▶",19,true); badge.setGravity(Gravity.CENTER); badge.setBackground(bg(0xCC0A0F19,30)); FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(dp(38),dp(38),Gravity.RIGHT|Gravity.BOTTOM); bp.setMargins(0,0,dp(9),dp(9)); art.addView(badge,bp); LinearLayout info=vertical(); info.setPadding(dp(11),dp(5),dp(8),dp(8)); card.addView(info); TextView t=text(title,16,true); t.setMaxLines(1); t.setEllipsize(TextUtils.TruncateAt.END); info.addView(t); TextView s=text(trailer?"TRAILER":code,11,true,MUTED); space(info,2); info.addView(s); card.setOnFocusChangeListener((v,f)->{card.setBackground(bg(f?0xFF333333:PANEL,5));card.animate().scaleX(f?1.09f:1).scaleY(f?1.09f:1).setDuration(160).start();card.setElevation(f?dp(13):0);if(f)scroll.smoothScrollTo(Math.max(0,card.getLeft()-dp(32)),0);});card.setOnClickListener(v->{String url=HOST+(trailer?"/video/trailer/"+item.optString("id"):item.optString("videoPath"));if(!trailer)getPreferences(MODE_PRIVATE).edit().putString("recentUrl",url).putString("recentTitle",title).putString("recentKey",cloudKeyForItem(item)).putInt("recentSeason",item.optInt("season")).putInt("recentEpisode",item.optInt("episode")).apply();launch(url,title,item);});return card; }

    /**
     * Each row holds a display name, a slug and a label. The episode counts here are text only;
     * anime() keeps its own totals, so both must change together.
     */
    private String[][] shows(){ return new String[][]{{"Death Note","death-note","37 episodes"},{"Attack on Titan","attack-on-titan","94 episodes"},{"Black Clover","black-clover","170 episodes"}}; }
    /**
     * Any slug not matched falls through to the last image URL.
     */
    private String cover(String slug){ if("death-note".equals(slug)) return "https://cdn.myanimelist.net/images/anime/1079/138100.jpg"; if("attack-on-titan".equals(slug)) return "https://cdn.myanimelist.net/images/anime/10/47347.jpg"; return "https://cdn.myanimelist.net/images/anime/2/88336.jpg"; }
    /**
     * One card per entry of shows(), in table order.
     */
    private void animeStrip(){TextView h=text("Popular Animes  ›",23,true);content.addView(h);space(content,13);HorizontalScrollView hs=new HorizontalScrollView(this);hs.setHorizontalScrollBarEnabled(false);content.addView(hs);LinearLayout strip=new LinearLayout(this);strip.setClipChildren(false);hs.addView(strip);for(String[] s:shows())strip.addView(animeCard(s,hs));space(content,25);}
    /**
     * Clipped rounded card with the cover and a dark top-to-bottom shade. Clicking stores the slug
     * and opens the Anime page for that show.
     */
    private View animeCard(final String[] show, final HorizontalScrollView scroll){FrameLayout c=new FrameLayout(this);c.setBackground(bg(PANEL,16));c.setClipToOutline(true);c.setFocusable(true);c.setClickable(true);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(325),dp(179));p.rightMargin=dp(19);c.setLayoutParams(p);ImageView img=new ImageView(this);img.setScaleType(ImageView.ScaleType.CENTER_CROP);c.addView(img,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));artwork(img,cover(show[1]));View shade=new View(this);shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x20030A12,0xF9070A10}));c.addView(shade,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));LinearLayout info=vertical();info.setPadding(dp(15),0,dp(13),dp(13));c.addView(info,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM));TextView tag=text("MONTHLY COLLECTION",11,true,0xFFFF8AB1);info.addView(tag);TextView title=text(show[0],22,true);info.addView(title);TextView eps=text(show[2]+"    →",12,false,MUTED);info.addView(eps);c.setOnFocusChangeListener((v,f)->{c.setElevation(f?dp(14):0);c.animate().scaleX(f?1.055f:1).scaleY(f?1.055f:1).setDuration(125).start();if(f)scroll.smoothScrollTo(Math.max(0,c.getLeft()-dp(32)),0);});c.setOnClickListener(v->{selectedAnime=show[1];page="Anime";render();});return c;}
    /**
     * With no slug selected, it shows the strip. Otherwise it builds items on the fly and splits
     * them into rows of 24: a total of 37 gives rows 1–24 and 25–37. Episode numbers are padded to
     * three digits for black-clover and two for the others. A slug matching neither of the first
     * two names is treated as the third show.
     */
    private void anime(){if(selectedAnime.isEmpty()){title("Monthly Anime","Explore Death Note, Attack on Titan and Black Clover.");space(content,25);animeStrip();return;}String name=selectedAnime.equals("death-note")?"Death Note":selectedAnime.equals("attack-on-titan")?"Attack on Titan":"Black Clover";TextView back=text("‹  All anime",16,true,0xFFFF8DB0);back.setFocusable(true);content.addView(back);back.setOnClickListener(v->{selectedAnime="";render();});back.setOnFocusChangeListener((v,f)->back.setTextColor(f?Color.WHITE:0xFFFF8DB0));space(content,14);title(name,"Select an episode to start playback.");space(content,22);int total=selectedAnime.equals("death-note")?37:selectedAnime.equals("attack-on-titan")?94:170;for(int first=1;first<=total;first+=24){ArrayList<JSONObject> items=new ArrayList<>();for(int n=first;n<=Math.min(total,first+23);n++){try{JSONObject e=new JSONObject();e.put("title",name+" • Episode "+n);e.put("code","EP "+n);e.put("thumbnail",cover(selectedAnime));String no=String.format(Locale.US,selectedAnime.equals("black-clover")?"%03d":"%02d",n);e.put("videoPath","/video/anime/"+selectedAnime+"/e"+no);items.add(e);}catch(Exception ignored){}}rows("Episodes "+first+"–"+Math.min(total,first+23),items);} }
    /**
     * Shared focus effect: background colour swap and a slight scale-up.
     */
    private void focus(View v, boolean f, int hi, int lo) { v.setBackground(bg(f?hi:lo,12)); v.animate().scaleX(f?1.045f:1).scaleY(f?1.045f:1).setDuration(135).start(); }
    /**
     * Builds the same key formats that findCloudEpisode parses. Season and episode win when both
     * are positive. Otherwise "/video/anime/death-note/e07" splits into five parts and gives
     * "anime-death-note-e7". Anything else gives an empty string.
     */
    private String cloudKeyForItem(JSONObject item){int season=item.optInt("season"),episode=item.optInt("episode");if(season>0&&episode>0)return "s"+season+"e"+episode;String path=item.optString("videoPath","");if(path.startsWith("/video/anime/")){String[] p=path.split("/");if(p.length==5&&p[4].matches("e[0-9]{1,3}")){try{return "anime-"+p[3]+"-e"+Integer.parseInt(p[4].substring(1));}catch(Exception ignored){}}}return "";}
    private void launch(String url,String title){launch(url,title,null);}
    private void launch(String url,String title,JSONObject item){if(!url.startsWith("https://"))return;Intent intent=new Intent(this,PlayerActivity.class);intent.putExtra("url",url);intent.putExtra("title",title);if(item!=null){int season=item.optInt("season"),episode=item.optInt("episode");String path=item.optString("videoPath");if(season>0&&episode>0)intent.putExtra("cloudKey","s"+season+"e"+episode);else if(path.startsWith("/video/anime/")){String[] p=path.split("/");if(p.length==5){String slug=p[3],no=p[4];try{int n=Integer.parseInt(no.substring(1));intent.putExtra("cloudKey","anime-"+slug+"-e"+n);}catch(Exception ignored){}}}intent.putExtra("season",season);intent.putExtra("episode",episode);}JSONArray library=new JSONArray();for(JSONObject e:episodes){int s=e.optInt("season"),n=e.optInt("episode");String p=e.optString("videoPath","");if(s>0&&n>0&&p.startsWith("/video/")){JSONObject x=new JSONObject();try{x.put("season",s);x.put("episode",n);x.put("title",e.optString("title","Episode"));x.put("path",p);library.put(x);}catch(JSONException ignored){}}}intent.putExtra("episodeLibrary",library.toString());startActivity(intent);}
    private void checkAppUpdates(){ checkAppUpdates(false); }
    /**
     * Records the time before delegating, so onResume's 15-minute throttle counts from this call.
     */
    private void checkAppUpdates(boolean force){lastUpdateCheck=System.currentTimeMillis();AppUpdater.check(this,force);}

    /**
     * Stops the periodic refresh while the screen is hidden. onResume schedules it again.
     */
    @Override protected void onPause(){handler.removeCallbacks(liveRefresh);super.onPause();}
    /**
     * Back steps out of one anime to the overview, then from any other page to Home, and exits
     * only from Home.
     */
    @Override public void onBackPressed(){
        if("Anime".equals(page)&&!selectedAnime.isEmpty()){selectedAnime="";render();}
        else if(!"Home".equals(page)){page="Home";render();}
        else super.onBackPressed();
    }
    /**
     * Update checks run at most every 15 minutes (900000 ms). Removing the callback before posting
     * it keeps only one timer. A refresh runs at once if the last one began more than two minutes
     * ago. The Continue page is re-rendered to fetch history again, and any page whose top bar
     * was drawn before a sign-in or sign-out.
     */
    @Override protected void onResume(){super.onResume();immersive();AppUpdater.onResume(this);if(System.currentTimeMillis()-lastUpdateCheck>15*60*1000)checkAppUpdates();handler.removeCallbacks(liveRefresh);handler.postDelayed(liveRefresh,120000);if(System.currentTimeMillis()-lastLibrarySync>120000)refresh();if(("Continue".equals(page)||signedIn!=(TvFirebase.auth(this).getCurrentUser()!=null))&&content!=null)render();}
}
