/*
 * Plain holder for one wall message: its id, text and date string, the posting member's id and
 * name, and one boolean flag. The readOnly accessors and the wall-post-deleted accessors read and
 * write that same flag.
 */
package com.valnozo.android.shared;

public class STFBModel {
	/**
	 * False until set, since the constructor leaves it alone. Marking a post deleted therefore
	 * also makes it read-only, and the reverse holds too.
	 */
	boolean readOnly;
	/**
	 * The fields are package-private, so code in the same package can read or change them without
	 * the accessors.
	 */
	String messageId;
	String fbMessage;
	String fbDate;
	String fbMemberId;
	String fbMemberName;

	public STFBModel(String messageId, String fbMessage, String fbDate,
			String fbMemberId, String fbMemberName) {
			this.messageId = messageId;
			this.fbMessage = fbMessage;
			this.fbDate = fbDate;
			this.fbMemberId = fbMemberId;
			this.fbMemberName = fbMemberName;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getFbMessage() {
		return fbMessage;
	}

	public void setFbMessage(String fbMessage) {
		this.fbMessage = fbMessage;
	}

	public String getFbDate() {
		return fbDate;
	}

	public void setFbDate(String fbDate) {
		this.fbDate = fbDate;
	}

	public String getFbMemberId() {
		return fbMemberId;
	}

	public void setFbMemberId(String fbMemberId) {
		this.fbMemberId = fbMemberId;
	}

	public String getFbMemberName() {
		return fbMemberName;
	}

	public void setFbMemberName(String fbMemberName) {
		this.fbMemberName = fbMemberName;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	public boolean isWallPostDeleted() {
		return this.readOnly;
	}
	
	public void setIsWallPostDeleted(boolean isPostDeleted) {
		this.readOnly = isPostDeleted;
	}
}
