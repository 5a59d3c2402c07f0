/**
 * Positioned, pausable object that reports whether it is active and whether it can move in a given
 * direction.
 */
public interface Renderable {

	void setPosition(int x, int y);
	void setRegion(int x, int y, int w, int h);

	boolean canMove(int direction);

	boolean isActive();
	void setPaused(boolean paused);
	
	void setScreen(int n);
	void setLevel(int n);

}
