/*
 * Callback that receives an integer code and data object when forwarding.
 */
package cn.pelvetix.delegate;

public interface ForwardDelegate {
	void onForward(int fromTo, Object data);
}
