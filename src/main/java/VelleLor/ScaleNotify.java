/*
 * Callback that KSRelativeLayout invokes after a draw pass has scaled its children.
 */
package VelleLor;

public interface ScaleNotify {

	public void ScaleFinished();
}
