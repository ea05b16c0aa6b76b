/*
 * Plays one video full-screen under a title overlay, keeps its watch position in Firestore and
 * moves on through an episode list when it ends. onCreate builds the views and hands the intent's
 * url, title and cloudKey to play, which starts playback and seeks to any saved position. onPause
 * writes the current position back to the document that progress() names. The completion listener
 * calls next, which finds the current season and episode in the episodeLibrary extra and either
 * plays the following entry through play or finishes. The fields hold the item now playing, so
 * next and onPause see whatever play and next last set.
 */
package uk.co.fenvalia.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends Activity {
    private VideoView video;
    private TextView heading;
    private String url, title, cloudKey;
    /**
     * Read from the intent and advanced by next before it calls play, so onPause saves the numbers
     * of the episode now playing.
     */
    private int season, episode;

    /**
     * Converts density-independent pixels to pixels, rounded to nearest: 48 at density 2.0 gives
     * 96.5, truncated to 96.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    @Override public void onCreate(Bundle b){
        super.onCreate(b); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        season=getIntent().getIntExtra("season",0); episode=getIntent().getIntExtra("episode",0);
        FrameLayout root=new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root);
        video=new VideoView(this); root.addView(video,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER));
        heading=new TextView(this); heading.setTextColor(Color.WHITE); heading.setTextSize(20); heading.setTypeface(null,Typeface.BOLD); heading.setShadowLayer(6,0,0,Color.BLACK); heading.setPadding(dp(48),dp(30),dp(48),dp(30)); root.addView(heading,new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.TOP|Gravity.LEFT));
        MediaController controls=new MediaController(this); controls.setAnchorView(video); video.setMediaController(controls);
        video.setOnCompletionListener(p->next());
        play(getIntent().getStringExtra("url"),getIntent().getStringExtra("title"),getIntent().getStringExtra("cloudKey"));
    }

    /**
     * Signed in, the saved position of this cloudKey is read back and sought to once it arrives.
     */
    private void play(String address,String name,String key){
        url=address; title=name==null?"":name; cloudKey=key==null?"":key; heading.setText(title);
        video.setVideoURI(Uri.parse(url)); video.start();
        // The read finishes after playback has begun; a failed read, a missing field or a position
        // of 0 leaves the video playing from the start.
        DocumentReference saved=progress(); if(saved!=null) saved.get().addOnCompleteListener(this,task->{Long at=task.isSuccessful()?task.getResult().getLong("position"):null; if(at!=null&&at>0) video.seekTo(at.intValue());});
    }

    /**
     * users/{uid}/playback/{cloudKey}, the document MainActivity's Continue Watching rails read;
     * null when signed out or for a trailer, which has no cloudKey.
     */
    private DocumentReference progress(){FirebaseUser user=TvFirebase.auth(this).getCurrentUser(); if(user==null||cloudKey.isEmpty()) return null; return TvFirebase.database(this).collection("users").document(user.getUid()).collection("playback").document(cloudKey);}

    @Override protected void onPause(){
        DocumentReference saved=progress();
        // set without merge replaces the whole document with these five fields; position is
        // widened to long to match the getLong read in play.
        if(saved!=null){Map<String,Object> data=new HashMap<>(); data.put("title",title); data.put("season",season); data.put("episode",episode); data.put("position",(long)video.getCurrentPosition()); data.put("updatedAt",System.currentTimeMillis()); saved.set(data);}
        super.onPause();
    }

    /**
     * Goes on to the entry after this season and episode in episodeLibrary, on the same host.
     * After the last one, or for an item that is not in it, the player closes.
     */
    private void next(){
        try{
            JSONArray library=new JSONArray(getIntent().getStringExtra("episodeLibrary"));
            // Stops one short of the end, so the last entry never matches: in [s7e3, s7e4],
            // finishing s7e3 plays s7e4 and finishing s7e4 closes the player.
            for(int i=0;i+1<library.length();i++){JSONObject e=library.getJSONObject(i); if(e.optInt("season")!=season||e.optInt("episode")!=episode) continue;
                JSONObject n=library.getJSONObject(i+1); season=n.optInt("season"); episode=n.optInt("episode"); Uri at=Uri.parse(url);
                play(at.getScheme()+"://"+at.getAuthority()+n.optString("path"),n.optString("title","Episode"),"s"+season+"e"+episode); return;}
        }catch(Exception ignored){}
        // Also reached when reading the library throws, for example on malformed JSON.
        finish();
    }
}
