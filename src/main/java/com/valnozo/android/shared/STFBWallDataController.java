/*
 * Reads wall posts on demand from the JSON object the delegate holds, under the key "wallArr",
 * rather than caching them. Count, model and comment-count lookups each fetch that array again, so
 * they reflect the delegate's current data. Every lookup turns missing data or a JSON error into a
 * neutral result: 0, null or "0". The separate list field and its add, remove and get methods do
 * not touch the JSON, and they need setList to be called first.
 */
package com.valnozo.android.shared;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class STFBWallDataController {

	STDelegate myDelegate;
	ArrayList<Object> list;

	public STFBWallDataController(STDelegate myDelegate) {
		super();
		this.myDelegate = myDelegate;
	}

	public ArrayList<Object> getList() {
		return list;
	}

	public void setList(ArrayList<Object> list) {
		this.list = list;
	}

	public STDelegate getMyDelegate() {
		return myDelegate;
	}

	public void setMyDelegate(STDelegate myDelegate) {
		this.myDelegate = myDelegate;
	}

	public int countOfList(){
		int count = 0;
		if(myDelegate != null){
			try{
				// A null wall object or a missing "wallArr" throws into the catch, and the count
				// stays 0.
				JSONArray wallArr = myDelegate.getFacebookWallJSONData().getJSONArray("wallArr");
				if(wallArr != null)
					count = wallArr.length();
			}catch(Exception e){}
		}
		return count;
	}

	public STFBModel objectInListAtIndex(int theIndex){
		JSONObject wholeWall = myDelegate.getFacebookWallJSONData();
		JSONObject wallItem = null;
		try{
			if(wholeWall == null){
				return null;
			}else{
				if(countOfList() <= 0){
					return null;
				}else{
					JSONArray wallArr = myDelegate.getFacebookWallJSONData().getJSONArray("wallArr");
					if(wallArr == null){
						return null;
					}else{
						try{
							// An index outside the array is caught here, which leaves wallItem
							// null and makes the method return null.
							wallItem = wallArr.getJSONObject(theIndex);
						}catch(Exception e){/* do nothing */}
						if(wallItem == null){
							return null;
						}else{

							String fromFacebookUserId = "";
							String fromFacebookUser = "";
							// If "from" lacks a name or an id, the catch leaves both the name and
							// the id empty, so the model gets both of them or neither.
							try{
								JSONObject wallItemFrom= wallItem.getJSONObject("from");
								fromFacebookUser = wallItemFrom.getString("name");
								fromFacebookUserId = wallItemFrom.getString("id");
							}catch(Exception e){
								fromFacebookUser = "";
							}

							// Id, message and created_time are required; if one is missing, the
							// outer catch returns null.
							STFBModel model = new STFBModel(wallItem.getString("id"),wallItem.getString("message"),wallItem.getString("created_time"),fromFacebookUserId,fromFacebookUser);
							
							boolean thisIsReadOnly = false;
							
							try{
								String isThisWallPostReadOnly = wallItem.getString("ro");
								
								// Only the exact string "true" marks a post read-only; a missing
								// key leaves it writable.
								if(isThisWallPostReadOnly != null && isThisWallPostReadOnly.equals("true")){
									thisIsReadOnly = true;
								}
							}catch(Exception e){}
							
							model.setReadOnly(thisIsReadOnly);
							return model;
						}
					}
				}
			}
		}catch(Exception e){
			return null;
		}
	}

	public String commentCountForWallAtindex(int theIndex){
		if(myDelegate != null){
			String commentCount = "0";
			try{
				JSONArray wallArr = myDelegate.getFacebookWallJSONData().getJSONArray("wallArr");
				if(wallArr != null){
					JSONObject wallItem;
					wallItem = wallArr.getJSONObject(theIndex);
					// A post without a "comments" object, or one without an integer "count",
					// throws and keeps the default "0"; a count of 12 gives "12".
					JSONObject thisWallCommentObject = wallItem.getJSONObject("comments");
					if(thisWallCommentObject != null){
						int count = thisWallCommentObject.getInt("count");
						commentCount = ""+count;
					}
				}
			}catch(Exception e){}
			return commentCount;
		}else{
			return "0";
		}
	}

	public void removeDataAtIndex(int theIndex){
		list.remove(theIndex);
	}

	public void addFBData(STFBModel fbData){
		list.add(fbData);
	}

	public STFBModel getFBModelFromFBData(int theIndex){
		return (STFBModel)list.get(theIndex);
	}

}
