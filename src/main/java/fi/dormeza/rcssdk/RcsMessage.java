/*
 * Wraps one native message handle and reads its fields through native calls keyed by that handle.
 * The database id and type are read once in the constructor, the own flag and sender are cached on
 * first use, and everything else is read afresh on each call. Native ints become enums by indexing
 * values(), so native codes must match the declared order. Lookups return null when the native
 * search gives handle 0. Actions report success as a non-negative native result, and file-transfer
 * actions sit in the inner ft object, which uses the outer handle.
 */
package fi.dormeza.rcssdk;

public class RcsMessage {

    // DEBUG stuff
    private final static String DTAG = "RcsMessage";
	
	public enum ChatEventType {
		RCS_CHAT_EVENT_INVITE,
		RCS_CHAT_EVENT_REINVITE,
		RCS_CHAT_EVENT_ADD,
		RCS_CHAT_EVENT_JOIN,
		RCS_CHAT_EVENT_LEAVE,
		RCS_CHAT_EVENT_ACCEPT,
		RCS_CHAT_EVENT_REJECT,
		RCS_CHAT_EVENT_SUBJECT
	};
	
	public enum MessageFileType {
		RCS_MESSAGE_FILE_TYPE_GENERIC,
		RCS_MESSAGE_FILE_TYPE_IMAGE,
		RCS_MESSAGE_FILE_TYPE_VIDEO,
		RCS_MESSAGE_FILE_TYPE_AUDIO
	};
	
	public enum MessageLogState {
		RCS_LOG_STATE_OUTGOING,
		RCS_LOG_STATE_INCOMING,
		RCS_LOG_STATE_MISSED,
		RCS_LOG_STATE_REJECTED,
		RCS_LOG_STATE_BUSY,
		RCS_LOG_STATE_FAILED,
		RCS_LOG_STATE_CANCELLED,
		RCS_LOG_STATE_UNANSWERED
	};
	
	public enum MessageTransferState {
		RCS_FT_STATE_UNKNOWN,
		RCS_FT_STATE_NEED_SIZE_CONFIMATION,
		RCS_FT_STATE_NEED_ACCEPTANCE,
		RCS_FT_STATE_READY_FOR_SENDING,
		RCS_FT_STATE_PENDING,
		RCS_FT_STATE_IN_PROGRESS,
		RCS_FT_STATE_UPLOADED,
		RCS_FT_STATE_COMPLETED,
		RCS_FT_STATE_CANCELLED,
		RCS_FT_STATE_REJECTED,
		RCS_FT_STATE_FAILED
	};
	
	public enum MessageSendingState {
		RCS_MESSAGE_STATE_UNSENT,
		RCS_MESSAGE_STATE_PENDING,
		RCS_MESSAGE_STATE_SENT,
		RCS_MESSAGE_STATE_DELIVERED,
		RCS_MESSAGE_STATE_DISPLAYED,
		RCS_MESSAGE_STATE_FAILED
	};
	
	public enum MessageType {
		RCS_MESSAGE_TYPE_TEXT,
		RCS_MESSAGE_TYPE_CALL,
		RCS_MESSAGE_TYPE_FILE,
		RCS_MESSAGE_TYPE_IMAGE_SHARE,
		RCS_MESSAGE_TYPE_LOCATION,
        RCS_MESSAGE_TYPE_VOICE,
		RCS_MESSAGE_TYPE_CHAT_EVENT
	};

    /**
     * Null means not yet known; set by isOwn() or, for received messages, by getSender().
     */
    private Boolean isOwn = null;
    
	/**
	 * Stays null for own messages; once a non-null value is read it is reused.
	 */
	private String sender = null;

	private final long handler;
	private final long dbId;
	private final MessageType type;
	
	/**
	 * Reads dbId and type eagerly; the handle is not checked for 0 here, only in the lookup
	 * factories.
	 */
	RcsMessage(long handler) {
		this.handler = handler;
		this.dbId = rcsGetDbId(this.handler);
		this.type = MessageType.values()[rcsGetType(handler)];
	}

	/**
	 * Returns null rather than a wrapper when the native lookup finds nothing (handle 0);
	 * messageInDatabase follows the same rule.
	 */
	static RcsMessage messageInConversation(long conversationHandler, long dbId) {
	    long handler = rcsFindMsgInConversation(conversationHandler, dbId);
	    return handler != 0 ? new RcsMessage(handler) : null;
	}

	static RcsMessage messageInDatabase(long databaseHandler, long dbId) {
        long handler = rcsFindMsgInDb(databaseHandler, dbId);
        return handler != 0 ? new RcsMessage(handler) : null;
	}

    static RcsMessage messageWithHandler(long handler) {
        return new RcsMessage(handler);
    }

	private static native long rcsFindMsgInConversation(long handler, long dbId);
    private static native long rcsFindMsgInDb(long handler, long dbId);
    
    private native long rcsGetDbId(long handler);
    public long dbId() {
    	return dbId;
    }
    
	private native int rcsDelete(long handler); /* delete message from database */
	private native int rcsResend(long handler); /* resend message/file to the original recepient */

	private native int rcsForward(long handler, long conversationHandler); /* resend message/file to another conversation <- target */
	
	private native boolean rcsIsOwn(long handler); /* is the message a sent message? */

	private native long rcsFileSize(long handler);

	private native int rcsFtAccept(long handler);
	private native int rcsFtCancel(long handler);
	private native int rcsFtReject(long handler);
	private native int rcsFtReload(long handler); /* retries failed upload/download */
	
	private native void rcsFtConfirm (long handler, boolean accept);
	
	private native String rcsGetBody(long handler); /* get text message sent */
	private native String rcsGetFilename (long handler); /* name of the file */
	private native String rcsGetLocationAddress(long handler);
	

	private native int  rcsGetChatEventType (long handler); /* get chatevent, -1 if none */
	private native int  rcsGetFileType (long handler); /* get file type */
	private native int  rcsGetLogState (long handler); /* check log state */
	
	private native int  rcsGetTransferState (long handler); /* get filetransfer state */
	private native int rcsGetType (long handler);
	private native int rcsGetSendingState (long handler);
	
	private native boolean rcsIsUnread(long handler);

	private native int rcsGetDuration (long handler);

	private native long rcsGetTime (long handler);
	public long getTime() {
	    // Native time is in seconds; multiplying by 1000 gives milliseconds, so 60 becomes 60000.
	    return rcsGetTime(handler) * 1000;
	}
	
	private native String rcsGetSender (long handler);
	
	private native double rcsGetLocationLatitude(long handler);
	private native double rcsGetLocationLongitude(long handler);

    private native void rcsSetDisplayed(long handler);
    public void setDisplayed() {
    	rcsSetDisplayed(handler);
    }
    
    public boolean delete() {
    	// A negative native result is a failure; 0 and above count as success, the same rule
    	// resend and forward use.
    	return rcsDelete(handler) >= 0;
    }

    public boolean resend() {
        return rcsResend(handler) >= 0;
    }

    public boolean forward(RcsConversation conversation) {
    	// The target conversation's handler is passed as the destination.
    	return rcsForward(handler, conversation.getHandler()) >= 0; 
    }

    
    public boolean isOwn() {
    	// Asks the native side once, then returns the cached value on later calls.
    	if (isOwn == null) {
    		isOwn = rcsIsOwn(handler);
    	}
    	return isOwn;
	}

    public boolean isUnread() {
    	// Not cached: each call asks the native side.
    	return rcsIsUnread(handler);
	}

	public boolean isFileTransfer() {
		MessageType type = getType();
		return type == MessageType.RCS_MESSAGE_TYPE_FILE
           || type == MessageType.RCS_MESSAGE_TYPE_IMAGE_SHARE
           || type == MessageType.RCS_MESSAGE_TYPE_VOICE;
	}

    /**
     * If isOwn is still unknown, a non-null sender (a received message has one) sets isOwn to
     * false without asking the native side, and a later isOwn() returns that cached value.
     */
    public String getSender() {
    	if (isOwn == null) {
    		sender = rcsGetSender(handler);
    		if (sender != null) {
    			isOwn = false;
    		}
    	} 
    	else if (!isOwn && sender == null) {
    		sender = rcsGetSender(handler);
    	}
    	return sender;
    }
    
    public MessageType getType() {
    	return type;
    }
    
    public MessageSendingState getSendingState() {
    	// Like the other enum getters, a native code outside the enum's range throws
    	// ArrayIndexOutOfBoundsException.
    	return MessageSendingState.values()[rcsGetSendingState(handler)];
    }

    public String getBody() {
    	return rcsGetBody(handler);
    }
    
    public MessageTransferState getFileTransferState() {
    	return MessageTransferState.values()[rcsGetTransferState(handler)];
    }
    
    public MessageFileType getFileType() {
    	return MessageFileType.values()[rcsGetFileType(handler)];
    }

    public String getFileName() {
    	return rcsGetFilename(handler);
    }
    
    public double getLatitude() {
    	return rcsGetLocationLatitude(handler);
    }
    
    public double getLongitude() {
    	return rcsGetLocationLongitude(handler);
    }
    
    public String getLocationAddress() {
    	return rcsGetLocationAddress(handler);
    }
    
    public int getDuration() {
    	return rcsGetDuration(handler);
    }
    
    public MessageLogState getLogState() {
    	return MessageLogState.values()[rcsGetLogState(handler)];
    }
    
    public ChatEventType getChatEventType() {
    	int ret = rcsGetChatEventType(handler);
    	// A native -1 means the message carries no chat event and maps to null; any other code
    	// indexes values().
    	return ret != -1 ? ChatEventType.values()[ret] : null;
    }
    
    /**
     * Non-static, so every call uses the enclosing message's handle; progress is Java-only state,
     * set and read by callers and never sent to native code.
     */
    public class RcsMessageFileTransfer {
    	
    	private int progress = 0;
    	
    	private RcsMessageFileTransfer() {
    		
    	}
    	
    	public int getProgress() {
    		return progress;
    	}
    	
    	public long getSize() {
    		return rcsFileSize(handler);
    	}
    	
    	public boolean cancel() {
    	    return rcsFtCancel(handler) >= 0;
    	}
    	
    	public boolean reject() {
    	    return rcsFtReject(handler) >= 0;
    	}
    	
    	public boolean reload() {
    	    return rcsFtReload(handler) >= 0;
    	}
    	
    	public boolean accept() {
    	    return rcsFtAccept(handler) >= 0;
    	}
    	
    	public void confirmSize(boolean  accept) {
    	    rcsFtConfirm(handler, accept);
    	}
    	
    	public void setProgress(int progress) {
    		this.progress = progress;
    	}
    }
    
    /**
     * Created with each message, giving one transfer view per message object.
     */
    public RcsMessageFileTransfer ft = new RcsMessageFileTransfer();
    
    
	
}
