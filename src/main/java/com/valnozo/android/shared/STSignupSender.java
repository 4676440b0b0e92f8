/*
 * Background thread that registers a new member. It builds a request URL from brand, version and
 * language, the form values and connection details, fetches JSON with STUtils.getJSONFromUrl, and
 * on a reply with a "member" object saves the member's identity to secure preferences and the
 * shared STDelegate. Every path ends by posting one code to the handler: 1 success, 2 no reply, 3
 * failed reply without an errors array, 4 offline, 6 server errors joined into the bundle key
 * "msg". The handler must belong to the thread that should act on the result, which for STSignup
 * is the UI thread.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STSignupSender extends Thread {

  public boolean finished;
  private static final String TAG = "STSignupSender";
  private Activity parent;
  private Handler handler;
  private Context context;
  private String email;
  private String firstName;
  private String lastName;
  private String mobile;
  private String password;
  private STDelegate myDelegate;
  
  /**
   * A null password stays null; any other password is trimmed.
   */
  public STSignupSender(Activity parent, Handler handler, Context context, 
      String email, String firstName, String lastName,
      String mobile, String password) {
    this.parent = parent;
    this.handler = handler;
    this.context = context;
    this.myDelegate = STDelegate.getInstance(context);
    this.email = email;
    this.firstName = firstName;
    this.lastName = lastName;
    this.mobile = mobile;
    if (password != null) {
      this.password = password.trim();
    }
    finished = false;
  }

  
  public void run() {
    // Offline mode is checked again here, so a sender started directly still reports code 4
    // without network access.
    if (myDelegate.isWorkOffline()) {
      handler.sendEmptyMessage(4);
    } else {
      StringBuffer urlBuffer = new StringBuffer("");
      STNetworkInfo stNetworkInfo = new STNetworkInfo(context);
      urlBuffer.append(context.getString(R.string.SECURE_BASE_URL));
      urlBuffer.append("b=");
      urlBuffer.append(parent.getString(R.string.brand));
      urlBuffer.append("&sb=");
      urlBuffer.append(parent.getString(R.string.subbrand));
      urlBuffer.append("&v=");
      urlBuffer.append(parent.getString(R.string.version));
      String lang = Locale.getDefault().getLanguage();
      // The lang parameter is sent only for English or German; in any other locale it is left out.
      if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
        urlBuffer.append("&lang=");
        urlBuffer.append(lang);
      }
      urlBuffer.append("&a=06");
      urlBuffer.append("&enme=");
      // The email and password go through STUtils.encrypt before URL encoding. Any failure is
      // caught and logged, leaving the parameter empty while the request is still sent.
      try {
        urlBuffer.append(URLEncoder.encode(STUtils.encrypt(email), "utf-8"));
      } catch (Exception e) {
        STUtils.error(TAG, "Trouble appending to URL", e);
      }
      urlBuffer.append("&fn=");
      try {
        // The fn parameter carries the last name and gn the first name.
        urlBuffer.append(URLEncoder.encode(lastName, "utf-8"));
      } catch (UnsupportedEncodingException e) {
        STUtils.error(TAG, "Trouble appending to URL", e);
      }
      urlBuffer.append("&gn=");
      try {
        urlBuffer.append(URLEncoder.encode(firstName, "utf-8"));
      } catch (UnsupportedEncodingException e) {
        STUtils.error(TAG, "Trouble appending to URL", e);
      }
      urlBuffer.append("&mn=");
      try {
        urlBuffer.append(URLEncoder.encode(mobile, "utf-8"));
      } catch (UnsupportedEncodingException e) {
        STUtils.error(TAG, "Trouble appending to URL ", e);
      }
      urlBuffer.append("&enpw=");
      try {
        urlBuffer.append(URLEncoder.encode(STUtils.encrypt(password), "utf-8"));
      } catch (Exception e) {
        STUtils.error(TAG, "Trouble appending to URL", e);
      }
      // cx is PHONE_NETWORK on a mobile connection, otherwise WIFI on Wi-Fi, and left out when
      // neither applies; the mobile check comes first.
      if ((stNetworkInfo != null) && stNetworkInfo.isMobile()) {
        urlBuffer.append("&cx=");
        try {
          urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
        } catch (UnsupportedEncodingException e) {
          STUtils.error(TAG, "Error encoding PHONE_NETWORK", e);
        }
      } else if ((stNetworkInfo != null) && stNetworkInfo.isWifi()) {
        urlBuffer.append("&cx=");
        try {
          urlBuffer.append(URLEncoder.encode("WIFI", "utf-8"));
        } catch (UnsupportedEncodingException e) {
          STUtils.error(TAG, "Error encoding WIFI", e);
        }
      }
      // nn is added only when an operator name is available.
      if ((stNetworkInfo != null)
              && (stNetworkInfo.getNetworkOperatorName() != null)) {
        urlBuffer.append("&nn=");
        try {
          urlBuffer.append(URLEncoder.encode(stNetworkInfo
              .getNetworkOperatorName(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
          STUtils.error(TAG, "Error encoding Network Operator name: "
                  + stNetworkInfo.getNetworkOperatorName(), e);
        }
      }
      urlBuffer.append("&rand=");
      // The current time in milliseconds makes each URL different, so no cached reply is reused.
      urlBuffer.append((new Date()).getTime());
      boolean suceeded = true;
      // A null result means no usable reply and is reported as code 2.
      JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());
      if (jo == null) {
        handler.sendEmptyMessage(2);
      } else {
        JSONObject member = null;
        String jsonEmail = "";
        // Success depends only on a "member" object that has an "email" string; if either is
        // missing, the failure path below runs.
        try {
          member = jo.getJSONObject("member");
          jsonEmail = member.getString("email");
        } catch (Exception e) {
          suceeded = false;
          STUtils.error(TAG, "Trouble reading trips json", e);
        }
        if (suceeded) {
          try {
            // Errors while storing values are only logged and do not stop the success message.
            STUtils.setSecureStringPreference("ST_USER_EMAIL", jsonEmail, parent);
            myDelegate.setEmail(jsonEmail);
          } catch (Exception e1) {
            STUtils.error(TAG, "Trouble setting preference", e1);
          }
          try {
            // The id is stored as decimal text, for example 42 gives "42". The Facebook token and
            // user id are then read from keys ending in that id, such as "ST_FACEBOOK_TOKEN_42". A
            // JSONException, for example a missing "uuid", skips the rest of this block, but code
            // 1 is still sent.
            STUtils.setSecureStringPreference("ST_MEMBER_ID", "" + member.getLong("id"), parent);
            String uuid = member.getString("uuid");
            STUtils.debug(TAG, "uuid returned as " + uuid);
            myDelegate.setUuid(uuid);
            STUtils.setSecureStringPreference("ST_UUID", uuid, parent);
            myDelegate.setMemberJSON(member);
            myDelegate.setMemberIdString("" + member.getLong("id"));
            String fbToken = STUtils.getStringPreference("ST_FACEBOOK_TOKEN_" + myDelegate.getMemberIdString(), parent);
            myDelegate.setFacebookAccessToken(fbToken);
            String fbUserID = STUtils.getStringPreference("ST_FACEBOOK_USER_ID_" + myDelegate.getMemberIdString(), parent);
            myDelegate.setFacebookUserId(fbUserID);
            // Both flags default to false when the member JSON lacks them.
            boolean c2dmON = STUtils.getBoolFromJSON(member,"c2dmON", false);
            myDelegate.setC2dmEnabled(c2dmON);
            boolean canSendCommunityNotifications = STUtils.getBoolFromJSON(member,"canSendCommunityPush", false);
            myDelegate.setCanSendCommunityNotifications(canSendCommunityNotifications);
          } catch (JSONException e) {
            STUtils.error(TAG, "Trouble setting preference", e);
          }
          myDelegate.setMemberJSON(member);
          // A new member has no trips: drop those of whoever was signed in before.
          myDelegate.setTripsJSON(null);
          myDelegate.setCurrentTripId(null);
          // Saves the member JSON to memberData.txt, passing the returned email with it.
          STUtils.saveJSONToFile(member, "memberData.txt", jsonEmail, parent);
          handler.sendEmptyMessage(1);
        } else {
          // The readable entries of the "errors" array are joined with no separator, so ["Email
          // taken","Bad mobile"] becomes "Email takenBad mobile", and sent as code 6. Entries that
          // can't be read are skipped; with no array at all, code 3 is sent.
          JSONArray errors = null;
          try {
            errors = jo.getJSONArray("errors");
          } catch (JSONException ex) {
            // no errors array in the response
          }
          if (errors != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < errors.length(); i++) {
              try {
                sb.append(errors.get(i).toString());
              } catch (JSONException e) {
                // skip entries that cannot be read
              }
            }
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("msg",sb.toString());
            msg.setData(data);
            msg.what = 6;
            handler.sendMessage(msg);
          } else {
            handler.sendEmptyMessage(3);
          }
        }
      }
    }
  }
}
