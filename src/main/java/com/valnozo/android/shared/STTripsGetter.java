/*
 * Runs on a background thread to fetch trip data. It builds one request URL from string resources,
 * the locale, encrypted credentials, the trip id and the network type, then fetches JSON from that
 * URL and reports the outcome to the caller's Handler. When tr is set, the reply's member and
 * trips are copied into the shared STDelegate, into preferences and into local files. Otherwise
 * the reply's home object is stored and the next flight is picked out of it. The codes sent are 1
 * for success, 2 when no JSON came back, 3 when required keys are missing, 4 when working offline,
 * and 6 with the first server error in a Bundle under error.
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

/**
 * Each instance performs one request: the constructor fixes every field and run() only reads them.
 */
public class STTripsGetter extends Thread {
    private static String TAG = "STTripsGetter";
    private Activity parent;
	private STDelegate myDelegate;
	private Context context;
	private Handler handler;
	private String email;
	private String password;
	/**
	 * True appends tr=true to the URL and expects a member-and-trips reply; false expects a home
	 * reply for tripId.
	 */
	private boolean tr = false;
	/**
	 * Appended unencoded after t=, so a null id is written as the text null. In the home branch it
	 * also names the stored file and the ST_CURRENT_TRIP_ID preference.
	 */
	private String tripId = null;
	
	public STTripsGetter(Activity parent, Handler handler, Context contextIn, String emailIn, String pwd, boolean trIn, String tripIdIn) {
		this.parent = parent;
		this.handler = handler;
		this.context = contextIn;
		this.email = emailIn;
		// A null pwd leaves password null. run() then sends the member id instead of an encrypted
		// password, and the URL may be logged.
		if (pwd != null) {
		    this.password = pwd.trim();
		}
		this.tr = trIn;
		this.tripId = tripIdIn;
		
		// Shared delegate for the member's state: run() reads credentials from it and writes the
		// reply back into it.
		myDelegate = STDelegate.getInstance(context);
	}
	

	@Override
    public void run() {
		//	see if we are working offline
		final boolean workOffline = myDelegate.isWorkOffline();
		// Offline mode skips the network and reports code 4 without building any URL.
		if (workOffline) {
			//	just send the message immediately
			handler.sendEmptyMessage(4);
		} else {
			StringBuffer myURLBUffer = new StringBuffer("");

			STNetworkInfo stNetworkInfo = new STNetworkInfo(context);
			
			if (myDelegate != null) {
				if (myDelegate.getEmail() != null) {
					STUtils.debug(TAG, myDelegate.getEmail());					
				} else {
					STUtils.debug(TAG, "email is null");					
				}
			} else {
				STUtils.debug(TAG, "myDelegate is null");
			}
	        
	        // Parameters are appended as key=value pairs in a fixed order, and values taken from
	        // resources are added unencoded.
	        myURLBUffer.append(context.getString(R.string.SECURE_BASE_URL));
	        myURLBUffer.append("b=");
	        myURLBUffer.append(parent.getString(R.string.brand));
	        myURLBUffer.append("&sb=");
	        myURLBUffer.append(parent.getString(R.string.subbrand));
	        myURLBUffer.append("&v=");
	        myURLBUffer.append(parent.getString(R.string.version));
	        myURLBUffer.append("&showFB=true");

	        String language = Locale.getDefault().getLanguage();
	        // Only English and German are passed on; for any other locale, such as fr, the lang
	        // parameter is omitted.
	        if (language.equalsIgnoreCase("en") || language.equalsIgnoreCase("de")) {
	            myURLBUffer.append("&lang=");
	            myURLBUffer.append(language);
	        }
	        myURLBUffer.append("&a=16");
	
	        //	now the email
	        myURLBUffer.append("&enme=");
	        try {
	        	// The constructor's email takes priority, and the delegate's stored email is used
	        	// when it is null. Any exception is only logged, which leaves enme= empty while
	        	// the request is still sent.
	        	if (email == null) {
	                myURLBUffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()),"utf-8"));	        		
	        	} else {
	                myURLBUffer.append(URLEncoder.encode(STUtils.encrypt(email),"utf-8"));
	        	}
	        } catch (Exception e) {
	        	STUtils.error(TAG, "handleButtonClicked", e);
	        }
	        // enuuid is added only once the delegate holds a uuid, which a tr reply stores further
	        // down.
	        if (myDelegate.getUuid() != null) {
	            myURLBUffer.append("&enuuid=");
	            try {
	                myURLBUffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()),"utf-8"));
	            } catch (Exception e) {
	            	STUtils.error(TAG, "handleButtonClicked", e);
	            }        	
	        }
	        //	if the password is still set up from the call then pass that in
	        //	otherwise use the member id
	        try {
	        	// Exactly one of m (plain member id) or enpw (encrypted password) is sent,
	        	// depending on whether a password reached the constructor.
	        	if (password == null) {
			        myURLBUffer.append("&m="); 
			        myURLBUffer.append(URLEncoder.encode(myDelegate.getMemberIdString(),"utf-8"));	        		
	        	} else {
			        myURLBUffer.append("&enpw="); 
			        myURLBUffer.append(URLEncoder.encode(STUtils.encrypt(password),"utf-8"));
	        	}
	        } catch (Exception e) {
	        	STUtils.error(TAG, "handleButtonClicked", e);
	        }
	        
	        //	now the trip id
	        myURLBUffer.append("&t=");
	        myURLBUffer.append(tripId);
	        
	        if (tr) {
	        	myURLBUffer.append("&tr=true");
	        }
	        
			// Mobile is tested before Wi-Fi, so a connection reporting both is sent as
			// PHONE_NETWORK; when neither applies, cx is left out.
			if (stNetworkInfo != null && stNetworkInfo.isMobile()) {
		        myURLBUffer.append("&cx=");
		        try {
		        	myURLBUffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
		        } catch (UnsupportedEncodingException e) {
		        	STUtils.error(TAG, "Error encoding PHONE_NETWORK", e);
		        }				
			} else if (stNetworkInfo != null && stNetworkInfo.isWifi()) {
                myURLBUffer.append("&cx=");
                try {
                    myURLBUffer.append(URLEncoder.encode("WIFI", "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    STUtils.error(TAG, "Error encoding WIFI", e);
                }               
            }
			
			//	send operator name
            if (stNetworkInfo != null && stNetworkInfo.getNetworkOperatorName() != null) {
                myURLBUffer.append("&nn=");
                try {
                    myURLBUffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName(), e);                
                }
            }
	
			//	time stamp just to make sure the url is unique
	        myURLBUffer.append("&rand=");
	        // Milliseconds since the epoch, so two calls even a moment apart produce different
	        // URLs.
	        myURLBUffer.append((new Date()).getTime());
	        
	        boolean suceeded = true;
	        
	        //	the url carries the encrypted password when one is given, so only log it otherwise
	        if (password == null) {
	            STUtils.debug(TAG, myURLBUffer.toString());
	        }
	            
		    //  get the data from the server
			JSONObject jo = STUtils.getJSONFromUrl(myURLBUffer.toString());
			
			// A null result from the fetch is reported as code 2, and nothing is stored.
			if (jo == null) {
				handler.sendEmptyMessage(2);
			} else {
				if (tr) {
					//	check the errors
				    JSONArray errors = STUtils.getArrayFromJSON(jo, "errors");
				    // A non-empty errors array stops all processing. Only its first entry is
				    // forwarded with code 6, and an empty string is sent instead if that entry
				    // cannot be read.
				    if (errors != null && errors.length() > 0) {
						Message msg = new Message();
						Bundle data = new Bundle();
						try {
							data.putString("error", (String)errors.get(0));
						} catch (JSONException e) {
							data.putString("error", "");
						}
						msg.setData(data);
						msg.what = 6;
						
						handler.sendMessage(msg);
				    } else {
				        JSONObject member;
				        String jsonEmail;
				        JSONArray trips;
					    // member, its email and trips are all required; if any is missing the
					    // handler gets code 3 and nothing is saved.
					    try {
				            member = jo.getJSONObject("member");				    	
					    	//	do the member
				            jsonEmail = member.getString("email");
				            trips = jo.getJSONArray("trips");
				            if (!suceeded) {
				                return;
				            }
				        } catch (Exception e) {
				            handler.sendEmptyMessage(3);
				            return;
				        }
				            
			            //	get the uuid from the member object
						try {
							String jsonUuid = member.getString("uuid");
							STUtils.debug(TAG, "uuid returned as " + jsonUuid);
							if (jsonUuid != null) {
								myDelegate.setUuid(jsonUuid);
								STUtils.setSecureStringPreference("ST_UUID", jsonUuid, parent);
							}
						} catch (Exception e) {}
			            
			            //	save the email
			            try {
			                STUtils.setSecureStringPreference("ST_USER_EMAIL", jsonEmail, parent);
			                myDelegate.setEmail(jsonEmail);
			            } catch (Exception e) {
			            }
			            //  member id
		                try {
	                		// The id must be stored before the fbat/fbui preferences below,
	                		// because their keys are built from getMemberIdString(); for example,
	                		// id 42 gives ST_FACEBOOK_TOKEN_42.
	                		STUtils.setSecureStringPreference("ST_MEMBER_ID", (member.getLong("id") + ""), parent);
	                		myDelegate.setMemberIdString((member.getLong("id") + ""));
		                } catch (JSONException e) {}
		                
			            // Both flags default to false when absent, so a reply without them turns
			            // the feature off rather than keeping the old setting.
			            boolean c2dmON = STUtils.getBoolFromJSON(member, "c2dmON", false);
			            myDelegate.setC2dmEnabled(c2dmON);
		                boolean canSendCommunityNotifications = STUtils.getBoolFromJSON(member, "canSendCommunityPush", false);
		                myDelegate.setCanSendCommunityNotifications(canSendCommunityNotifications);
		                
		                //	facebook details
		                String fbat = STUtils.getStringFromJSON(member, "fbat", null);
		                myDelegate.setFacebookAccessToken(fbat);
		                STUtils.setStringPreference("ST_FACEBOOK_TOKEN_" + myDelegate.getMemberIdString(), fbat, parent);
		                String fbui = STUtils.getStringFromJSON(member, "fbui", null);
		                myDelegate.setFacebookUserId(fbui);
		                STUtils.setStringPreference("ST_FACEBOOK_USER_ID_" + myDelegate.getMemberIdString(), fbui, parent);
			            
						//	member
			            myDelegate.setMemberJSON(member);
						// Keyed by the email from the reply, not the one sent in the request.
						STUtils.saveJSONToFile(member, "memberData.txt", jsonEmail, parent);
						
						//	trips
						myDelegate.setTripsJSON(trips);
						// The trips array is wrapped in an object under trips before saving. The
						// file is keyed by the delegate's email, which was just set from the
						// reply.
						JSONObject joTrips = new JSONObject();
						try {
							joTrips.put("trips", trips);
							myDelegate.setTripsJSON(trips);
							STUtils.saveJSONToFile(joTrips, "tripsData.txt", myDelegate.getEmail(), parent);
						} catch (JSONException e) {
							STUtils.error(TAG, "problem adding trip", e);
						}

						// Success is reported even when the optional saves above failed.
						handler.sendEmptyMessage(1);
					}
				} else {		    
					try {
						// getJSONObject throws when home is absent; the catch below then reports
						// code 3.
						JSONObject homeObj = jo.getJSONObject("home");
						if (homeObj != null) {
		                    // The trip becomes current before its data is stored. The whole reply,
		                    // not just home, is saved under the email plus trip id; for example,
		                    // email e and trip 7 give e_7.
		                    myDelegate.setCurrentTripId(tripId);
		                    STUtils.setStringPreference("ST_CURRENT_TRIP_ID", tripId, parent);
		                    //  set the home data
		                    myDelegate.setHomeJSON(jo, parent);
		                    //  set the last time the home data was updated
		                    myDelegate.setUpdatedTime("homeData.txt_" + tripId);                            
		                    //  now save the json to a local file
		                    //  put the trip id in the file name
		                    STUtils.saveJSONToFile(jo, "homeData.txt", myDelegate.getEmail() + "_" + tripId, parent);

		                    myDelegate.setEventsURL(STUtils.getStringFromJSON(homeObj, "eventsURL", null));
		                    
	                        //  find out whether the itinerary has flights or not
                            try {
                                // Only the exact string false marks the trip as having no flights;
                                // a missing key or any other value counts as having flights.
                                String hasFlights = homeObj.getString("hasFlights");

                                if (hasFlights != null && hasFlights.equals("false")) {
                                    myDelegate.setCurrentTripHasFlights(false);
                                } else {
                                    myDelegate.setCurrentTripHasFlights(true);
                                }
				            } catch (Exception e) {
                                myDelegate.setCurrentTripHasFlights(true);
				            }
		                    
		                    boolean foundCurrentFlight = false;
		                    //  find the next flight
		                    //  it might be the top item
                            try {
	                            // The top item wins when its type is bt_flight. If no flight is
	                            // found here or in bottoms, the previously stored current flight
	                            // is left unchanged.
	                            JSONObject jObject = homeObj.getJSONObject("top");
                                if (jObject != null) {
                                    String type = STUtils.getStringFromJSON(jObject, "type", "");
	                                if (type.equals("bt_flight")) {
	                                    myDelegate.setCurrentFlightJSON(jObject);
	                                    foundCurrentFlight = true;
	                                }                                           
                                }
				            } catch (Exception e) {}
		                    
			            	//	otherwise look through the bottoms for the next flight
		                    if (!foundCurrentFlight) {
			                    JSONArray bottoms = null;
			                    try {
				                    bottoms = homeObj.getJSONArray("bottoms");
				            	} catch (Exception e) {
				            	}
			
			                    // Bottoms are scanned in order and the first bt_flight entry wins;
			                    // for example, hotel, flight, flight picks index 1.
			                    if (bottoms != null) {
			                    	if (bottoms.length() > 0) {
					                    JSONObject jObject = null;
					                    
					                    int count = -1;
					                    
					                    for (int i=0; i<bottoms.length(); i++) {
					                    	count++;		                    	
						                    // Entries that are not objects, or that have no type,
						                    // are skipped without ending the scan.
						                    try {
							                    jObject = bottoms.getJSONObject(i);
							            	} catch (Exception e) {
							            		jObject = null;
							            	}
							                    
						                    if (jObject != null) {
							                
						    	                String type = null;
						                        try {
						    	                    type = jObject.getString("type");
						                        } catch (Exception e) {
						                            type = null;
						                        }
						    	                    	
						                    	if (type != null) {
							                        if (type.equals("bt_flight")) {
							                            //  keep the JSON for later
							                            myDelegate.setCurrentFlightJSON(jObject);
						                                break;
							                        }
						                    	}
						                    }
					                    }
			                    	}
			                    }
		                    }
						
						}
				        // Reached whether or not a flight was found, so code 1 only means the home
				        // object was present.
				        handler.sendEmptyMessage(1);
					} catch (JSONException e) {
						handler.sendEmptyMessage(3);
						return;
					}
				}
			}
		}

	}
}
