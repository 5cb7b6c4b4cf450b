/*
 * Callback pair for a request's outcome, each side receiving a String.
 */
package cn.pelvetix.delegate;

public interface ResponseDelegate {
	void OnSuccess(String data);
	void OnError(String error);
}
