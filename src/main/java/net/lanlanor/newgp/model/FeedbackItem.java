/*
 * Holds one feedback case exactly as the constructor receives it. There are no setters, so a
 * changed status means building a new item. The create time stays as text and is never parsed.
 */
package net.lanlanor.newgp.model;

/**
 * One feedback case as stored on the phone. Status 1 means the service has answered and the user
 * has not read the answer yet.
 */
public class FeedbackItem {

	private int caseId;
	private String title;
	private String createTime;
	private int status;

	public FeedbackItem(int caseId, String title, String createTime, int status) {
		this.caseId = caseId;
		this.title = title;
		this.createTime = createTime;
		this.status = status;
	}

	public int getCaseId() {
		return caseId;
	}

	public String getTitle() {
		return title;
	}

	/** "yyyy-MM-dd HH:mm:ss": date, a space, time. */
	public String getCreateTime() {
		return createTime;
	}

	public int getStatus() {
		return status;
	}
}
