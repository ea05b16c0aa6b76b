/*
 * Signs the TV in by pairing with a phone. onCreate makes a random eight-character code, creates
 * tvPairings/{code} with a createdAt time, and shows the code beside a QR code of the pairing
 * link. While the screen is resumed, poll re-reads that document every three seconds; once a token
 * field appears, signIn uses it as a Firebase custom token and finishes with RESULT_OK, or shows
 * why it failed. onResume starts the polling and onPause cancels it, so pairing must already be
 * set in onCreate when the first poll runs.
 */
package uk.co.fenvalia.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentReference;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class TvPairActivity extends Activity {
    /**
     * 32 symbols with I, O, 0 and 1 left out; eight uniform picks give 32^8, about 1.1 trillion,
     * possible codes, all matching [A-Z2-9]{8}.
     */
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DocumentReference pairing;
    private TextView message;
    /**
     * Reads the pairing document every three seconds until the website has put the phone's
     * sign-in token there.
     */
    private final Runnable poll = new Runnable() {
        // A missing or empty token, or a failed read, re-posts the poll unless finishing; once a
        // token is found the poll is not re-posted, so after a failed sign-in the screen stays on
        // the error.
        @Override public void run() { pairing.get().addOnCompleteListener(TvPairActivity.this,task->{String token=task.isSuccessful()?task.getResult().getString("token"):null; if(token==null||token.isEmpty()){if(!isFinishing())handler.postDelayed(poll,3000); return;} signIn(token);}); }
    };

    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private TextView text(String value,int size,boolean bold,int color){TextView t=new TextView(this); t.setText(value); t.setTextColor(color); t.setTextSize(size); if(bold) t.setTypeface(null,Typeface.BOLD); return t;}

    @Override public void onCreate(Bundle b){
        super.onCreate(b); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        SecureRandom random=new SecureRandom(); StringBuilder code=new StringBuilder(); for(int i=0;i<8;i++) code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        pairing=TvFirebase.database(this).collection("tvPairings").document(code.toString());
        // Written without waiting for the result; the document holds only createdAt until a token
        // is added.
        Map<String,Object> data=new HashMap<>(); data.put("createdAt",System.currentTimeMillis()); pairing.set(data);
        LinearLayout root=new LinearLayout(this); root.setGravity(Gravity.CENTER_VERTICAL); root.setBackgroundColor(0xff090b12); root.setPadding(dp(68),dp(35),dp(45),dp(35)); setContentView(root);
        // The QR bitmap is 280 dp square, and 12 dp of white padding on each side makes up the 304
        // dp view.
        ImageView qr=new ImageView(this); qr.setImageBitmap(qr("https://tvsite.example/pair?code="+code,dp(280))); qr.setPadding(dp(12),dp(12),dp(12),dp(12)); qr.setBackgroundColor(Color.WHITE); root.addView(qr,new LinearLayout.LayoutParams(dp(304),dp(304)));
        LinearLayout info=new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(dp(45),0,0,0); root.addView(info);
        info.addView(text("FENVALIA  •  TV ACCOUNT",14,true,0xffff88ac));
        TextView heading=text("Sign in with your phone",34,true,Color.WHITE); heading.setPadding(0,dp(16),0,dp(14)); info.addView(heading);
        info.addView(text("Scan the QR code with your phone, or open tvsite.example/pair and enter this code:",16,false,0xffbac4d6));
        TextView shown=text(code.toString(),40,true,Color.WHITE); shown.setLetterSpacing(0.2f); shown.setPadding(0,dp(14),0,dp(14)); info.addView(shown);
        message=text("Waiting for your phone… Press Back to cancel.",15,false,0xffffa4c1); info.addView(message);
    }

    private Bitmap qr(String value,int size){
        // Encoding at size by size gives a matrix of that size; the checked encoding exception is
        // rethrown as IllegalStateException, which stops onCreate.
        try{BitMatrix m=new QRCodeWriter().encode(value,BarcodeFormat.QR_CODE,size,size); int w=m.getWidth(),h=m.getHeight(); int[] pixels=new int[w*h];
            // Row-major fill: module (x, y) lands at index y*w+x, set modules black and the rest
            // white.
            for(int y=0;y<h;y++)for(int x=0;x<w;x++)pixels[y*w+x]=m.get(x,y)?Color.BLACK:Color.WHITE;
            return Bitmap.createBitmap(pixels,w,h,Bitmap.Config.ARGB_8888);
        }catch(Exception e){throw new IllegalStateException(e);}
    }

    private void signIn(String token){
        message.setText("Signing in…");
        // On failure the message shows the exception's text, or a retry hint when there is none.
        TvFirebase.auth(this).signInWithCustomToken(token).addOnCompleteListener(this,r->{if(r.isSuccessful()){setResult(RESULT_OK); finish();} else message.setText("Sign-in failed: "+(r.getException()==null?"Please try again.":r.getException().getLocalizedMessage()));});
    }

    @Override protected void onResume(){super.onResume(); handler.postDelayed(poll,3000);}
    @Override protected void onPause(){handler.removeCallbacks(poll); super.onPause();}
}
