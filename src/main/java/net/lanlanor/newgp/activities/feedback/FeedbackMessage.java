/*
 * Holds one chat entry for the dialog screen: its text, time string, owner code and case id.
 * FeedbackDialogActivity fills it and FeedbackDialogAdapter reads it.
 */
package net.lanlanor.newgp.activities.feedback;

public class FeedbackMessage {
	
	private String content;
	private String createTime;
	private int owner;
	private int caseId;

	public String getContent() {
		return content;
	}
	
	public void setCaseId(int caseId) {
		this.caseId = caseId;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getCreateTime() {
		return createTime;
	}
	
	public void setOwner(int owner) {
		this.owner = owner;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getOwner() {
		return owner;
	}
	
	
}
