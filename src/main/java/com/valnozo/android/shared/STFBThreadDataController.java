/*
 * Reads the comment thread of one wall post out of the delegate's Facebook wall JSON. The post is
 * wallArr[facebookWallIdx], and its comments are that post's comments.data array. countOfList
 * gives the number of comments, parentObject turns the post into an STFBModel, and
 * objectInListAtIndex does the same for one comment. Broken structure gives 0 or null instead of
 * an exception. Missing text fields become "". The post's "ro" flag is copied onto the post model
 * and onto every comment model.
 */
package com.valnozo.android.shared;

import org.json.JSONArray;
import org.json.JSONObject;

public class STFBThreadDataController {

	/**
	 * Only reachable through getList/setList; the methods below read the delegate's JSON directly.
	 */
	JSONArray list;
	STDelegate myDelegate;

	public STFBThreadDataController(final STDelegate myDelegate) {
		this.myDelegate = myDelegate;
	}

	public JSONArray getList() {
		return this.list;
	}

	public void setList(final JSONArray list) {
		this.list = list;
	}

	public STDelegate getMyDelegate() {
		return this.myDelegate;
	}

	public void setMyDelegate(final STDelegate myDelegate) {
		this.myDelegate = myDelegate;
	}

	/**
	 * Counts comments on the selected post. For example, if wallArr has three posts, the index is
	 * 1 and post 1's comments.data holds 5 entries, the result is 5. A null delegate gives 0. Any
	 * missing key or bad index throws inside the try, and the count also stays 0.
	 */
	public int countOfList() {
		int len = 0;
		if (this.myDelegate != null) {
			try {
				JSONArray theJSONArr = null;
				theJSONArr = this.myDelegate.getFacebookWallJSONData()
						.getJSONArray("wallArr");
				if (theJSONArr != null) {
					final JSONObject wallPost = theJSONArr
							.getJSONObject(this.myDelegate
									.getFacebookWallIdx());
					if (wallPost != null) {
						JSONObject commentsDictObj = null;
						commentsDictObj = wallPost.getJSONObject("comments");
						if (commentsDictObj != null) {
							JSONArray dataArr = null;
							dataArr = commentsDictObj.getJSONArray("data");
							if (dataArr != null) {
								len = dataArr.length();
							}
						}
					}
				}
			} catch (final Exception ex) {
				// Do nothing
			}
		}
		return len;
	}

	/**
	 * Returns null when the wall data is null, or when the lookup of wallArr or of the indexed
	 * post throws.
	 */
	public STFBModel parentObject() {
		final JSONObject facebookWallJSONData = this.myDelegate
				.getFacebookWallJSONData();
		JSONArray theJSONArr = null;
		JSONObject wallPost = null;

		try {
			if (facebookWallJSONData == null) {
			} else {

				theJSONArr = this.myDelegate.getFacebookWallJSONData()
						.getJSONArray("wallArr");
				if (theJSONArr == null) {
				} else {
					wallPost = theJSONArr.getJSONObject(this.myDelegate
							.getFacebookWallIdx());

					String isThisWallPostReadOnly = null;
					try {
						isThisWallPostReadOnly = wallPost.getString("ro");
					} catch (final Exception ex) {

					}
					boolean thisIsReadOnly = false;
					// Read-only only when "ro" reads exactly "true"; a missing key leaves it
					// false.
					if ((isThisWallPostReadOnly != null)
							&& isThisWallPostReadOnly.equals("true")) {
						thisIsReadOnly = true;
					}

					String fromFacebookUser;
					String fromFacebookUserId = "";
					// The name and id are read in one try, so a missing "from", "name" or "id"
					// blanks both. For example, a name present with no id still gives name "" and
					// id "".
					try {
						final JSONObject fromFBUser = wallPost
								.getJSONObject("from");
						fromFacebookUser = fromFBUser.getString("name");
						fromFacebookUserId = fromFBUser.getString("id");
					} catch (final Exception ex) {
						fromFacebookUser = "";
					}

					String facebookStatusId;
					try {
						facebookStatusId = wallPost.getString("id");
					} catch (final Exception ex) {
						facebookStatusId = "";
					}

					String aMessage;
					try {
						aMessage = wallPost.getString("message");
					} catch (final Exception ex) {
						aMessage = "";
					}

					String createdTime;
					try {
						createdTime = wallPost.getString("created_time");
					} catch (final Exception ex) {
						createdTime = "";
					}

					// Constructor order: post id, message, created time, sender id, sender name.
					final STFBModel postObject = new STFBModel(
							facebookStatusId, aMessage, createdTime,
							fromFacebookUserId, fromFacebookUser);
					postObject.setReadOnly(thisIsReadOnly);
					return postObject;
				}
			}
		} catch (final Exception ex) {
			// oops caught an error
		}

		return null;
	}

	/**
	 * theIndex is a position in the selected post's comments.data, so 0 is the first comment.
	 * Anything that throws, including an index outside the array, ends in the outer catch and
	 * returns null.
	 */
	public STFBModel objectInListAtIndex(final int theIndex) {
		final JSONObject facebookWallJSONData = this.myDelegate
				.getFacebookWallJSONData();
		JSONArray theJSONArr = null;
		JSONObject wallPost = null;
		JSONObject commentsDictObj = null;
		JSONArray dataArr = null;
		JSONObject aCommentObj = null;

		try {

			if (facebookWallJSONData != null) {

				// Set theJSONArr to point to wallArr in the JSONData
				try {
					// The inner try turns a missing "wallArr" into a null array, which skips
					// everything below and returns null.
					theJSONArr = this.myDelegate.getFacebookWallJSONData()
							.getJSONArray("wallArr");
				} catch (final Exception ex) {

				}
				if (theJSONArr != null) {

					// Set wallPost to point to the relevant item in the wall
					// array
					wallPost = theJSONArr.getJSONObject(this.myDelegate
							.getFacebookWallIdx());

					String isThisWallPostReadOnly = null;
					try {
						isThisWallPostReadOnly = wallPost.getString("ro");
					} catch (final Exception ex) {

					}
					// The comment inherits the parent post's read-only flag; a comment's own "ro"
					// is never read.
					boolean thisIsReadOnly = false;
					if ((isThisWallPostReadOnly != null)
							&& isThisWallPostReadOnly.equals("true")) {
						thisIsReadOnly = true;
					}

					// Set commentsDictObj to point to the comments item in
					// that object
					try {
						commentsDictObj = wallPost.getJSONObject("comments");
					} catch (final Exception ex) {

					}
					if (commentsDictObj != null) {
						// Set dataArr to point to the data item in comments
						// obj
						try {
							dataArr = commentsDictObj.getJSONArray("data");
						} catch (final Exception ex) {

						}
						if (dataArr != null) {

							// Set aCommentObj to point to relevant item in the
							// dataArr
							aCommentObj = dataArr.getJSONObject(theIndex);
							if (aCommentObj != null) {

								String fromFacebookUser;
								String fromFacebookUserId = "";
								try {
									// As in parentObject, a missing "from", "name" or "id" leaves
									// both sender fields "".
									final JSONObject fromFBUser = aCommentObj
											.getJSONObject("from");
									fromFacebookUser = fromFBUser
											.getString("name");

									fromFacebookUserId = fromFBUser
											.getString("id");
								} catch (final Exception ex) {
									fromFacebookUser = "";
								}

								String facebookStatusId;
								try {
									facebookStatusId = aCommentObj
											.getString("id");
								} catch (final Exception ex) {
									facebookStatusId = "";
								}

								String aMessage;
								try {
									aMessage = aCommentObj.getString("message");
								} catch (final Exception ex) {
									aMessage = "";
								}

								String createdTime;
								try {
									createdTime = aCommentObj
											.getString("created_time");
								} catch (final Exception ex) {
									createdTime = "";
								}

								final STFBModel theObj = new STFBModel(
										facebookStatusId, aMessage,
										createdTime, fromFacebookUserId,
										fromFacebookUser);
								theObj.setReadOnly(thisIsReadOnly);

								return theObj;
							}

						}

					}

				}

			}

		} catch (final Exception ex) {
		}

		return null;
	}

}
