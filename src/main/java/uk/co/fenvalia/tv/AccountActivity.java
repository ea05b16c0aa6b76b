/*
 * Builds a full-screen TV account screen entirely in code, backed by Firebase Authentication.
 * onCreate gets the FirebaseAuth instance and calls render, which throws away and rebuilds the
 * whole view tree. A signed-in user gets sign-out and back buttons; anyone else gets a QR pairing
 * button and an email/password form. The form's buttons go through authenticate to done, and done
 * re-renders on success, as do a successful return from pairing and a resume while signed in.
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
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class AccountActivity extends Activity {
    private FirebaseAuth auth;
    private LinearLayout content;
    private EditText email;
    private EditText password;
    private TextView message;

    /**
     * Converts dp to pixels, adding 0.5 to round to the nearest pixel; at density 2.0, 310 gives
     * 620.5 and becomes 620.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private GradientDrawable panel(int color, int radius) { GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    private TextView text(String value,int size,boolean bold){TextView t=new TextView(this); t.setText(value); t.setTextColor(Color.WHITE); t.setTextSize(size); if(bold) t.setTypeface(null,Typeface.BOLD); return t;}

    /**
     * Appends straight to content, so it works only after render has created that layout. On focus
     * the background turns pink and the button grows by 4.5%; losing focus restores the passed
     * colour and scale 1.
     */
    private void button(String label, int color, Runnable action) {
        TextView b=text(label,18,true); b.setGravity(Gravity.CENTER); b.setFocusable(true); b.setClickable(true); b.setBackground(panel(color,12));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(310),dp(54)); p.bottomMargin=dp(15); content.addView(b,p);
        b.setOnClickListener(v->action.run());
        b.setOnFocusChangeListener((v,f)->{b.setBackground(panel(f?0xffff376f:color,12)); b.animate().scaleX(f?1.045f:1f).scaleY(f?1.045f:1f).setDuration(120).start();});
    }

    /**
     * auth must be set before render, because render reads the current user from it.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); auth=TvFirebase.auth(this); render();}

    /**
     * Each call replaces the content view, so repeated calls never stack layouts. email, password
     * and message are assigned only in the signed-out branch.
     */
    private void render(){
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(0xff090b12); setContentView(scroll);
        content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(68),dp(35),dp(45),dp(45)); scroll.addView(content);
        TextView brand=text("FENVALIA  •  TV ACCOUNT",14,true); brand.setTextColor(0xffff88ac); content.addView(brand);
        TextView heading=text("Your account",38,true); LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); hp.topMargin=dp(20); content.addView(heading,hp);
        FirebaseUser user=auth.getCurrentUser();
        if(user!=null){
            TextView signed=text("Signed in as "+(user.getEmail()==null?"your FenvaLia account":user.getEmail()),19,false); signed.setPadding(0,dp(20),0,dp(26)); content.addView(signed);
            // Signing out is followed by render, which rebuilds the screen as the signed-out form.
            button("Sign out",0xff342338,()->{auth.signOut(); render();}); button("Back to TV",0xff22283b,()->finish()); return;
        }
        TextView tip=text("Scan a QR code with your phone to sign in with Google or email — no TV keyboard needed.",16,false); tip.setTextColor(0xffbac4d6); tip.setPadding(0,dp(16),0,dp(18)); content.addView(tip);
        // Request code 87 is the value onActivityResult checks for.
        button("Sign in with QR code",0xffc52f6c,()->startActivityForResult(new Intent(this,TvPairActivity.class),87));
        TextView intro=text("Or enter your email and password here. Watching does not require an account.",15,false); intro.setTextColor(0xffbac4d6); intro.setPadding(0,dp(15),0,dp(23)); content.addView(intro);
        email=new EditText(this); email.setHint("Email address"); email.setHintTextColor(0xffa2aabb); email.setTextColor(Color.WHITE); email.setSingleLine(true); email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); email.setTextSize(17); email.setBackground(panel(0xff222638,12)); email.setPadding(dp(18),0,dp(18),0); LinearLayout.LayoutParams ep=new LinearLayout.LayoutParams(dp(520),dp(55)); ep.bottomMargin=dp(15); content.addView(email,ep);
        password=new EditText(this); password.setHint("Password"); password.setHintTextColor(0xffa2aabb); password.setTextColor(Color.WHITE); password.setSingleLine(true); password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); password.setTextSize(17); password.setBackground(panel(0xff222638,12)); password.setPadding(dp(18),0,dp(18),0); LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(dp(520),dp(55)); pp.bottomMargin=dp(13); content.addView(password,pp);
        message=text("",14,false); message.setTextColor(0xffffa4c1); content.addView(message);
        button("Sign in",0xffae2a57,()->authenticate(false)); button("Create account",0xff283043,()->authenticate(true));
        TextView note=text("Google sign-in works through the QR code on your phone.",13,false); note.setTextColor(0xffabb2c2); note.setPadding(0,dp(10),0,dp(10)); content.addView(note);
        email.requestFocus();
    }

    /**
     * Only a RESULT_OK return from the pairing screen triggers a rebuild; a cancelled pairing
     * leaves the form and anything typed into it unchanged.
     */
    @Override protected void onActivityResult(int r,int c,Intent d){super.onActivityResult(r,c,d); if(r==87&&c==RESULT_OK)render();}
    /**
     * The null checks skip the resume that follows onCreate before setup. It rebuilds only for a
     * signed-in user, so a signed-out form keeps its typed text.
     */
    @Override protected void onResume(){super.onResume(); if(auth!=null&&content!=null&&auth.getCurrentUser()!=null)render();}

    private void authenticate(boolean create){
        String e=email.getText().toString().trim(); String s=password.getText().toString();
        // Checked locally before any network call. The email is trimmed but the password is not; a
        // five-character password such as "abc12" is rejected here.
        if(e.isEmpty()||s.length()<6){message.setText("Enter your email and a password of at least 6 characters."); return;}
        message.setText("Connecting to Firebase…");
        // Binding the listener to this activity scopes it to the activity's lifecycle, so the
        // callback is dropped once the activity stops.
        if(create) auth.createUserWithEmailAndPassword(e,s).addOnCompleteListener(this,r->done(r.isSuccessful(),r.getException()));
        else auth.signInWithEmailAndPassword(e,s).addOnCompleteListener(this,r->done(r.isSuccessful(),r.getException()));
    }
    /**
     * On success, render sees the new current user and shows the signed-in panel. On failure, the
     * Firebase exception's localized text is shown, or a generic prompt if there is no exception.
     */
    private void done(boolean ok,Exception error){ if(ok)render(); else message.setText("Sign-in failed: "+(error==null?"Please try again.":error.getLocalizedMessage()));}
}
